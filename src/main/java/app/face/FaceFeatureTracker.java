/*
 * Decides which faces in a frame are new since the previous call and runs recognition only on
 * those. processFeatures compares the current feature IDs with the face-ID entries kept by
 * FaceRecognitionCache, drops entries for faces that disappeared, records new faces that pass
 * every filter, and writes the list back to the cache. The new faces then go to detectFaces on a
 * background thread, which pairs each with its recognition and hands the results to the callback.
 * The callback receives null when there is nothing new or nothing was recognized.
 */
package app.face;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;
import com.renvozo.face.detect.fr.MTFRExtractor;
import com.renvozo.face.detect.fr.bean.MTFaceRecognition;

import java.util.ArrayList;
import java.util.List;

import app.async.BackgroundExecutor;
import logging.Logger2;

public class FaceFeatureTracker {

    /**
     * volatile so the double-checked getInstance never hands out a partly built instance.
     */
    private static volatile FaceFeatureTracker instance = null;

    private MTFRExtractor extractor;
    private List<TrashEntry> features = new ArrayList<>();
    private boolean enabled = true;
    /**
     * A feature is recorded only if every filter accepts it; an empty list accepts all.
     */
    private ArrayList<FeatureFilter> filters = new ArrayList<>();

    public static FaceFeatureTracker getInstance()
    {
        if(instance==null) {
            synchronized (FaceFeatureTracker.class) {
                if (instance == null) {
                        instance = new FaceFeatureTracker();
                }
            }
        }
        return instance;
    }



    private void detectFaces(ArrayList faceList, MTImage frame, DetectionCallback callback) {
        Logger2.log("faceArDetect","faceArDetect");
        // Returns without invoking the callback at all if any input is null.
        if(extractor == null || frame == null || faceList == null)
            return;
        ArrayList<MTFaceRecognition> faceRecognitionList;

        faceRecognitionList=extractor.detect(frame, faceList);

        if (faceRecognitionList!= null && !faceRecognitionList.isEmpty()) {
            ArrayList<FaceResult> results = new ArrayList<>();

            // Pairs by index, so the extractor's i-th result is taken as the recognition of the
            // i-th feature in faceList.
            for(int i = 0;i < faceRecognitionList.size();i++) {
                FaceResult result = new FaceResult();
                result.setFeature((MTFaceFeature)faceList.get(i));
                result.setRecognition(faceRecognitionList.get(i));
                results.add(result);
            }

            callback.onResult(results);
        }
        else{
            callback.onResult(null);
        }
    }

    public void clearFilters() {
        filters.clear();
    }


    public void processFeatures(MTImage frame, ArrayList<MTFaceFeature> feature, DetectionCallback callback) {

        // With nothing to track, the whole face-ID list is cleared and the callback gets null at
        // once on the caller's thread.
        if (extractor == null || frame == null || feature ==null || feature.isEmpty()) {
            Logger2.log("featureNull","featureNull");
            callback.onResult(null);
            FaceRecognitionCache.clearTrash();
            return;
        }

        ArrayList<MTFaceFeature> newFaceFeatureList = new ArrayList<>();
        List<TrashEntry> trashListFromCache = FaceRecognitionCache.getTrash();
        List<MTFaceFeature> newFaceFeatureList2 = new ArrayList<>();
        List<TrashEntry> trashToBeDeleted = new ArrayList<>();
        // An entry survives only if its faceId equals some current feature ID.
        for(TrashEntry i:trashListFromCache)
        {
            int j ;
            for( j = 0; j < feature.size();j++){
                MTFaceFeature faceFeature = feature.get(j);
                if(i.faceId == faceFeature.ID)
                    break;
            }
            if( j == feature.size()){
                trashToBeDeleted.add(i);
            }
        }
        // Removal is deferred to here so the list is not changed while it is being iterated.
        for(TrashEntry j:trashToBeDeleted)
            trashListFromCache.remove(j);
        // Keeps features whose ID has no surviving entry; with cached IDs {1,2} and current IDs
        // {2,3}, entry 1 was dropped above and only feature 3 counts as new.
        for(MTFaceFeature i: feature){
            int j;
            for(j = 0; j < trashListFromCache.size();j++){
                TrashEntry trashEntry = trashListFromCache.get(j);
                if(i.ID == trashEntry.faceId)
                    break;
            }
            if(j == trashListFromCache.size())
                newFaceFeatureList2.add(i);
        }
        Logger2.log("newFaceFeatureListSize",""+newFaceFeatureList2.size());
        for(MTFaceFeature f: newFaceFeatureList2){
            boolean passed = true;
            for (FeatureFilter filter : filters){
                if(!filter.accept(frame,f)){
                    passed = false;
                    break;
                }
            }
            if (passed){
                // Rejected faces get no entry, so they are checked again on the next frame.
                TrashEntry trashEntry = new TrashEntry();
                trashEntry.faceId = f.ID;
                trashEntry.clusterId = -1;
                trashListFromCache.add(trashEntry);
                newFaceFeatureList.add(f);
            }
        }
        // The cache is rewritten only when a face was added or dropped.
        if(newFaceFeatureList.size()!=0||trashToBeDeleted.size()!=0) {
            FaceRecognitionCache.setTrash((ArrayList) trashListFromCache);
            Logger2.log("trashData","trashData:"+trashListFromCache.size());
        }
        else
        {
            Logger2.log("trashData","null");
        }
        if (newFaceFeatureList.size()!=0)
            BackgroundExecutor.execute(() -> detectFaces(newFaceFeatureList,frame,callback));
        else
            callback.onResult(null);
    }
    public interface DetectionCallback {
        void onResult(ArrayList<FaceResult> result);
    }

    public void setExtractor(MTFRExtractor extractor) {
        this.extractor = extractor;
    }
}
