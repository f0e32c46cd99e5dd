/*
 * A pipeline feature that receives face detection results. While at least one of these listens,
 * the detection node reports itself active and forwards its data.
 */
package face.detect;

import app.player.base.Feature;

import androidx.annotation.Nullable;

import com.renvozo.face.ext.MTFaceData;

public interface FaceDataListener extends Feature {
    boolean isListening();
    void onFaceData(@Nullable MTFaceData data);
}
