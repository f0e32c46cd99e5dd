/*
 * Mutable description of one video clip: its path is fixed at construction, while rotation, width,
 * height and bitrate are set afterwards and read zero until then.
 */
package videoeditor2;

public class ClipInfo {

    private String path;
    /**
     * 视频旋转角度
     */
    private int rotation;

    /**
     * Width and height are stored as given; rotation is kept separately and is not applied to
     * them.
     */
    private int width;
    private int height;
    /** Output bitrate; 0 leaves the source video's bitrate. */
    private long bitrate;

    public ClipInfo(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public String getPath() {
        return path;
    }

    public int getRotation() {
        return rotation;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getBitrate() {
        return bitrate;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }
}
