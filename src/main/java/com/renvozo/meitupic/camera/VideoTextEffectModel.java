package com.renvozo.meitupic.camera;

import java.io.Serializable;

/**
 * The text effect a recorded video carries into the editor, kept in MTMVPlayerModel (none: null).
 */
public class VideoTextEffectModel implements Serializable {
}
