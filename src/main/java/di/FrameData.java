package di;

/**
 * The data of one frame that an engine stage hands to its lifecycle listeners with a frame or an
 * error code.
 */
public class FrameData {
}
