/*
 * Caller-supplied capture hints: the EXIF interface, which camera took the photo, extra JSON and
 * coordinates. RequestJsonBuilder writes frontOrBack and the coordinates into the exif block, and
 * copies extraInfo, when it is not null, into the request as extra_info.
 */
package app.metadata;

import androidx.exifinterface.media.ExifInterface;

import org.json.JSONObject;

public class ExifInfo
{

    private ExifInterface exif;
    // 前后摄像头，3为默认值
    private int frontOrBack = 3;

    private JSONObject extraInfo;

    /**
     * When the request is built, these replace the file's own coordinates only when not 0.
     */
    private double latitude;
    private double longitude;


    /**
     * 获取前后摄像头
     */
    public int getFrontOrBack()
    {
        return frontOrBack;
    }

    public ExifInterface getExif()
    {
        return exif;
    }


    public double getLatitude()
    {
        return latitude;
    }


    public double getLongitude()
    {
        return longitude;
    }

    public JSONObject getExtraInfo()
    {
        return extraInfo;
    }

    public void setFrontOrBack(int frontOrBack)
    {
        this.frontOrBack = frontOrBack;
    }

    public void setExif(ExifInterface exif)
    {
        this.exif = exif;
    }



}
