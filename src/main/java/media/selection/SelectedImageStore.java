/*
 * Keeps the user's picked images in a list that canAddMore caps at nine. A separate list of picked
 * URIs is kept alongside, with each URI mapped to the view that shows it. The two sides are
 * independent: add, remove, clear and count touch only the ImageInfo list, while addUri and
 * removeUri keep the URI list and map in step. The Parcelable fields and pendingSelectionTag are
 * static, so every instance shares them.
 */
package media.selection;

import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.library.application.BaseApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import util.UriPathResolver;

public class SelectedImageStore {

    private ArrayList<ImageInfo> mSelectedImages ;
    private ArrayList<Uri> selectedUris;
    /**
     * Holds one view per URI. Adding the same URI again replaces its view, while the list gains a
     * duplicate entry.
     */
    private Map<Uri, View> selectedViews;
    public static String pendingSelectionTag;
    public static Parcelable gridStateParcelable;
    public static Parcelable listStateParcelable;
    public static Parcelable scrollStateParcelable;

    public SelectedImageStore(){
        mSelectedImages = new ArrayList<>(9);
        selectedViews = new HashMap<>(9);
        selectedUris = new ArrayList<>(9);
    }
    public void add(ImageInfo info) {
        mSelectedImages.add(info);
    }

    public void addUri(Uri uri ,View view){
        selectedUris.add(uri);
        selectedViews.put(uri , view);
    }

    /**
     * Checks only the ImageInfo list. add() does not enforce the limit itself, so callers must
     * check first.
     */
    public boolean canAddMore() {
        return getSelectedCount() < 9;
    }

    /**
     * Empties only the ImageInfo list. URIs and their views are kept.
     */
    public void clear() {
        mSelectedImages.clear();
    }



    /**
     * Returns the live list, so changes made by the caller change the store.
     */
    public ArrayList<ImageInfo> getSelectedImages(){
        return mSelectedImages;
    }

    /**
     * An index that is too large gives null, but a negative index still throws from ArrayList.
     */
    public ImageInfo getSelectedImage(int i) {
        if(i < mSelectedImages.size()){
            return mSelectedImages.get(i);
        }else{
            return null;
        }
    }

    public int getSelectedCount() {
        return mSelectedImages.size();
    }

    /**
     * Rebuilds the list from curr, keeping only images whose URI resolves to a file that exists.
     * With three images in and one file deleted, two are kept.
     */
    public void setValidImages(ArrayList<ImageInfo> curr) {
        mSelectedImages.clear();
        for(ImageInfo info : curr){
            String path = UriPathResolver.getPath(BaseApplication.getApplication(), info.getImageUri());
            if (path != null && (new File(path)).exists()){
                mSelectedImages.add(info);
            }
        }
    }

    public void removeImage(int i) {
        if(i < getSelectedCount()){
            mSelectedImages.remove(i);
        }
    }

    public void removeUri(Uri uri) {
        // Counting the occurrences decides whether the view mapping can be dropped.
        int sameImageCount = 0;
        for(int i = 0,l = selectedUris.size();i<l;i++){
            if(selectedUris.get(i).equals(uri)){
                sameImageCount ++;
            }
        }
        // The uri was added more than once: drop only one entry and keep its view
        if(sameImageCount > 1){
            for(int i = 0,l = selectedUris.size();i<l;i++){
                if(selectedUris.get(i).equals(uri)){
                    selectedUris.remove(i);
                    break;
                }
            }
        }else{
            // For the last occurrence, or a URI not present, both the list entry and the view
            // mapping are removed.
            selectedUris.remove(uri);
            selectedViews.remove(uri);
        }

    }
}
