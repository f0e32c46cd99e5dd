package com.renvozo.library.account.camera.library.basecamera;

import com.renvozo.library.camera.MTCamera;

/**
 * What the account camera knows of one camera device: the camera library's camera config
 * (its id, facing, sizes and modes), as a camera implementation describes it.
 */
public abstract class CameraInfoImpl implements MTCamera.CameraConfig {
}
