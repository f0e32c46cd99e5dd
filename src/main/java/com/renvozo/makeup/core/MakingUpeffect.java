/*
 * Holds the settings of one makeup effect in Java fields and mirrors them into a native object
 * created in the constructor and addressed by nativeInstance. Most setters first pass the value to
 * its native counterpart and only then store it locally, so getters report the last value the
 * native call accepted without throwing; nothing is read back from native code. Face and effect
 * parts are registered natively by their own handles through setFacePart and setEffectPart, and
 * setFacePartAlpha then copies the per-region alpha bounds onto the face parts before notifying
 * the native side. The native object is released from finalize.
 */
package com.renvozo.makeup.core;

import java.util.ArrayList;

public class MakingUpeffect {


    private final static String TAG = "MakingUpeffect";
    /**
     * Index into MK_Order chosen by setWeight, not the weight value passed in; 0 until a matching
     * value is set.
     */
    private int Weight;
    private String Name;
    private String GlobalLut;
    /**
     * The global LUT and blusher bounds have no initializer, so they all start at 0, while the
     * region bounds further down start at 0 and 100.
     */
    private int MinGlobalLutAlpha;
    private int MaxGlobalLutAlpha;
    private int MinBlusherAlpha;
    private int MaxBlusherAlpha;

    private String FrontLut;
    private boolean HaveFrontLut;
    /**
     * Current alpha values kept only in Java: no native call reads or writes them, and -1 means
     * not set yet.
     */
    private int mCurrentBeautyAlpha = -1;
    private int mCurrentMuAlpha = -1;
    /**
     * Accepted weight values in effect order; setWeight stores a value's position here, so
     * reordering or inserting entries changes the index sent to native code for existing weights.
     */
    private int[] MK_Order = {4, 5, 7, 15, 16, 18, 19, 21, 3, 20, 32, 33, 34, 35, 36, 37, 6, 9, 13, 14, 29, 31, 38, 39, 40};
    private int MinDefauleAlpha = 0;
    private int MinEyeBowAlpha = 0;
    private int MinEyeAlpha = 0;
    private int MinMouthAlpha = 0;
    private int MinBeautiAlpha = 0;
    private int MinEyeHoleAlpha = 0;
    private int MaxDefauleAlpha = 100;
    private int MaxEyeBowAlpha = 100;
    private int MaxEyeAlpha = 100;
    private int MaxMouthAlpha = 100;
    private int MaxBeautiAlpha = 100;
    private int MaxEyeHoleAlpha = 100;
    private boolean HaveEyeBowPoint = false;
    private int[] EyeBowPoints = null;
    private boolean HaveGlobalLut = false;
    private int ID = 0;
    /**
     * Both lists start empty and are replaced wholesale, by reference, through the setters below;
     * setFacePartAlpha walks facePart.
     */
    public ArrayList<FacePart> facePart = new ArrayList<FacePart>();
    public ArrayList<EffectPart> effectPart = new ArrayList<EffectPart>();
    /**
     * Handle to the native counterpart returned by nativeCreate and passed as the first argument
     * of every native call; each part's own nativeInstance is read directly by the two list
     * setters.
     */
    protected final long nativeInstance;

    public MakingUpeffect() {
        // Created once per Java object; the field is final, so the handle cannot change
        // afterwards.
        nativeInstance = nativeCreate();
    }

    private static native long nativeCreate();

    private static native void nishaveFrontLuts(long nativeInstance, boolean haveFrontLut);

    private static native void nishaveyebowpoint(long nativeInstance, boolean haveEyeBowPoint);

    private static native void nishaveGlobalLuts(long nativeInstance, boolean haveGlobalLut);

    private static native void nseteyebowpoint(long nativeInstance, int[] EyeBowPoints);

    private static native void nsetfrontlut(long nativeInstance, String FrontLut);

    private static native void nsetglobalut(long nativeInstance, String GlobalLut);

    private static native void nsetid(long nativeInstance, int ID);

    private static native void nsetmaxbeautialpha(long nativeInstance, int MaxBeautiAlpha);

    private static native void nsetmaxblusheralpha(long nativeInstance, int MaxBlusherAlpha);

    private static native void nsetmaxdefaulalpha(long nativeInstance, int MaxDefauleAlpha);

    private static native void nsetmaxeyealpha(long nativeInstance, int MaxEyeAlpha);

    private static native void nsetmaxeyebowalpha(long nativeInstance, int MaxEyeBowAlpha);

    private static native void nsetmaxeyeholealpha(long nativeInstance, int MaxEyeHoleAlpha);

    private static native void nsetmaxglobalLutalpha(long nativeInstance, int getMaxGlobalLutAlpha);

    private static native void nsetmaxmouthalpha(long nativeInstance, int MaxMouthAlpha);

    private static native void nsetminbeautialpha(long nativeInstance, int MinBeautiAlpha);

    private static native void nsetminblusheralpha(long nativeInstance, int MinBlusherAlpha);

    private static native void nsetmindefaulalpha(long nativeInstance, int MinDefauleAlpha);

    private static native void nsetmineyealpha(long nativeInstance, int MinEyeAlpha);

    private static native void nsetmineyebowalpha(long nativeInstance, int MinEyeBowAlpha);

    private static native void nsetmineyeholealpha(long nativeInstance, int MinEyeHoleAlpha);

    private static native void nsetminglobalLutalpha(long nativeInstance, int getMinGlobalLutAlpha);

    private static native void nsetminmouthalpha(long nativeInstance, int MinMouthAlpha);

    private static native void nsetname(long nativeInstance, String Name);

    private static native void nsetweight(long nativeInstance, int Weight);

    private static native void nsetfacepartalpha(long nativeInstance);

    /**
     * Registers one part's native handle with this effect; called once per list element by the
     * list setters.
     */
    private static native void nativeAddEffectPart(long nativeInstance, long effectInstance);

    private static native void nativeAddFacePart(long nativeInstance, long facepartInstance);

    private static native void finalizer(long nativeInstance);

    /**
     * Hands the handle to native cleanup when the object is collected; the finally block still
     * calls super.finalize if the native call throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            finalizer(nativeInstance);
        } finally {
            super.finalize();
        }
    }

    public int getCurrentBeautyAlpha() {
        return mCurrentBeautyAlpha;
    }

    public int getCurrentMuAlpha() {
        return mCurrentMuAlpha;
    }

    public ArrayList<EffectPart> getEffectPart() {
        return effectPart;
    }

    public int[] getEyeBowPoints() {
        return EyeBowPoints;
    }

    public ArrayList<FacePart> getFacePart() {
        return facePart;
    }

    public String getFrontlLut() {
        return FrontLut;
    }

    public String getGlobalLut() {
        return GlobalLut;
    }

    public int getID() {
        return ID;
    }

    public int getMaxBeautiAlpha() {
        return MaxBeautiAlpha;
    }

    public int getMaxBlusherAlpha() {
        return MaxBlusherAlpha;
    }

    public int getMaxDefauleAlpha() {
        return MaxDefauleAlpha;
    }

    public int getMaxEyeAlpha() {
        return MaxEyeAlpha;
    }

    public int getMaxEyeBowAlpha() {
        return MaxEyeBowAlpha;
    }

    public int getMaxEyeHoleAlpha() {
        return MaxEyeHoleAlpha;
    }

    public int getMaxGlobalLutAlpha() {
        return MaxGlobalLutAlpha;
    }

    public int getMaxMouthAlpha() {
        return MaxMouthAlpha;
    }

    public int getMinBeautiAlpha() {
        return MinBeautiAlpha;
    }

    public int getMinBlusherAlpha() {
        return MinBlusherAlpha;
    }

    public int getMinDefauleAlpha() {
        return MinDefauleAlpha;
    }

    public int getMinEyeAlpha() {
        return MinEyeAlpha;
    }

    public int getMinEyeBowAlpha() {
        return MinEyeBowAlpha;
    }

    public int getMinEyeHoleAlpha() {
        return MinEyeHoleAlpha;
    }

    public int getMinGlobalLutAlpha() {
        return MinGlobalLutAlpha;
    }

    public int getMinMouthAlpha() {
        return MinMouthAlpha;
    }

    public String getName() {
        return Name;
    }

    public int getWeight() {
        return Weight;
    }

    public boolean isHavFrontLut() {
        return HaveFrontLut;
    }

    public boolean isHaveEyeBowPoint() {
        return HaveEyeBowPoint;
    }

    public boolean isHaveGlobalLut() {
        return HaveGlobalLut;
    }

    public void setCurrentBeautyAlpha(int currentBeautyAlpha) {
        mCurrentBeautyAlpha = currentBeautyAlpha;
    }

    public void setCurrentMuAlpha(int currentMuAlpha) {
        mCurrentMuAlpha = currentMuAlpha;
    }

    public void setEffectPart(ArrayList<EffectPart> effectPart) {
        // A null list is ignored: nothing is sent natively and the current list is kept. An empty
        // list sends nothing but still replaces the field.
        if (effectPart != null) {
            for (EffectPart effect : effectPart) {
                // Each element's handle is sent in list order before the field changes, so if a
                // native call throws partway, earlier elements are already registered while
                // getEffectPart still returns the old list.
                nativeAddEffectPart(nativeInstance, effect.nativeInstance);
            }
            this.effectPart = effectPart;
        }
    }

    public void setEyeBowPoints(int[] EyeBowPoints) {
        // The native call runs before caching, the same order followed by each single-value setter
        // from setFrontLut to setName; if it throws, the Java field keeps its previous value.
        nseteyebowpoint(nativeInstance, EyeBowPoints);
        this.EyeBowPoints = EyeBowPoints;
    }

    public void setFacePart(ArrayList<FacePart> facePart) {
        if (facePart != null) {
            for (FacePart part : facePart) {
                // Same order as for effect parts: handles are sent first, then the list reference
                // is stored.
                nativeAddFacePart(nativeInstance, part.nativeInstance);
            }
            this.facePart = facePart;
        }
    }

    /**
     * Applies the min and max bounds chosen by each face part's MUType, then calls
     * nsetfacepartalpha. Because it reads the current bound fields, setFacePart and the bound
     * setters need to run before it for their values to reach the parts; the beauty bounds are not
     * used here.
     */
    public void setFacePartAlpha() {
        for (int i = 0; i < facePart.size(); i++) {
            // Example: with default fields, a part of type 12 gets mouth bounds 0 and 100, type 4
            // gets blusher bounds 0 and 0 unless set, and type 15 falls to default bounds 0 and
            // 100.
            switch (facePart.get(i).getMUType()) {

                case 3:
                    facePart.get(i).setMinAlpha(getMinDefauleAlpha());
                    facePart.get(i).setMaxAlpah(getMaxDefauleAlpha());
                    break;
                case 8:
                    facePart.get(i).setMinAlpha(getMinEyeAlpha());
                    facePart.get(i).setMaxAlpah(getMaxEyeAlpha());
                    break;
                case 4:
                    facePart.get(i).setMinAlpha(getMinBlusherAlpha());
                    facePart.get(i).setMaxAlpah(getMaxBlusherAlpha());
                    break;
                case 5:
                case 12:
                    facePart.get(i).setMinAlpha(getMinMouthAlpha());
                    facePart.get(i).setMaxAlpah(getMaxMouthAlpha());
                    break;
                case 11:
                    facePart.get(i).setMinAlpha(getMinEyeHoleAlpha());
                    facePart.get(i).setMaxAlpah(getMaxEyeHoleAlpha());
                    break;
                case 10:
                    facePart.get(i).setMinAlpha(getMinEyeBowAlpha());
                    facePart.get(i).setMaxAlpah(getMaxEyeBowAlpha());
                    break;
                // These types keep whatever bounds they already had.
                case 0:
                case 1:
                case 2:
                case 6:
                case 7:
                case 9:
                    break;

                // Any type not listed, including negative ones, uses the same default bounds as
                // type 3.
                default:
                    facePart.get(i).setMinAlpha(getMinDefauleAlpha());
                    facePart.get(i).setMaxAlpah(getMaxDefauleAlpha());
                    break;
            }

        }
        // Called even when the list is empty or no part changed.
        nsetfacepartalpha(nativeInstance);
    }

    public void setFrontLut(String FrontLut) {
        nsetfrontlut(nativeInstance, FrontLut);
        this.FrontLut = FrontLut;
    }

    public void setGlobalLut(String GlobalLut) {
        nsetglobalut(nativeInstance, GlobalLut);
        this.GlobalLut = GlobalLut;
    }

    public void setHaveEyeBowPoint(boolean HaveEyeBowPoint) {
        nishaveyebowpoint(nativeInstance, HaveEyeBowPoint);
        this.HaveEyeBowPoint = HaveEyeBowPoint;
    }

    public void setHaveFrontLut(boolean HaveFrontLut) {
        nishaveFrontLuts(nativeInstance, HaveFrontLut);
        this.HaveFrontLut = HaveFrontLut;
    }

    public void setHaveGlobalLut(boolean HaveGlobalLut) {
        nishaveGlobalLuts(nativeInstance, HaveGlobalLut);
        this.HaveGlobalLut = HaveGlobalLut;
    }

    public void setID(int ID) {
        nsetid(nativeInstance, ID);
        this.ID = ID;
    }

    public void setMaxBeautiAlpha(int MaxBeautiAlpha) {
        nsetmaxbeautialpha(nativeInstance, MaxBeautiAlpha);
        this.MaxBeautiAlpha = MaxBeautiAlpha;
    }

    public void setMaxBlusherAlpha(int MaxBlusherAlpha) {
        nsetmaxblusheralpha(nativeInstance, MaxBlusherAlpha);
        this.MaxBlusherAlpha = MaxBlusherAlpha;
    }

    public void setMaxDefauleAlpha(int MaxDefauleAlpha) {
        nsetmaxdefaulalpha(nativeInstance, MaxDefauleAlpha);
        this.MaxDefauleAlpha = MaxDefauleAlpha;
    }

    public void setMaxEyeAlpha(int MaxEyeAlpha) {
        nsetmaxeyealpha(nativeInstance, MaxEyeAlpha);
        this.MaxEyeAlpha = MaxEyeAlpha;
    }

    public void setMaxEyeBowAlpha(int MaxEyeBowAlpha) {
        nsetmaxeyebowalpha(nativeInstance, MaxEyeBowAlpha);
        this.MaxEyeBowAlpha = MaxEyeBowAlpha;
    }

    public void setMaxEyeHoleAlpha(int MaxEyeHoleAlpha) {
        nsetmaxeyeholealpha(nativeInstance, MaxEyeHoleAlpha);
        this.MaxEyeHoleAlpha = MaxEyeHoleAlpha;
    }

    public void setMaxGlobalLutAlpha(int MaxGlobalLutAlpha) {
        nsetmaxglobalLutalpha(nativeInstance, MaxGlobalLutAlpha);
        this.MaxGlobalLutAlpha = MaxGlobalLutAlpha;
    }

    public void setMaxMouthAlpha(int MaxMouthAlpha) {
        nsetmaxmouthalpha(nativeInstance, MaxMouthAlpha);
        this.MaxMouthAlpha = MaxMouthAlpha;
    }

    public void setMinBeautiAlpha(int MinBeautiAlpha) {
        nsetminbeautialpha(nativeInstance, MinBeautiAlpha);
        this.MinBeautiAlpha = MinBeautiAlpha;
    }

    public void setMinBlusherAlpha(int MinBlusherAlpha) {
        nsetminblusheralpha(nativeInstance, MinBlusherAlpha);
        this.MinBlusherAlpha = MinBlusherAlpha;
    }

    public void setMinDefauleAlpha(int MinDefauleAlpha) {
        nsetmindefaulalpha(nativeInstance, MinDefauleAlpha);
        this.MinDefauleAlpha = MinDefauleAlpha;
    }

    public void setMinEyeAlpha(int MinEyeAlpha) {
        nsetmineyealpha(nativeInstance, MinEyeAlpha);
        this.MinEyeAlpha = MinEyeAlpha;
    }

    public void setMinEyeBowAlpha(int MinEyeBowAlpha) {
        nsetmineyebowalpha(nativeInstance, MinEyeBowAlpha);
        this.MinEyeBowAlpha = MinEyeBowAlpha;
    }

    public void setMinEyeHoleAlpha(int MinEyeHoleAlpha) {
        nsetmineyeholealpha(nativeInstance, MinEyeHoleAlpha);
        this.MinEyeHoleAlpha = MinEyeHoleAlpha;
    }

    public void setMinGlobalLutAlpha(int MinGlobalLutAlpha) {
        nsetminglobalLutalpha(nativeInstance, MinGlobalLutAlpha);
        this.MinGlobalLutAlpha = MinGlobalLutAlpha;
    }

    public void setMinMouthAlpha(int MinMouthAlpha) {
        nsetminmouthalpha(nativeInstance, MinMouthAlpha);
        this.MinMouthAlpha = MinMouthAlpha;
    }

    public void setName(String Name) {
        nsetname(nativeInstance, Name);
        this.Name = Name;
    }

    // weight 是 MK_Order 中的值，实际保存的是它在 MK_Order 中的下标；找不到时不做任何修改
    public void setWeight(int weight) {
        // Example: weight 7 matches index 2, so Weight becomes 2 and 2 is sent natively; weight 8
        // matches nothing. Values in MK_Order are distinct, so the break only stops the scan
        // early.
        for (int i = 0; i < MK_Order.length; i++) {
            if (MK_Order[i] == weight) {
                Weight = i;
                nsetweight(nativeInstance, Weight);
                break;
            }
        }
    }

}
