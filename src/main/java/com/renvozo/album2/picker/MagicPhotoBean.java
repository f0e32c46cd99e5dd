/*
 * Stores the selected mode of a photo effect, its material, category and subcategory ids, and a
 * chosen music track with its start time. Gson reads and writes the mode under the JSON key
 * "mode". isSmart compares it with the constants in the nested Mode annotation. Two static fields
 * give one slot for the whole process, outside any instance.
 */
package com.renvozo.album2.picker;

import com.google.gson.annotations.SerializedName;
import com.renvozo.music.MusicItemEntity;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MagicPhotoBean implements Serializable {
    /**
     * Static fields belong to the class, not to an instance. Java serialization skips them and all
     * instances share them, so a value stored here outlives any single bean.
     */
    public static MusicItemEntity sMusicItemEntity;
    public static MagicPhotoBean sMagicPhotoBeanCache;
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Gson maps this field to the JSON key "mode", not "type", in both directions.
     */
    @SerializedName("mode")
    private int type;              //定格模式，1-Daub，0-Smart
    private long material_id;      //定格模式id
    private long category_id;      //定格分类id
    private long subcategory_id;   //定格小分类id
    private long music_id;        //选中音乐ID
    private float music_start_time;    //选中音乐起始时间

    public long getCategory_id() {
        return category_id;
    }

    public long getMaterial_id() {
        return material_id;
    }

    public long getMusic_id() {
        return music_id;
    }

    public float getMusic_start_time() {
        return music_start_time;
    }

    public long getSubcategory_id() {
        return subcategory_id;
    }

    public int getType() {
        return type;
    }

    /**
     * True only when type equals Mode.Smart (0). For example, type 0 gives true, while 1 (Daub) or
     * any other value gives false.
     */
    public boolean isSmart() {
        return type == Mode.Smart;
    }

    public void setCategory_id(long category_id) {
        this.category_id = category_id;
    }

    public void setMaterial_id(long material_id) {
        this.material_id = material_id;
    }

    public void setMusic_id(long music_id) {
        this.music_id = music_id;
    }

    public void setMusic_start_time(float music_start_time) {
        this.music_start_time = music_start_time;
    }

    public void setSubcategory_id(long subcategory_id) {
        this.subcategory_id = subcategory_id;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Prints the six instance fields in declaration order. The static cache fields are not
     * included.
     */
    @Override
    public String toString() {
        return "MagicPhotoBean{" +
                "type=" + type +
                ", material_id=" + material_id +
                ", category_id=" + category_id +
                ", subcategory_id=" + subcategory_id +
                ", music_id=" + music_id +
                ", music_start_time=" + music_start_time +
                '}';
    }

    /**
     * SOURCE retention means the annotation is dropped at compile time. The int constants inside
     * it are still compile-time constants that code such as isSmart can read.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        int Smart = 0;
        int Daub = 1;
    }
}
