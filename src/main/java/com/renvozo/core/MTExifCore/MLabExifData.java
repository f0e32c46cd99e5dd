/*
 * Converts records of image edits between small public holder classes and org.json objects, and
 * keeps no static mutable state. Each set method except setExifVersionInfo merges a caller's
 * holder with the values of an optional MTExifUserCommentManager (booleans ORed, counts summed,
 * lists joined manager-first and cut to their last five by controlOperationCountWithArray). It
 * then puts the result as a nested object under one key of the given JSONObject. The get methods
 * go the other way: they take that nested object, not the outer one, and copy any keys present
 * into a holder, using the private stringToListArray to parse list text.
 */
package com.renvozo.core.MTExifCore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MLabExifData {
	/**
	 * Written under the Version key by setExifVersionInfo; no get method in this class reads it
	 * back.
	 */
	public static final String EXIF_VERSION = "1.0.0";

    /**
     * Element-type selectors for the private stringToListArray: INT_TYPE adds Integer, FLOAT_TYPE
     * adds Float narrowed from double, and LONG_TYPE adds Long; any other value adds nothing.
     */
    private static final int INT_TYPE = 1;
    private static final int FLOAT_TYPE = 2;
    private static final int LONG_TYPE = 3;

    /**
     * Holder filled by getExifBeautyInfo and read by setExifBeautyInfo; a fresh instance has every
     * flag false, count zero and list empty, so on write it adds nothing to what the manager
     * supplies.
     */
    public static class MTExifBeautyInfo {
        public boolean bIsOldBeauty = false;
        public boolean bIsAIBeauty = false;
        public boolean bIsSkinColour = false;
        public boolean bSwitchMedicatedAcne = false;
        public boolean bIsSharpen = false;
        public boolean bBrightEyes = false;
        public boolean bReduceBlackEyes = false;

        /**
         * On write each count is added to the manager's matching count, and its key is left out
         * when that sum is zero.
         */
        public int nSwitchMedicatedAcneCount = 0;
        public int nOldBeautyCount = 0;
        public int nAIBeautyCount = 0;
        public int nSkinColourCount = 0;
        public int nSharpenCount = 0;

        /**
         * The lists start non-null, and CheckArrayValue calls isEmpty on them, so setting one to
         * null makes the matching set call throw a NullPointerException.
         */
        public List<Float> fSharpenValues = new ArrayList<>();
        public List<Float> fBrightEyes = new ArrayList<>();
        public List<Float> fReduceBlackEyes = new ArrayList<>();
        public List<Float> fOldBeautyValue = new ArrayList<>();
        public List<Float> fAIBLurSkinValue = new ArrayList<>();
        public List<Float> fSkinColourValue = new ArrayList<>();

    }

    /**
     * Six change flags but only five value lists: IsChangeFacelift is written as a flag alone.
     */
    public static class MTExifFaceliftInfo {
        public boolean bIsChangeFacelift = false;
        public boolean bIsChangeThinFace = false;
        public boolean bIsChangeEyeLift = false;
        public boolean bIsChangeFaceChin = false;
        public boolean bIsChangeNose = false;
        public boolean bIsChangeMouth = false;

        public List<Float> fThinFaceValue = new ArrayList<>();
        public List<Float> fEyeLiftValue = new ArrayList<>();
        public List<Float> fFaceChinValue = new ArrayList<>();
        public List<Float> fNoseValue = new ArrayList<>();
        public List<Float> fMouthValue = new ArrayList<>();
    }

    /**
     * strFilterList holds Long values and strFilterValueList holds Float values; both are stored
     * in JSON as array text inside a string, not as nested JSON arrays.
     */
    public static class MTExifFilterInfo {
        public boolean bIsUseFilter = false;
        public int nFilterCount = 0;

        public List<Long> strFilterList = new ArrayList<>();
        public List<Float> strFilterValueList = new ArrayList<>();
    }

    /**
     * strMakeupList holds Integer values and is read back with INT_TYPE, while strMakeupValueList
     * holds Float values.
     */
    public static class MTExifMakeUpInfo {
        public boolean bIsUseMakeup = false;

        public List<Integer> strMakeupList = new ArrayList<>();
        public List<Float> strMakeupValueList = new ArrayList<>();
    }

    /**
     * The value list is stored under the key SoftHairValueLis by both setExifSoftHairInfo and
     * getExifSoftHairInfo, so the two stay compatible only while they use the same spelling.
     */
    public static class MTExifSoftHairInfo {
        public boolean IsUseSoftHair = false;

        public List<Float> fSoftHairValueList = new ArrayList<>();
    }

    public static class MTExifSystemInfo {
        public String strImageDateTime;
        public String strGpsLatitudeInfo;
        public String strGpsLongitudeInfo;
        public String strGpsLatitudeRefInfo;
        public String strGpsLongitudeRefInfo;
    }

    /**
     * AR ids are Long values; only the last five merged ids are written.
     */
    public static class MTExifARInfo {
        public boolean bIsUseAR = false;
        public List<Long> strARList = new ArrayList<>();
    }

    /**
     * nImageType is written only when non-zero; mAppName is treated as a bit mask of MTAppName
     * flags and ORed with the manager's mask on write.
     */
    public static class MTExifHandlerInfo {
        public int nImageType = 0;
        public int mAppName = 0;
    }

    /**
     * Each constant but MT_NONE is a distinct single bit, from 1 up to 128, so several can share
     * one int; for example the first two flags ORed together give 3.
     */
    public static class MTAppName {
        public static final int MT_NONE = 0x00;
        public static final int MT_MEIYANCAM = 0x01;
        public static final int MT_MTXX = 0x01 << 1;
        public static final int MT_SELFI = 0x01 << 2;
        public static final int MT_BEAUTYPLUSS = 0x01 << 3;
        public static final int MT_AIRBRUSH = 0x01 << 4;
        public static final int MT_BEAUTYME = 0x01 << 5;
        public static final int MT_MAKEUP = 0x01 << 6;
        public static final int MT_OTHER = 0x01 << 7;
    }

    /**
     * Copies ImageType and AppName from the nested HandlerInfo object into the holder and leaves a
     * field untouched when its key is missing. It returns false with no change if either argument
     * is null. optInt yields 0 for a value that cannot be read as a number, so such an entry
     * resets the field to zero rather than failing.
     */
    public static boolean getExifHandlerInfo(MTExifHandlerInfo tExifHandlerInfo, JSONObject jsonObject) {
        if(jsonObject == null || tExifHandlerInfo == null) {
            return false;
        }

        if(jsonObject.has("ImageType")) {
            tExifHandlerInfo.nImageType = jsonObject.optInt("ImageType");
        }
        if(jsonObject.has("AppName")) {
            tExifHandlerInfo.mAppName = jsonObject.optInt("AppName");
        }

        return true;
    }

    /**
     * Builds the HandlerInfo object: ImageType only when non-zero, and AppName as the OR of the
     * manager's mask and the caller's, left out when that OR is 0. Example: manager mask 1 and
     * caller mask 2 give AppName 3. jsonObject is not null-checked, so a null there ends in a
     * NullPointerException from put, not a false return.
     */
    public static boolean setExifHandlerInfo(MTExifHandlerInfo usrInfo, MTExifUserCommentManager usmManage, JSONObject jsonObject) {
        try {
            if(usrInfo == null) {
                return false;
            }
            JSONObject handleInforSet = new JSONObject();
            if(usrInfo.nImageType != 0) {
                handleInforSet.put("ImageType", usrInfo.nImageType);
            }
            int appName = 0;
            // A manager whose handler info is null adds no bits to the mask.
            if(usmManage != null && usmManage.getHandlerInfo() != null) {
                appName = usmManage.getHandlerInfo().mAppName;
            }
            appName |= usrInfo.mAppName;
            if(appName != 0) {
                handleInforSet.put("AppName", appName);
            }
            // put replaces any HandlerInfo already present, so a second call overwrites the
            // earlier section instead of merging with it; the other set methods behave the same
            // for their own keys.
            jsonObject.put("HandlerInfo", handleInforSet);
            return true;
        } catch (JSONException e) {
            // sneakyThrow never returns; it rethrows the JSONException unchanged, and the throw
            // keyword here only satisfies the compiler's flow checks.
            throw sneakyThrow(e);
        }
    }


    /**
     * Writes IsUseAR as the OR of both flags and, when either AR list has entries, writes ARList
     * as the List.toString text of the last five merged ids. Example: manager ids [1, 2, 3] and
     * caller ids [4, 5, 6] merge to six entries, and the string "[2, 3, 4, 5, 6]" is stored.
     */
    public static boolean setExifARInfo(MTExifARInfo tExifARInfo, MTExifUserCommentManager usmManage, JSONObject jsonObject) {
        try {
            if(tExifARInfo == null) {
                return false;
            }
            JSONObject arInfoSet = new JSONObject();

            boolean bIsUseAR = false;
            List<Long> arList = null;
            if(usmManage != null) {
                bIsUseAR = usmManage.getIsUseAR();
                arList = usmManage.getARList();
            }

            arInfoSet.put("IsUseAR", checkBoolValue(tExifARInfo.bIsUseAR, bIsUseAR));
            if(CheckArrayValue(tExifARInfo.strARList, arList)) {
                // Manager entries go first, so when the total exceeds five the caller's entries
                // are the last to be cut.
                List<Object> mArList = new ArrayList<>();
                if (arList != null) {
                    mArList.addAll(arList);
                }
                mArList.addAll(tExifARInfo.strARList);
                // Stored as a string such as "[4, 5]", not as a JSONArray; getExifARInfo turns it
                // back into numbers with new JSONArray.
                arInfoSet.put("ARList", controlOperationCountWithArray(mArList, 5).toString());
            }

            jsonObject.put("ARInfo", arInfoSet);
            return true;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads IsUseAR and ARList from the nested ARInfo object. Parsed ids are inserted at the front
     * of strARList in their stored order and nothing is cleared, so reading into a non-empty
     * holder gives the stored ids followed by the old ones.
     */
    public static boolean getExifARInfo(MTExifARInfo tExifARInfo, JSONObject jsonObject) {
        if(jsonObject == null || tExifARInfo == null) {
            return false;
        }

        if(jsonObject.has("IsUseAR")) {
            tExifARInfo.bIsUseAR = jsonObject.optBoolean("IsUseAR");
        }
        if(jsonObject.has("ARList")) {
            stringToListArray(jsonObject.optString("ARList"), tExifARInfo.strARList, LONG_TYPE);
        }

        return true;
    }

    /**
     * The manager's IsUseMakeup is ORed in, and MakeupList and MakeupValueList are each merged
     * manager-first. Each is written only when non-empty and cut to its last five entries.
     */
    public static boolean setExifMakeupInfo(MTExifMakeUpInfo tExifMakeUpInfo, MTExifUserCommentManager usmManage, JSONObject jsonObject) {
        try {
            if(tExifMakeUpInfo == null) {
                return false;
            }
            // Collects the fields that end up under the MakeupInfo key.
            JSONObject filterInfo = new JSONObject();

            boolean bIsUseMakeup = false;
            List<Integer> makeupList = null;
            List<Float> makeupValueList = null;
            if(usmManage != null) {
                bIsUseMakeup = usmManage.getIsUseMakeup();
                makeupList = usmManage.getMakeupList();
                makeupValueList = usmManage.getMakeupValueList();
            }
            filterInfo.put("IsUseMakeup", checkBoolValue(tExifMakeUpInfo.bIsUseMakeup, bIsUseMakeup));
            if(CheckArrayValue(tExifMakeUpInfo.strMakeupList, makeupList)) {
                List<Object> mMakeupList = new ArrayList<>();
                if(makeupList != null) {
                    mMakeupList.addAll(makeupList);
                }
                mMakeupList.addAll(tExifMakeUpInfo.strMakeupList);
                // The two makeup lists are merged and trimmed on their own, so they can end with
                // different lengths: ids [1, 2, 3, 4] plus caller [5, 6] keep [2, 3, 4, 5, 6],
                // while two values in all keep both.
                filterInfo.put("MakeupList", controlOperationCountWithArray(mMakeupList, 5).toString());
            }

            if(CheckArrayValue(tExifMakeUpInfo.strMakeupValueList, makeupValueList)) {
                List<Object> mMakeupValueList = new ArrayList<>();
                if(makeupValueList != null) {
                    mMakeupValueList.addAll(makeupValueList);
                }
                mMakeupValueList.addAll(tExifMakeUpInfo.strMakeupValueList);
                filterInfo.put("MakeupValueList", controlOperationCountWithArray(mMakeupValueList, 5).toString());
            }

            jsonObject.put("MakeupInfo", filterInfo);
            return true;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * MakeupList is parsed as integers; an entry that getInt cannot convert raises a
     * JSONException, which the parser catches, keeping the entries inserted before it.
     */
    public static boolean getExifMakeupInfo(MTExifMakeUpInfo tExifMakeUpInfo, JSONObject jsonObject) {
        if(jsonObject == null || tExifMakeUpInfo == null) {
            return false;
        }

        if(jsonObject.has("IsUseMakeup")) {
            tExifMakeUpInfo.bIsUseMakeup = jsonObject.optBoolean("IsUseMakeup");
        }
        if(jsonObject.has("MakeupList")) {
            stringToListArray(jsonObject.optString("MakeupList"), tExifMakeUpInfo.strMakeupList, INT_TYPE);
        }
        if(jsonObject.has("MakeupValueList")) {
            stringToListArray(jsonObject.optString("MakeupValueList"), tExifMakeUpInfo.strMakeupValueList, FLOAT_TYPE);
        }

        return true;
    }

    /**
     * Uses the same merge as the other set methods and adds FilterCount, the sum of the manager's
     * and the caller's counts, written only when non-zero. Example: counts 2 and 3 store 5, while
     * 2 and -2 leave the key out.
     */
    public static boolean setExifFilterInfo(MTExifFilterInfo exifFilterInfo, MTExifUserCommentManager usmManage, JSONObject jsonObject) {
        try {
            if(exifFilterInfo == null) {
                return false;
            }
            JSONObject filterInfo = new JSONObject();

            boolean bIsUseFilter = false;
            int nFilterCount = 0;
            List<Long> filterList = null;
            List<Float> filterValueList = null;
            if(usmManage != null) {
                bIsUseFilter = usmManage.getIsUseFilter();
                nFilterCount = usmManage.getFilterCount();
                filterList = usmManage.getFilterList();
                filterValueList = usmManage.getFilterValueList();
            }
            filterInfo.put("IsUseFilter", checkBoolValue(exifFilterInfo.bIsUseFilter, bIsUseFilter));
            int nCount = nFilterCount + exifFilterInfo.nFilterCount;
            if(nCount != 0) {
                filterInfo.put("FilterCount", nFilterCount + exifFilterInfo.nFilterCount);
            }

            if(CheckArrayValue(exifFilterInfo.strFilterList, filterList)) {
                List<Object> mFilterList = new ArrayList<>();
                if (filterList != null) {
                    mFilterList.addAll(filterList);
                }
                mFilterList.addAll(exifFilterInfo.strFilterList);
                filterInfo.put("FilterList", controlOperationCountWithArray(mFilterList, 5).toString());
            }

            if(CheckArrayValue(exifFilterInfo.strFilterValueList, filterValueList)) {
                List<Object> mFilterValueList = new ArrayList<>();
                if(filterValueList != null) {
                    mFilterValueList.addAll(filterValueList);
                }
                mFilterValueList.addAll(exifFilterInfo.strFilterValueList);
                filterInfo.put("FilterValueList", controlOperationCountWithArray(mFilterValueList, 5).toString());
            }

            jsonObject.put("FilterInfo", filterInfo);
            return true;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * FilterList entries are parsed as Long and FilterValueList entries as Float; a missing key
     * leaves the matching field as it was.
     */
    public static boolean getExifFilterInfo(MTExifFilterInfo tExifFilterInfo, JSONObject jsonObject) {
        if(jsonObject == null || tExifFilterInfo == null) {
            return false;
        }

        if(jsonObject.has("IsUseFilter")) {
            tExifFilterInfo.bIsUseFilter = jsonObject.optBoolean("IsUseFilter");
        }
        if(jsonObject.has("FilterCount")) {
            tExifFilterInfo.nFilterCount = jsonObject.optInt("FilterCount");
        }
        if(jsonObject.has("FilterList")) {
            stringToListArray(jsonObject.optString("FilterList"), tExifFilterInfo.strFilterList, LONG_TYPE);
        }
        if(jsonObject.has("FilterValueList")) {
            stringToListArray(jsonObject.optString("FilterValueList"), tExifFilterInfo.strFilterValueList, FLOAT_TYPE);
        }

        return true;
    }

    /**
     * With a manager, reads seven flags, five counts and six value lists from it. It writes each
     * flag as an OR, each count as a sum left out when zero, and each list, when either side has
     * entries, as the last five merged values. With a null manager every local stays false, zero
     * or null, so only the caller's holder counts.
     */
    public static boolean setExifBeautyInfo(MTExifBeautyInfo tExifBeautyInfo, MTExifUserCommentManager usmManage, JSONObject jsonObject) {
        try {
            if(tExifBeautyInfo == null) {
                return false;
            }
            JSONObject beautyInfo = new JSONObject();
            boolean bIsAIBeauty = false;
            boolean bIsOldBeauty = false;
            boolean bIsSkinColour = false;
            boolean bSwitchMedicatedAcne = false;
            boolean bBrightEyes = false;
            boolean bReduceBlackEyes = false;
            boolean bIsSharpen = false;
            int nSwitchMedicatedAcneCount = 0;
            int nOldBeautyCount = 0;
            int nAIBeautyCount = 0;
            int nSkinColourCount = 0;
            int nSharpenCount = 0;
            List<Float> fSharpenValues = null;
            List<Float> fBrightEyes = null;
            List<Float> fReduceBlackEyes = null;
            List<Float> fOldBeautyValue = null;
            List<Float> fAIBLurSkinValue = null;
            List<Float> fSkinColourValue = null;
            if(usmManage != null) {
                fOldBeautyValue = usmManage.getOldBeautyValue();
                fAIBLurSkinValue = usmManage.getAIBLurSkinValue();
                fSkinColourValue = usmManage.getSkinColourValue();

                bIsAIBeauty = usmManage.getIsAIBeauty();
                bIsOldBeauty = usmManage.getIsOldBeauty();
                bIsSkinColour = usmManage.getIsSkinColour();
                bSwitchMedicatedAcne = usmManage.getSwitchMedicatedAcne();
                bBrightEyes = usmManage.getIsBrightEyes();
                bReduceBlackEyes = usmManage.getIsReduceBlackEyes();
                bIsSharpen = usmManage.getIsSharpen();
                fBrightEyes = usmManage.getBrightEyesValue();
                fReduceBlackEyes = usmManage.getReduceBlackEyesValue();
                fSharpenValues = usmManage.getSharpenValue();

                nSwitchMedicatedAcneCount = usmManage.getSwitchMedicatedAcneCount();
                nOldBeautyCount = usmManage.getOldBeautyCount();
                nAIBeautyCount = usmManage.getAIBeautyCount();
                nSkinColourCount = usmManage.getSkinColourCount();
                nSharpenCount = usmManage.getSharpenCount();
            }
            // Flag keys are always written, even when both sides are false, unlike the counts and
            // lists below.
            beautyInfo.put("IsAIBeauty", checkBoolValue(tExifBeautyInfo.bIsAIBeauty, bIsAIBeauty));
            beautyInfo.put("IsOldBeauty", checkBoolValue(tExifBeautyInfo.bIsOldBeauty, bIsOldBeauty));
            beautyInfo.put("IsSkinColour", checkBoolValue(tExifBeautyInfo.bIsSkinColour, bIsSkinColour));
            beautyInfo.put("SwitchMedicatedAcne", checkBoolValue(tExifBeautyInfo.bSwitchMedicatedAcne, bSwitchMedicatedAcne));
            beautyInfo.put("IsBrightEyes", checkBoolValue(tExifBeautyInfo.bBrightEyes, bBrightEyes));
            beautyInfo.put("IsReduceBlackEyes", checkBoolValue(tExifBeautyInfo.bReduceBlackEyes, bReduceBlackEyes));
            beautyInfo.put("IsSharpen", checkBoolValue(tExifBeautyInfo.bIsSharpen, bIsSharpen));
            // Example: manager count 4 plus caller count 1 stores SwitchMedicatedAcneCount 5.
            int nSwitchMedicatedAcneCountSet = nSwitchMedicatedAcneCount + tExifBeautyInfo.nSwitchMedicatedAcneCount;
            if(nSwitchMedicatedAcneCountSet != 0) {
                beautyInfo.put("SwitchMedicatedAcneCount", nSwitchMedicatedAcneCountSet);
            }
            int nOldBeautyCountSet = nOldBeautyCount + tExifBeautyInfo.nOldBeautyCount;
            if(nOldBeautyCountSet != 0) {
                beautyInfo.put("OldBeautyCount", nOldBeautyCountSet);
            }
            int nAIBeautyCountSet = nAIBeautyCount + tExifBeautyInfo.nAIBeautyCount;
            if(nAIBeautyCountSet != 0) {
                beautyInfo.put("AIBeautyCount", nAIBeautyCountSet);
            }
            int nSkinColourCountSet = nSkinColourCount + tExifBeautyInfo.nSkinColourCount;
            if(nSkinColourCountSet != 0) {
                beautyInfo.put("SkinColourCount", nSkinColourCountSet);
            }
            int nSharpenCountSet = nSharpenCount + tExifBeautyInfo.nSharpenCount;
            if(nSharpenCountSet != 0) {
                beautyInfo.put("SharpenCount", nSharpenCountSet);
            }

            // Float elements print through Float.toString, so a value 0.5f appears as 0.5 inside
            // text such as "[0.5, 1.0]".
            if(CheckArrayValue(tExifBeautyInfo.fSharpenValues, fSharpenValues)) {
                List<Object> mFSharpenValues = new ArrayList<>();
                if (fSharpenValues != null) {
                    mFSharpenValues.addAll(fSharpenValues);
                }
                mFSharpenValues.addAll(tExifBeautyInfo.fSharpenValues);
                beautyInfo.put("SharpenValues", controlOperationCountWithArray(mFSharpenValues, 5).toString());
            }

            if(CheckArrayValue(tExifBeautyInfo.fBrightEyes, fBrightEyes)) {
                List<Object> mFBrightEyes = new ArrayList<>();
                if (fBrightEyes != null) {
                    mFBrightEyes.addAll(fBrightEyes);
                }
                mFBrightEyes.addAll(tExifBeautyInfo.fBrightEyes);
                beautyInfo.put("BrightEyes", controlOperationCountWithArray(mFBrightEyes, 5).toString());
            }

            if(CheckArrayValue(tExifBeautyInfo.fReduceBlackEyes, fReduceBlackEyes)) {
                List<Object> mReduceBlackEyes = new ArrayList<>();
                if (fReduceBlackEyes != null) {
                    mReduceBlackEyes.addAll(fReduceBlackEyes);
                }
                mReduceBlackEyes.addAll(tExifBeautyInfo.fReduceBlackEyes);
                beautyInfo.put("ReduceBlackEyes", controlOperationCountWithArray(mReduceBlackEyes, 5).toString());
            }

            if(CheckArrayValue(tExifBeautyInfo.fAIBLurSkinValue, fAIBLurSkinValue)) {
                List<Object> mFAIBLurSkinValue = new ArrayList<>();
                if (fAIBLurSkinValue != null) {
                    mFAIBLurSkinValue.addAll(fAIBLurSkinValue);
                }
                mFAIBLurSkinValue.addAll(tExifBeautyInfo.fAIBLurSkinValue);
                beautyInfo.put("AIBLurSkinValue", controlOperationCountWithArray(mFAIBLurSkinValue, 5).toString());
            }

            if(CheckArrayValue(tExifBeautyInfo.fOldBeautyValue, fOldBeautyValue)) {
                List<Object> mFOldBeautyValue = new ArrayList<>();
                if(fOldBeautyValue != null) {
                    mFOldBeautyValue.addAll(fOldBeautyValue);
                }
                mFOldBeautyValue.addAll(tExifBeautyInfo.fOldBeautyValue);
                List<Object> mControVer = controlOperationCountWithArray(mFOldBeautyValue, 5);
                mControVer.toString();
                beautyInfo.put("OldBeautyValue", mControVer.toString());
            }

            if(CheckArrayValue(tExifBeautyInfo.fSkinColourValue, fSkinColourValue)) {
                List<Object> mFSkinColourValue = new ArrayList<>();
                if(fSkinColourValue != null) {
                    mFSkinColourValue.addAll(fSkinColourValue);
                }
                mFSkinColourValue.addAll(tExifBeautyInfo.fSkinColourValue);
                beautyInfo.put("SkinColourValue", controlOperationCountWithArray(mFSkinColourValue, 5).toString());
            }


            jsonObject.put("BeautyInfo", beautyInfo);
            return true;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Each key is optional and independent of the others. A present flag read through optBoolean
     * is true only for a boolean true or the text "true" in any case; any other present value sets
     * it false.
     */
    public static boolean getExifBeautyInfo(MTExifBeautyInfo tExifBeautyInfo, JSONObject jsonObject) {
        if(jsonObject == null || tExifBeautyInfo == null) {
            return false;
        }

        if(jsonObject.has("IsAIBeauty")) {
            tExifBeautyInfo.bIsAIBeauty = jsonObject.optBoolean("IsAIBeauty");
        }
        if(jsonObject.has("IsOldBeauty")) {
            tExifBeautyInfo.bIsOldBeauty = jsonObject.optBoolean("IsOldBeauty");
        }
        if(jsonObject.has("IsSkinColour")) {
            tExifBeautyInfo.bIsSkinColour = jsonObject.optBoolean("IsSkinColour");
        }
        if(jsonObject.has("SwitchMedicatedAcne")) {
            tExifBeautyInfo.bSwitchMedicatedAcne = jsonObject.optBoolean("SwitchMedicatedAcne");
        }

        if(jsonObject.has("SwitchMedicatedAcneCount")) {
            tExifBeautyInfo.nSwitchMedicatedAcneCount = jsonObject.optInt("SwitchMedicatedAcneCount");
        }
        if(jsonObject.has("OldBeautyCount")) {
            tExifBeautyInfo.nOldBeautyCount = jsonObject.optInt("OldBeautyCount");
        }
        if(jsonObject.has("AIBeautyCount")) {
            tExifBeautyInfo.nAIBeautyCount = jsonObject.optInt("AIBeautyCount");
        }
        if(jsonObject.has("SkinColourCount")) {
            tExifBeautyInfo.nSkinColourCount = jsonObject.optInt("SkinColourCount");
        }
        if(jsonObject.has("SharpenCount")) {
            tExifBeautyInfo.nSharpenCount = jsonObject.optInt("SharpenCount");
        }

        if(jsonObject.has("IsBrightEyes")) {
            tExifBeautyInfo.bBrightEyes = jsonObject.optBoolean("IsBrightEyes");
        }
        if(jsonObject.has("IsReduceBlackEyes")) {
            tExifBeautyInfo.bReduceBlackEyes = jsonObject.optBoolean("IsReduceBlackEyes");
        }
        if(jsonObject.has("IsSharpen")) {
            tExifBeautyInfo.bIsSharpen = jsonObject.optBoolean("IsSharpen");
        }

        // Value lists are parsed as floats and inserted ahead of whatever the holder's lists
        // already contain.
        if(jsonObject.has("SharpenValues")) {
            stringToListArray(jsonObject.optString("SharpenValues"), tExifBeautyInfo.fSharpenValues, FLOAT_TYPE);
        }
        if(jsonObject.has("BrightEyes")) {
            stringToListArray(jsonObject.optString("BrightEyes"), tExifBeautyInfo.fBrightEyes, FLOAT_TYPE);
        }
        if(jsonObject.has("ReduceBlackEyes")) {
            stringToListArray(jsonObject.optString("ReduceBlackEyes"), tExifBeautyInfo.fReduceBlackEyes, FLOAT_TYPE);
        }
        if(jsonObject.has("OldBeautyValue")) {
            stringToListArray(jsonObject.optString("OldBeautyValue"), tExifBeautyInfo.fOldBeautyValue, FLOAT_TYPE);
        }
        if(jsonObject.has("AIBLurSkinValue")) {
            stringToListArray(jsonObject.optString("AIBLurSkinValue"), tExifBeautyInfo.fAIBLurSkinValue, FLOAT_TYPE);
        }
        if(jsonObject.has("SkinColourValue")) {
            stringToListArray(jsonObject.optString("SkinColourValue"), tExifBeautyInfo.fSkinColourValue, FLOAT_TYPE);
        }

        return true;
    }

    /**
     * Writes six flags as ORs and, for each of the five value lists where either side has entries,
     * the last five merged values under FaceliftInfo.
     */
    public static boolean setExifFaceliftInfo(MTExifFaceliftInfo tExifFaceliftInfo, MTExifUserCommentManager usmManage, JSONObject jsonObject) {
        try {
            if(tExifFaceliftInfo == null) {
                return false;
            }
            JSONObject faceliftInfo = new JSONObject();

            List<Float> fThinFaceValue = null;
            List<Float> fEyeLiftValue = null;
            List<Float> fFaceChinValue = null;
            List<Float> fNoseValue = null;
            List<Float> fMouthValue = null;

            boolean bIsChangeFacelift = false;
            boolean bIsChangeThinFace = false;
            boolean bIsChangeEyeLift = false;
            boolean bIsChangeFaceChin = false;
            boolean bIsChangeNose = false;
            boolean bIsChangeMouth = false;
            if(usmManage != null)
            {
                fThinFaceValue = usmManage.getThinFaceValue();
                fEyeLiftValue = usmManage.getEyeLiftValue();
                fFaceChinValue = usmManage.getFaceChinValue();
                fNoseValue = usmManage.getNoseValue();
                fMouthValue = usmManage.getMouthValue();

                bIsChangeFacelift = usmManage.getIsChangeFacelift();
                bIsChangeThinFace = usmManage.getIsChangeThinFace();
                bIsChangeEyeLift = usmManage.getIsChangeEyeLift();
                bIsChangeFaceChin = usmManage.getIsChangeFaceChin();
                bIsChangeNose = usmManage.getIsChangeNose();
                bIsChangeMouth = usmManage.getIsChangeMouth();
            }

            faceliftInfo.put("IsChangeFacelift", checkBoolValue(tExifFaceliftInfo.bIsChangeFacelift, bIsChangeFacelift));
            faceliftInfo.put("IsChangeThinFace", checkBoolValue(tExifFaceliftInfo.bIsChangeThinFace, bIsChangeThinFace));
            faceliftInfo.put("IsChangeEyeLift", checkBoolValue(tExifFaceliftInfo.bIsChangeEyeLift, bIsChangeEyeLift));
            faceliftInfo.put("IsChangeFaceChin", checkBoolValue(tExifFaceliftInfo.bIsChangeFaceChin, bIsChangeFaceChin));
            faceliftInfo.put("IsChangeNose", checkBoolValue(tExifFaceliftInfo.bIsChangeNose, bIsChangeNose));
            faceliftInfo.put("IsChangeMouth", checkBoolValue(tExifFaceliftInfo.bIsChangeMouth, bIsChangeMouth));

            if(CheckArrayValue(tExifFaceliftInfo.fThinFaceValue, fThinFaceValue)) {
                List<Object> mFThinFaceValue = new ArrayList<>();
                if (fThinFaceValue != null) {
                    mFThinFaceValue.addAll(fThinFaceValue);
                }
                mFThinFaceValue.addAll(tExifFaceliftInfo.fThinFaceValue);
                faceliftInfo.put("ThinFaceValue", controlOperationCountWithArray(mFThinFaceValue, 5).toString());
            }

            if(CheckArrayValue(tExifFaceliftInfo.fEyeLiftValue, fEyeLiftValue)) {
                List<Object> mFEyeLiftValue = new ArrayList<>();
                if (fEyeLiftValue != null) {
                    mFEyeLiftValue.addAll(fEyeLiftValue);
                }
                mFEyeLiftValue.addAll(tExifFaceliftInfo.fEyeLiftValue);
                faceliftInfo.put("EyeLiftValue", controlOperationCountWithArray(mFEyeLiftValue, 5).toString());
            }

            if(CheckArrayValue(tExifFaceliftInfo.fFaceChinValue, fFaceChinValue)) {
                List<Object> mFFaceChinValue = new ArrayList<>();
                if (fFaceChinValue != null) {
                    mFFaceChinValue.addAll(fFaceChinValue);
                }
                mFFaceChinValue.addAll(tExifFaceliftInfo.fFaceChinValue);
                faceliftInfo.put("FaceChinValue", controlOperationCountWithArray(mFFaceChinValue, 5).toString());
            }

            if(CheckArrayValue(tExifFaceliftInfo.fNoseValue, fNoseValue)) {
                List<Object> mFNoseValue = new ArrayList<>();
                if (fNoseValue != null) {
                    mFNoseValue.addAll(fNoseValue);
                }
                mFNoseValue.addAll(tExifFaceliftInfo.fNoseValue);
                faceliftInfo.put("NoseValue", controlOperationCountWithArray(mFNoseValue, 5).toString());
            }

            if(CheckArrayValue(tExifFaceliftInfo.fMouthValue, fMouthValue)) {
                List<Object> mFMouthValue = new ArrayList<>();
                if (fMouthValue != null) {
                    mFMouthValue.addAll(fMouthValue);
                }
                mFMouthValue.addAll(tExifFaceliftInfo.fMouthValue);
                faceliftInfo.put("MouthValue", controlOperationCountWithArray(mFMouthValue, 5).toString());
            }

            jsonObject.put("FaceliftInfo", faceliftInfo);
            return true;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Mirrors setExifFaceliftInfo on the nested FaceliftInfo object: present keys overwrite flags
     * and insert parsed floats ahead of the existing list entries.
     */
    public static boolean getExifFaceliftInfo(MTExifFaceliftInfo tExifFaceliftInfo, JSONObject jsonObject) {
        if(jsonObject == null || tExifFaceliftInfo == null) {
            return false;
        }

        if(jsonObject.has("IsChangeFacelift")) {
            tExifFaceliftInfo.bIsChangeFacelift = jsonObject.optBoolean("IsChangeFacelift");
        }
        if(jsonObject.has("IsChangeThinFace")) {
            tExifFaceliftInfo.bIsChangeThinFace = jsonObject.optBoolean("IsChangeThinFace");
        }
        if(jsonObject.has("IsChangeEyeLift")) {
            tExifFaceliftInfo.bIsChangeEyeLift = jsonObject.optBoolean("IsChangeEyeLift");
        }
        if(jsonObject.has("IsChangeFaceChin")) {
            tExifFaceliftInfo.bIsChangeFaceChin = jsonObject.optBoolean("IsChangeFaceChin");
        }
        if(jsonObject.has("IsChangeNose")) {
            tExifFaceliftInfo.bIsChangeNose = jsonObject.optBoolean("IsChangeNose");
        }
        if(jsonObject.has("IsChangeMouth")) {
            tExifFaceliftInfo.bIsChangeMouth = jsonObject.optBoolean("IsChangeMouth");
        }
        if(jsonObject.has("ThinFaceValue")) {
            stringToListArray(jsonObject.optString("ThinFaceValue"), tExifFaceliftInfo.fThinFaceValue, FLOAT_TYPE);
        }
        if(jsonObject.has("EyeLiftValue")) {
            stringToListArray(jsonObject.optString("EyeLiftValue"), tExifFaceliftInfo.fEyeLiftValue, FLOAT_TYPE);
        }
        if(jsonObject.has("FaceChinValue")) {
            stringToListArray(jsonObject.optString("FaceChinValue"), tExifFaceliftInfo.fFaceChinValue, FLOAT_TYPE);
        }
        if(jsonObject.has("NoseValue")) {
            stringToListArray(jsonObject.optString("NoseValue"), tExifFaceliftInfo.fNoseValue, FLOAT_TYPE);
        }
        if(jsonObject.has("MouthValue")) {
            stringToListArray(jsonObject.optString("MouthValue"), tExifFaceliftInfo.fMouthValue, FLOAT_TYPE);
        }

        return true;
    }

    /**
     * Reads the nested SoftHairInfo object; the list key SoftHairValueLis has to match the one
     * setExifSoftHairInfo writes for values to come back.
     */
    public static boolean getExifSoftHairInfo(MTExifSoftHairInfo exifSoftHairInfo, JSONObject jsonObject) {
        if(exifSoftHairInfo == null || jsonObject == null) {
            return false;
        }

        if(jsonObject.has("IsUseSoftHair")) {
            exifSoftHairInfo.IsUseSoftHair = jsonObject.optBoolean("IsUseSoftHair");
        }
        if(jsonObject.has("SoftHairValueLis")) {
            stringToListArray(jsonObject.optString("SoftHairValueLis"), exifSoftHairInfo.fSoftHairValueList, FLOAT_TYPE);
        }

        return true;
    }

    /**
     * Merges the manager's soft-hair flag from getIsSoftHair and its values with the caller's. It
     * stores the flag and, when either list has entries, the last five values under
     * SoftHairValueLis.
     */
    public static boolean setExifSoftHairInfo(MTExifSoftHairInfo tExifSoftHairInfo, MTExifUserCommentManager usmManage, JSONObject jsonObject) {
        try {
            if(tExifSoftHairInfo == null) {
                return false;
            }
            JSONObject softHairInfo = new JSONObject();

            boolean IsUseSoftHair = false;
            List<Float> fSoftHairValueList = null;
            if(usmManage != null) {
                IsUseSoftHair = usmManage.getIsSoftHair();
                fSoftHairValueList = usmManage.getSoftHairValue();
            }
            softHairInfo.put("IsUseSoftHair", checkBoolValue(tExifSoftHairInfo.IsUseSoftHair, IsUseSoftHair));
            if(CheckArrayValue(tExifSoftHairInfo.fSoftHairValueList, fSoftHairValueList)) {
                List<Object> mFSoftHairValueList = new ArrayList<>();
                if(fSoftHairValueList != null) {
                    mFSoftHairValueList.addAll(fSoftHairValueList);
                }
                mFSoftHairValueList.addAll(tExifSoftHairInfo.fSoftHairValueList);
                softHairInfo.put("SoftHairValueLis", controlOperationCountWithArray(mFSoftHairValueList, 5).toString());
            }

            jsonObject.put("SoftHairInfo", softHairInfo);
            return true;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Puts Version directly on the given object, not inside a nested section; it returns false
     * only for a null object.
     */
    public static boolean setExifVersionInfo(JSONObject jsonObject) {
        try {
            if(jsonObject == null) {
                return false;
            }
            jsonObject.put("Version", EXIF_VERSION);
            return true;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns oldBool || newBool: the first argument decides only when it is true, otherwise the
     * second does. Callers pass the holder's flag first and the manager's second, which makes no
     * difference to an OR.
     */
    private static boolean checkBoolValue(boolean oldBool, boolean newBool) {
        boolean mBool = newBool;
        if(oldBool == true) {
            mBool = oldBool;
        }

        return mBool;
    }

    /**
     * Returns lists of five or fewer entries as the same object and builds a new list of the last
     * five for longer ones, keeping their order; a null list yields null. Example: seven entries a
     * to g become [c, d, e, f, g].
     */
    private static List controlOperationCountWithArray(List list, int count) {
        if(list == null) {
            return null;
        }
        List retList = list;
        if(list.size() > 5) {
            List countList = new ArrayList<>();
            // Starts at size minus five, so for size 7 the loop copies indexes 2 through 6.
            for(int i = list.size() - 5; i < list.size(); i++) {
                countList.add(list.get(i));
            }
            retList = countList;
        }

        return retList;
    }

    /**
     * Keeps the text after the count-th occurrence of find, counted from the end, when the string
     * holds at least count occurrences; otherwise the string comes back unchanged, and null stays
     * null. Example: "a;b;c;d" with ';' and count 2 has three separators, the backward scan stops
     * at index 3, and "c;d" is returned.
     */
    private static String controlOperationCountWithString(String str, char find, int count) {
        if(str == null) {
            return str;
        }

        // countStr returns -1 rather than 0 when find is absent, which still fails this test for
        // any non-negative count.
        if(countStr(str, find) > count - 1) {
            int startPtr = str.length() - 1;
            int findCount = 0;
            byte[] strByte = str.getBytes();
            for(int i = startPtr; i > 0; --i) {
                if(strByte[i] == find) {
                    if(++findCount == count) {
                        startPtr = i;
                        break;
                    }
                }
            }
            str = str.substring(startPtr + 1);
        }
        return str;
    }

    /**
     * Counts occurrences of findChar, returning -1 instead of 0 when there are none.
     */
    private static int countStr(String str, char findChar) {
        int findCount = 0;
        for (int i = 0; i < str.length(); i++) {
            if(str.charAt(i) == findChar) {
                findCount++;
            }
        }
        if (findCount == 0) {
            return -1;
        }
        return findCount;
    }

    /**
     * Joins each element's toString with ";" between them, so [1, 2, 3] gives "1;2;3". An empty
     * list gives null, and a null list or null element throws a NullPointerException.
     */
    public static String ListArrayToString(List list) {
        String listStr = list.isEmpty() ? null : "";
        for(int i = 0; i < list.size(); i++) {
            listStr += list.get(i).toString();
            if(i != list.size() - 1) {
                listStr += ";";
            }
        }
        return listStr;
    }

    /**
     * Removes every space, then splits on splitStr, which String.split treats as a regular
     * expression, so a separator like "." or "|" needs escaping. Null or empty input gives null,
     * and trailing empty pieces are dropped, so "1; 2;" gives [1, 2]. A string of only spaces
     * passes the check and yields one empty string.
     */
    public static List<String> stringToListArray(String str, String splitStr) {
        if(str == null || str.equals("") || str.isEmpty()) {
            return null;
        }

        List<String> listArray = new ArrayList<>();
        String[] strSplit = str.replaceAll(" ", "").split(splitStr);
        for(String string: strSplit) {
            listArray.add(string);
        }

        return listArray;
    }

    /**
     * Parses jsoString as a JSON array and inserts element i at index i of listArray, so parsed
     * values land before any existing entries. Example: listArray [9] and "[1, 2]" give [1, 9] and
     * then [1, 2, 9]. A JSONException from bad text or an unconvertible element is printed and
     * swallowed, leaving the elements inserted so far.
     */
    private static void stringToListArray(String jsoString, List listArray, int type) {
        try {
            JSONArray array = new JSONArray(jsoString);
            for(int i = 0; i < array.length(); i++) {
                if(type == INT_TYPE) {
                    listArray.add(i, array.getInt(i));
                }else if(type == FLOAT_TYPE) {
                    // getDouble followed by a cast narrows the stored double, so a value of 0.1
                    // comes back as 0.1f.
                    listArray.add(i, (float)array.getDouble(i));
                }else if(type == LONG_TYPE) {
                    listArray.add(i, array.getLong(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * True when either list has at least one entry. arrayValue must be non-null because both
	 * branches call isEmpty on it; a null originalValue counts as empty. Example: caller [] with
	 * manager [0.5] gives true, so the manager's values are still written.
	 */
	private static boolean CheckArrayValue(List arrayValue, List originalValue) {
		boolean outValue ;
		if(originalValue == null) {
			if(!arrayValue.isEmpty()) {
				outValue = true;
			}else {
				outValue = false;
			}
		}else {
			// Reached only with a non-null originalValue; when arrayValue is empty the second
			// clause reduces to whether originalValue has entries.
			if(!arrayValue.isEmpty() || (arrayValue.isEmpty() && !originalValue.isEmpty())) {
				outValue = true;	
			}else {
				outValue = false;
			}
		}
		return outValue;
	}

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so the checked exception leaves
        // with no throws clause; the cast is unchecked and erased, so the original exception
        // object is what propagates.
        throw (T) thrown;
    }
}
