/*
 * Holds a clip path with trim start and end times; the two times are set separately and read zero
 * until set.
 */
package videoeditor2;

public class TrimInfo {
    private long startTime;
    private long endTime;

    private String path;


    public TrimInfo(String path) {
        this.path = path;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getPath() {
        return path;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

}
