/*
 * Builds offline puzzle entities from local sources. A background entity takes its size from the
 * image bounds, scaled to fit 1600x1600 and transposed for rotated EXIF orientations. A free
 * entity derives its material id, category and content folder from an int id.
 */
package puzzle.util;

import androidx.annotation.NonNull;

import app.bitmap.BitmapUtil;

import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleBackgroundEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleFreeEntity;

import java.io.File;

public class PuzzleEntities {

    @NonNull
    public static NewPuzzleBackgroundEntity createBackgroundEntity(String path) {
        NewPuzzleBackgroundEntity bgEntity = new NewPuzzleBackgroundEntity();
        int[] bounds = BitmapUtil.getImageBounds(path);

        int maxLength = 1600;
        // Scaling happens only when a side is over 1600; otherwise the bounds read from the file
        // are used as they are.
        if (bounds[0] > maxLength || bounds[1] > maxLength) {
            bounds = com.renvozo.image_process.BitmapUtil.calculateFitSize(bounds[0], bounds[1], maxLength, maxLength);
        }

        int exifOrientation = BitmapUtil.getExifOrientation(path);
        // EXIF orientations 5 to 8 are the 90 and 270 degree rotations, so the displayed size is
        // transposed. Any value outside 0 to 8 matches no case and leaves width and height unset.
        switch (exifOrientation) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                bgEntity.setWidth(bounds[0]);
                bgEntity.setHeight(bounds[1]);
                break;
            // these orientation values swap width and height
            case 5:
            case 6:
            case 7:
            case 8:
                bgEntity.setWidth(bounds[1]);
                bgEntity.setHeight(bounds[0]);
                break;
        }

        bgEntity.setSourcePath(path);
        bgEntity.setMaterialType(1);
        bgEntity.setOnline(false);
        bgEntity.setFullyInited();
        return bgEntity;
    }

    @NonNull
    public static NewPuzzleFreeEntity createFreeEntity(int id) {
        final NewPuzzleFreeEntity freeEntity = new NewPuzzleFreeEntity();
        // For example, id 7 gives "3005907000". The category is its first four characters, "3005",
        // and the content dir is MelteNor/3005/3005907000/. A negative id puts a '-'
        // mid-string, and parseLong then throws.
        String materialId = "300590" + id + "000";
        // A non-negative int always fits: the largest id gives 3005902147483647000, which is below
        // Long.MAX_VALUE.
        freeEntity.setMaterialId(Long.parseLong(materialId));
        String categoryId = materialId.substring(0, 4);
        freeEntity.setCategoryId(Long.parseLong(categoryId));
        // The path ends with a separator, so callers can append file names directly.
        String zipFolder = "MelteNor" + File.separator + categoryId + File.separator + materialId + File.separator;
        freeEntity.setContentDir(zipFolder);
        freeEntity.setMaterialType(1);
        freeEntity.setOnline(false);
        freeEntity.initExtraFieldsIfNeed();
        return freeEntity;
    }
}
