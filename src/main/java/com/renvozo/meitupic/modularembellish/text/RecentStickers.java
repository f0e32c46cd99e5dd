/*
 * Keeps the recent text-sticker list, at most six entries, in preferences through
 * RecordedWatermarks. Loading prunes entries whose material is neither listed in an asset folder
 * nor found on disk, and renumbers fromRecentPosition to list order. Adding either overwrites the
 * entry at that position, replaces an equal entry, or appends and drops the oldest entry when the
 * list is full. buildTextsFromStickers turns loaded stickers into text templates matched by
 * material id.
 */
package com.renvozo.meitupic.modularembellish.text;

import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.material.MaterialDataControl;

public class RecentStickers {

    /**
     * Returns a clone of the first material in any subcategory whose id matches the sticker's, or
     * null. A match is assumed to be a TextEntity, as the cast requires.
     */
    private static TextEntity findTextTemplate(List<SubCategoryEntity> subCategories, StickerEntity stickerEntity) {
        if (stickerEntity != null && subCategories != null && subCategories.size() > 0) {
            for (SubCategoryEntity category : subCategories) {
                List<MaterialEntity> materials = category.getMaterials();
                for (MaterialEntity material : materials) {
                    if (material.getMaterialId() == stickerEntity.getMaterialId()) {
                        return (TextEntity) material.clone();
                    }
                }
            }
        }
        return null;
    }

    public static ArrayList<TextEntity> buildTextsFromStickers(List<SubCategoryEntity> subCategories, ArrayList<StickerEntity> stickerEntities) {
        ArrayList<TextEntity> textEntities = null;
        // Null, not an empty list, is returned when either input is null or empty.
        if (subCategories != null && subCategories.size() != 0 && stickerEntities != null && stickerEntities.size() != 0) {
            final int length = stickerEntities.size();
            textEntities = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                final StickerEntity stickerEntity = stickerEntities.get(i);
                TextEntity textEntity = findTextTemplate(subCategories, stickerEntity);
                // Stickers with no matching material are skipped, so the result can be shorter
                // than the input.
                if (textEntity != null) {
                    textEntity = (TextEntity) textEntity.clone();
                    textEntity.initExtraParamsIfNeed();
                    textEntity.copyDefaultUserPrefFieldsFrom(stickerEntity);
                    textEntity.resetUserOptTempParams();
                    textEntities.add(textEntity);
                }
            }
            // Positions are renumbered over the result: three stickers with the middle one
            // unmatched give positions 0 and 1.
            for (int i = 0; i < textEntities.size(); i++) {
                textEntities.get(i).fromRecentPosition = i;
            }
        }
        return textEntities;
    }

    /**
     * Drops entries whose material is neither bundled under assets MelteNor/1013 nor present
     * on disk, and saves the pruned list. This means a read can rewrite preferences.
     */
    public static ArrayList<StickerEntity> loadRecentStickers() {
        ArrayList<StickerEntity> entities = RecordedWatermarks.loadRecordedWatermarks();
        if (entities != null) {
            List<String> simple = new ArrayList<>();
            // If listing the assets fails, simple stays empty, and every entry must then be found
            // on disk to survive.
            try {
                String[] lists = BaseApplication.getApplication().getAssets().list("MaterialCenter/1013");
                if (lists != null) {
                    simple = Arrays.asList(lists);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean breakRecentSticker = false;
            // Walks backwards so that remove(i) does not shift entries still to be checked.
            for (int i = entities.size() - 1; i >= 0; i--) {
                MaterialEntity entity = entities.get(i);
                long mid = entity.getMaterialId();
                long cid = entity.getCategoryId();
                if (simple.contains(String.valueOf(mid))) {
                    continue;
                }

                boolean downloaded = isMaterialDownloaded(cid, mid);
                if (!downloaded) {
                    entities.remove(i);
                    breakRecentSticker = true;
                }
            }
            // Preferences are rewritten only when something was dropped. An emptied list is saved
            // as null, which stores an empty string.
            if (breakRecentSticker) {
                if (entities.size() > 0) {
                    RecordedWatermarks.saveRecordedWatermarks(entities);
                } else {
                    RecordedWatermarks.saveRecordedWatermarks(null);
                }
            }

            // fromRecentPosition is the index that addRecentSticker later uses to overwrite this
            // entry.
            for (int i = 0; i < entities.size(); i++) {
                entities.get(i).fromRecentPosition = i;
            }
            return entities;
        } else {
            return null;
        }
    }

    public static int countRecentStickers() {
        // Goes through loadRecentStickers, so counting can also prune entries and save the list.
        ArrayList<StickerEntity> res = loadRecentStickers();
        return res == null ? 0 : res.size();
    }

    private static void saveRecentStickers(List<StickerEntity> recentList) {
        RecordedWatermarks.saveRecordedWatermarks(recentList);
    }

    private static boolean replaceSticker(List<StickerEntity> stickers, StickerEntity result) {
        if (stickers != null) {
            // A match needs both equals and an equal hash code, and only the first such entry is
            // overwritten.
            final int hashCode = result != null ? result.hashCode() : 0;
            for (StickerEntity current : stickers) {
                if (current.equals(result) && current.hashCode() == hashCode) {
                    stickers.set(stickers.indexOf(current), result);
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isMaterialDownloaded(long categoryId, long materialId) {
        boolean downloaded = true;
        String path = MaterialDataControl.getMaterialContentDir(categoryId, materialId);
        // An empty path or a missing directory counts as not downloaded.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            downloaded = false;
        }
        return downloaded;
    }

    /**
     * Returns true when the sticker was appended or started a new list, and false when it
     * overwrote an entry by position or by equality.
     */
    public static boolean addRecentSticker(StickerEntity result) {
        if (result == null) {
            return false;
        }
        boolean exist = false;
        List<StickerEntity> recentList = loadRecentStickers();
        if (recentList != null) {
            // An entry that came from the recent list overwrites its old slot. A stale position
            // past the end leaves the list unchanged, but the list is still saved.
            if (result.fromRecentPosition >= 0) {
                if (recentList.size() > result.fromRecentPosition) {
                    recentList.set(result.fromRecentPosition, result);
                }
            } else if (recentList.contains(result) && replaceSticker(recentList, result)) {
                // already in the list and replaced in place
            } else {
                exist = true;
                // A full list of 6 shifts left, so [A..F] plus G becomes [B..F,G]; above 6
                // entries, nothing is added.
                if (recentList.size() == 6) {
                    RecordedWatermarks.addRecordedWatermark(recentList, result);
                } else if (recentList.size() < 6) {
                    recentList.add(result);
                }
            }
            // With six or more entries, slot 1 is removed when allEquals finds it equal to slot 0.
            if (recentList.size() >= 6) {
                StickerEntity s1 = recentList.get(0);
                StickerEntity s2 = recentList.get(1);
                if (s1 != null && s2 != null && s1.allEquals(s2)) {
                    recentList.remove(1);
                }
            }
        } else {
            exist = true;
            recentList = new ArrayList<>();
            recentList.add(result);
        }
        saveRecentStickers(recentList);
        return exist;
    }
}
