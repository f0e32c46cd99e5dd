package di;

import app.frame.TextureInfo;

/**
 * The data of one frame that an engine stage hands to its lifecycle listeners with a frame or an
 * error code: the texture it is drawn from and its rotation in degrees.
 */
public class FrameData {
    public final TextureInfo textureInfo = new TextureInfo();
    public int rotation;
}
