/*
 * Describes a landmark for statistics by id, type and source, all held as strings, with event
 * names and a key for exposure data. From and Type restrict the source and type to the listed
 * constants through lint only, so at run time any string is accepted. The LandmarkBean constructor
 * converts the numeric id and type with String.valueOf and then forwards to the string
 * constructor.
 */
package com.renvozo.mtcommunity.common.bean;

import androidx.annotation.StringDef;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class StatisticsLandmarkBean extends BaseBean {
    public static final String EVENT_EXPOSE = "landmark/expose";
    public static final String EVENT_CLICK = "landmark/click";
    public static final String EXPOSE_DATA_KEY = "landmarks";
    public static final String FROM_OTHERS = "0";
    public static final String FROM_HOT_FIND = "1";
    public static final String FROM_HIS_USERMAIN = "2";
    public static final String FROM_MY_USERMAIN = "3";
    public static final String FROM_HOT_CITY = "4";
    public static final String FROM_USER_CITY = "5";
    public static final String FROM_HOT_SEARCH = "7";
    //type
    public static final String TYPE_NORMAL_LANDMARK = "1";
    public static final String TYPE_CITY_LANDMARK = "2";
    private String landmark_id;
    private String type;


    @StringDef({
            FROM_OTHERS,
            StatisticsLandmarkBean.FROM_HOT_FIND,
            StatisticsLandmarkBean.FROM_HIS_USERMAIN,
            StatisticsLandmarkBean.FROM_MY_USERMAIN,
            StatisticsLandmarkBean.FROM_HOT_CITY,
            StatisticsLandmarkBean.FROM_USER_CITY,
            StatisticsLandmarkBean.FROM_HOT_SEARCH
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface From {
    }


    @StringDef({
            TYPE_NORMAL_LANDMARK,
            StatisticsLandmarkBean.TYPE_CITY_LANDMARK
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    private
    @From
    String from;

    /**
     * Dereferences landmarkBean immediately, so the argument must not be null.
     */
    public StatisticsLandmarkBean(LandmarkBean landmarkBean, @From String mfrom) {
        this(String.valueOf(landmarkBean.getLandmark_id()), String.valueOf(landmarkBean.getType()), mfrom);
    }

    public StatisticsLandmarkBean(String landmark_id, String type, @From String from) {
        this.landmark_id = landmark_id;
        this.type = type;
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    public String getLandmark_id() {
        return landmark_id;
    }

    public String getType() {
        return type;
    }

    public void setFrom(@From String from) {
        this.from = from;
    }

    public void setLandmark_id(String landmark_id) {
        this.landmark_id = landmark_id;
    }

    public void setType(@Type String type) {
        this.type = type;
    }


    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof StatisticsLandmarkBean)) {
            return false;
        }

        // Returns false when this bean's own landmark_id or from is null, before the other bean is
        // examined.
        if (landmark_id == null || from == null) {
            return false;
        }

        StatisticsLandmarkBean info = (StatisticsLandmarkBean) o;

        // All three fields must match. type is called directly, so this bean's type has to be
        // non-null once this line is reached.
        return landmark_id.equals(info.getLandmark_id())
                && type.equals(info.getType())
                && from.equals(info.getFrom());
    }

    @Override
    public int hashCode() {
        // Concatenates id, source and type in that order, e.g. "12", "1" and "2" hash the text
        // "1212".
        return (landmark_id + from + type).hashCode();
    }

    /**
     * Static accessor that returns the click event name.
     */
    public static String getEventClick() {
        return EVENT_CLICK;
    }
}
