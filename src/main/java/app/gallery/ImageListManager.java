/*
 * Keeps an ordered, duplicate-free list of selected images with a count limit. Registered
 * listeners hear of each addition and removal, with the list size after the change and the image's
 * index. Images can be removed one at a time, all at once, or by pruning entries whose files no
 * longer exist.
 */
package app.gallery;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.album2.provider.ImageInfo;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ImageListManager {

    private final List<ImageInfo> images = new LinkedList<>();
    private final List<ImageListListener> listeners = new LinkedList<>();
    private int maxCount = -1;

    public boolean addImage(@NonNull ImageInfo image) {
        // Duplicates are detected with equals through contains. A rejected duplicate fires no
        // callback.
        if (this.images.contains(image)) {
            return false;
        } else {
            boolean added = this.images.add(image);
            for (ImageListListener listen : this.listeners) {
                // The reported index is size - 1 because images are always appended at the end.
                listen.onImageAdded(image, this.images.size(), this.images.size() - 1);
            }

            return added;
        }
    }

    public void addListener(@NonNull ImageListListener listener) {
        this.listeners.add(listener);
    }

    public void removeMissingImages() {
        Iterator<ImageInfo> iterator = this.images.iterator();

        while (true) {
            ImageInfo image;
            boolean fileNotExists;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                image = iterator.next();
                String imagePath = image.getImagePath();
                // A null or empty path, a file that does not exist, or an exception while checking
                // all count as missing.
                fileNotExists = TextUtils.isEmpty(imagePath);
                if (!fileNotExists) {
                    try {
                        fileNotExists = !(new File(imagePath)).exists();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        // an unreadable file counts as missing
                        fileNotExists = true;
                    }
                }
            } while (!fileNotExists);

            // The index is taken before removal, so listeners get the old position while the
            // reported size is already reduced.
            int index = this.images.indexOf(image);
            iterator.remove();
            for (ImageListListener listen : this.listeners) {
                listen.onImageRemoved(image, this.images.size(), index);
            }
        }

    }

    public void clear() {
        for (int i = 0; i < this.images.size(); ++i) {
            ImageInfo image = this.images.get(i);
            for (ImageListListener listener : this.listeners) {
                // Listeners see each image at its original index, with a size that counts down as
                // if the images were removed one by one. With three images the calls are (index 0,
                // size 2), (1, 1) and (2, 0). The list itself is emptied only after all callbacks
                // have run.
                listener.onImageRemoved(image, this.images.size() - i - 1, i);
            }
        }
        this.images.clear();
    }

    public List<ImageInfo> getImages() {
        // Returns the internal list itself, so changes made through it bypass the listeners.
        return this.images;
    }

    public int indexOf(@Nullable ImageInfo image) {
        return image == null ? -1 : this.images.indexOf(image);
    }

    public boolean isEmpty() {
        return this.images.isEmpty();
    }

    public boolean isLimitReached() {
        // A positive maxCount is the limit. Zero or a negative value, including the default -1,
        // falls back to a limit of 9, so nine images report the limit as reached.
        if (this.maxCount > 0) {
            return this.images.size() < this.maxCount ? false : true;
        } else {
            return this.images.size() < 9 ? false : true;
        }
    }

    public void clearListeners() {
        this.listeners.clear();
    }

    public boolean removeImage(@NonNull ImageInfo image) {
        if (!this.images.contains(image)) {
            return false;
        } else {
            int index = this.images.indexOf(image);
            image = this.images.remove(index);

            for (ImageListListener listen : this.listeners) {
                listen.onImageRemoved(image, this.images.size(), index);
            }

            return true;
        }
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public interface ImageListListener {
        void onImageRemoved(@NonNull ImageInfo image, int size, int index);

        void onImageAdded(@NonNull ImageInfo image, int size, int index);
    }
}
