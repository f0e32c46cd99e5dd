/*
 * Holds two process-wide lists: the face-ID to cluster entries used by FaceFeatureTracker, and one
 * recognition per cluster. Lookups go from face ID to entry to cluster to recognition. The getters
 * fall back to JSON stored in preferences when the in-memory list is empty, and the clear methods
 * wipe both memory and the stored copy. Most methods lock on the class object.
 */
package app.face;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.renvozo.face.detect.fr.bean.MTFaceRecognition;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.prefs.PreferenceUtils;

public class FaceRecognitionCache {
    private static ArrayList<TrashEntry> trashList = new ArrayList<>();
    private static ArrayList<MTFaceRecognition> faceList = new ArrayList<>();

    private static final FaceRecognitionCache INSTANCE = new FaceRecognitionCache();

    private FaceRecognitionCache() {
    }


    /**
     * Keeps one recognition per clusterID. Existing ones with the same cluster are collected first
     * and removed after the loop, so the list is not modified while iterated; a null argument is
     * ignored.
     */
    public static void replaceRecognition(MTFaceRecognition recognition) {
        List<MTFaceRecognition> faces = new ArrayList<>();
        if (recognition != null) {
            synchronized (FaceRecognitionCache.class) {
                for (MTFaceRecognition i : faceList) {
                    if (i.clusterID == recognition.clusterID)
                        faces.add(i);
                }
                for (MTFaceRecognition j : faces)
                    faceList.remove(j);
                faceList.add(recognition);
            }
        }
    }


    public static void clearRecognitions(){
        synchronized (FaceRecognitionCache.class) {
            faceList.clear();
            PreferenceUtils.clearPrefs(BaseApplication.getApplication(),"key_fr_table");
        }
    }

    public static void clearTrash(){
        synchronized (FaceRecognitionCache.class){
            trashList.clear();
            PreferenceUtils.clearPrefs(BaseApplication.getApplication(),"key_fr_trash_table");
        }
    }

    public static MTFaceRecognition findRecognitionByCluster(int clusterId) {
        synchronized (FaceRecognitionCache.class) {
            for (MTFaceRecognition i : faceList) {
                if (i.clusterID == clusterId)
                    return i;
            }
            return null;
        }
    }

    // Falls back to the stored preferences while the in-memory list is empty
    public static List<MTFaceRecognition> getRecognitions() {
            // The parsed list is returned but not stored, so each call re-reads preferences until
            // the in-memory list is filled; unreadable JSON yields an empty list.
            if(faceList.size() == 0) {
                ArrayList<MTFaceRecognition> list = new ArrayList<>();
                String det = PreferenceUtils.getStringNamed(BaseApplication.getApplication(),"key_fr_table", "key_fr_recognition");
                if (TextUtils.isEmpty(det))
                    return list;
                try {
                    Type type = new TypeToken<List<MTFaceRecognition>>() {
                    }.getType();
                    list = GsonHolder.get().fromJson(det, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return list;
            }
        return faceList;
    }

    // Falls back to the stored preferences while the in-memory list is empty
    public static List<TrashEntry> getTrash() {
            // Same fallback as getRecognitions. When trashList has entries, the live list itself
            // is returned, so callers' changes act on the cache directly.
            if(trashList.size() == 0) {
                ArrayList<TrashEntry> list = new ArrayList<>();
                String det = PreferenceUtils.getStringNamed(BaseApplication.getApplication(),"key_fr_trash_table", "key_fr_trash");

                if (TextUtils.isEmpty(det))
                    return list;
                try {
                    Type type = new TypeToken<List<TrashEntry>>() {
                    }.getType();
                    list = GsonHolder.get().fromJson(det, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return list;
            }
        return trashList;
    }

    /**
     * Returns null when the face has no entry; an entry still at cluster -1 finds a recognition
     * only if one is stored under cluster -1.
     */
    public static MTFaceRecognition findRecognitionByFaceId(int faceId) {
        TrashEntry entry = findTrashById(faceId);
        if (entry != null)
            return findRecognitionByCluster(entry.clusterId);
        return null;
    }

    /**
     * Searches only the in-memory list, without the preference fallback.
     */
    public static TrashEntry findTrashById(int faceId) {
            synchronized (FaceRecognitionCache.class) {
                for (TrashEntry i : trashList) {
                    if (i.faceId == faceId)
                        return i;
                }
                return null;
            }
    }

    public static void setTrash(ArrayList<TrashEntry> trash) {
            synchronized (FaceRecognitionCache.class) {
                // Copying before the clear keeps the contents when the argument is trashList
                // itself, as getTrash can return it.
                ArrayList<TrashEntry> copy = new ArrayList<>(trash);
                trashList.clear();
                trashList.addAll(copy);
            }
    }

    /**
     * Updates every entry with this face ID; an unknown ID changes nothing.
     */
    public static void updateTrashCluster(int faceId, int clusterId) {
            synchronized (FaceRecognitionCache.class){
                if(trashList!=null)
                    for(TrashEntry entry:trashList) {
                        if(entry!=null&&entry.faceId==faceId) {
                            entry.clusterId = clusterId;
                        }
                }
            }
    }
}
