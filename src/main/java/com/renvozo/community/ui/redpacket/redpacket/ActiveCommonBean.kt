/*
 * Defines a tree of Parcelable data holders for one activity's popup, floating-widget, fixed-entry
 * and guide configuration, so the whole configuration can travel through an Intent or Bundle. In
 * every class, writeToParcel writes the fields in a fixed order, and the CREATOR's
 * createFromParcel reads them back as positional constructor arguments in exactly that order.
 * Nullable nested objects are preceded by an int flag, 0 for absent and 1 for present. Nested
 * widget lists are written as a flag, a count and then each item. WidgetBean can hold child
 * WidgetBeans, so widget trees are written and read depth-first. Changing a field's type or
 * position in one method but not its partner makes every later field read the wrong bytes.
 */
package com.renvozo.community.ui.redpacket.redpacket

import android.os.Parcel
import android.os.Parcelable

/**
 * 社区通用动态弹窗、浮窗等功能的渲染配置接口返回的数据实体
 */
data class ActiveCommonBean(
        var popup: ActiveDialogBean? = null, //初始显示的活动弹窗配置,可以为null
        var save_share_popup: ActiveDialogBean? = null, //全部弹窗完成之后,触发保存分享双弹窗
        var guajian: FloatInfo? = null, //活动浮窗配置(实际上是一个活动浮窗可配置多个小浮窗),可以为null
        var always_content: FixedInfo? = null,
        var upper_right_corner: FixedInfo? = null,
        var aid: Long = 0L, //活动 ID
        var guide_info: GuideBean? = null,
        var browse_num: Int = 0,
        var browse_rule: Long = 0,
        var browse_record: Int = 0,
        var lottie_resource: MutableList<String>? = null,
        var publish_always_award: Int = 0
) : Parcelable {

    /**
     * Write order is the five nested configs, then aid, guide_info, the three browse values, the
     * lottie list and publish_always_award; createFromParcel below must consume the data in this
     * same sequence.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // A null reference writes only the 0 flag and no nested bytes, so the reader must check
        // the flag before deciding whether to parse a nested object.
        if (popup == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The nested bean writes its fields inline with no class name, so the reader has to
            // know the concrete type and calls ActiveDialogBean.CREATOR directly instead of a
            // generic readParcelable.
            popup!!.writeToParcel(out, flags)
        }
        if (save_share_popup == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            save_share_popup!!.writeToParcel(out, flags)
        }
        if (guajian == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            guajian!!.writeToParcel(out, flags)
        }
        if (always_content == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            always_content!!.writeToParcel(out, flags)
        }
        if (upper_right_corner == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            upper_right_corner!!.writeToParcel(out, flags)
        }
        // aid is a Long and is written as 8 bytes to match the readLong in the same position on
        // the read side; writing it with writeInt would shift every following field.
        out.writeLong(aid)
        if (guide_info == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            guide_info!!.writeToParcel(out, flags)
        }
        out.writeInt(browse_num)
        // browse_rule is a Long between two Ints, so its write and read calls must stay long-sized
        // even though its neighbours are ints.
        out.writeLong(browse_rule)
        out.writeInt(browse_record)
        // writeStringList writes a -1 length for a null list, and createStringArrayList turns that
        // back into null, so a null lottie_resource survives the round trip as null and an empty
        // one as an empty list.
        out.writeStringList(lottie_resource)
        out.writeInt(publish_always_award)
    }

    /**
     * Returns 0 because none of these fields carries a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /***
     * 用来实现 Parcelable 机制的辅助对象
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActiveCommonBean> = object : Parcelable.Creator<ActiveCommonBean> {
            // Kotlin evaluates constructor arguments left to right, so each flag readInt runs just
            // before the nested object it guards. For example, with popup null and
            // save_share_popup present, the reader gets 0 and stores null, then gets 1 and parses
            // an ActiveDialogBean from the next bytes.
            override fun createFromParcel(parcel: Parcel): ActiveCommonBean {
                return ActiveCommonBean(
                        if (parcel.readInt() == 0) null else ActiveDialogBean.CREATOR.createFromParcel(parcel),
                        if (parcel.readInt() == 0) null else ActiveDialogBean.CREATOR.createFromParcel(parcel),
                        if (parcel.readInt() == 0) null else FloatInfo.CREATOR.createFromParcel(parcel),
                        if (parcel.readInt() == 0) null else FixedInfo.CREATOR.createFromParcel(parcel),
                        if (parcel.readInt() == 0) null else FixedInfo.CREATOR.createFromParcel(parcel),
                        parcel.readLong(),
                        if (parcel.readInt() == 0) null else GuideBean.CREATOR.createFromParcel(parcel),
                        parcel.readInt(),
                        parcel.readLong(),
                        parcel.readInt(),
                        parcel.createStringArrayList(),
                        parcel.readInt()
                )
            }

            // Called by the framework when it unparcels arrays of this type; it returns an array
            // of nulls that the caller fills.
            override fun newArray(size: Int): Array<ActiveCommonBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Floating-window entry with an optional image, a position, child widgets, a scheme and three
     * int settings; ActiveCommonBean holds it as guajian.
     */
    data class FloatInfo(var img_info: ImageInfoBean? = null,
                         var location: LocationBean? = null,
                         var widgets: MutableList<WidgetBean>? = null,
                         var scheme: String? = null,
                         var need_login: Int = 0,
                         var loginFirst: Int = 0,
                         var stay_rule: Int = 0): Parcelable {

        /**
         * Order: img_info flag and body, location flag and body, widgets flag, count and items,
         * then scheme and the three ints.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            if (img_info == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                img_info!!.writeToParcel(out, flags)
            }
            if (location == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                location!!.writeToParcel(out, flags)
            }
            // A null list writes just 0, and a non-null list writes 1, its size and every item. An
            // empty list writes 1 and 0 and is rebuilt as an empty list, not null. Two widgets
            // produce 1, 2, then the bytes of the first widget, then those of the second.
            if (widgets == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeInt(widgets!!.size)
                for (item in widgets!!) {
                    item.writeToParcel(out, flags)
                }
            }
            // writeString accepts null and readString returns it as null, so no presence flag is
            // needed for strings.
            out.writeString(scheme)
            out.writeInt(need_login)
            out.writeInt(loginFirst)
            out.writeInt(stay_rule)
        }

        override fun describeContents(): Int {
            return 0
        }

        /***
         * 用来实现 Parcelable 机制的辅助对象
         */
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<FloatInfo> = object : Parcelable.Creator<FloatInfo> {
                override fun createFromParcel(parcel: Parcel): FloatInfo {
                    // The widgets argument reads the count, and MutableList(count) calls its
                    // lambda once per index in order, pulling that many consecutive WidgetBeans
                    // off the parcel.
                    return FloatInfo(
                            if (parcel.readInt() == 0) null else ImageInfoBean.CREATOR.createFromParcel(parcel),
                            if (parcel.readInt() == 0) null else LocationBean.CREATOR.createFromParcel(parcel),
                            if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) { WidgetBean.CREATOR.createFromParcel(parcel) },
                            parcel.readString(),
                            parcel.readInt(),
                            parcel.readInt(),
                            parcel.readInt()
                    )
                }

                override fun newArray(size: Int): Array<FloatInfo?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Popup configuration; ActiveCommonBean holds two of these, popup and save_share_popup. Unlike
     * FloatInfo, scheme is written between img_info and widgets, so the two classes' formats are
     * not interchangeable.
     */
    data class ActiveDialogBean(var img_info: ImageInfoBean? = null,
                                var scheme: String? = null,
                                var widgets: MutableList<WidgetBean>? = null,
                                var msg: String? = null,
                                var id: String? = null,
                                var duration: Float = 0f,
                                var alpha: Float = 0.5f,
                                var reward_type: String? = null): Parcelable {

        /**
         * Order: img_info flag and body, scheme, widgets flag, count and items, msg, id, duration,
         * alpha, reward_type.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            if (img_info == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                img_info!!.writeToParcel(out, flags)
            }
            out.writeString(scheme)
            if (widgets == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeInt(widgets!!.size)
                for (item in widgets!!) {
                    item.writeToParcel(out, flags)
                }
            }
            out.writeString(msg)
            out.writeString(id)
            // duration and alpha go out as floats. The 0.5 default for alpha applies only to
            // construction without arguments, because an unparceled instance always takes the
            // written value.
            out.writeFloat(duration)
            out.writeFloat(alpha)
            out.writeString(reward_type)
        }

        override fun describeContents(): Int {
            return 0
        }

        /***
         * 用来实现 Parcelable 机制的辅助对象
         */
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ActiveDialogBean> = object : Parcelable.Creator<ActiveDialogBean> {
                override fun createFromParcel(parcel: Parcel): ActiveDialogBean {
                    return ActiveDialogBean(
                            if (parcel.readInt() == 0) null else ImageInfoBean.CREATOR.createFromParcel(parcel),
                            parcel.readString(),
                            if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) { WidgetBean.CREATOR.createFromParcel(parcel) },
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readFloat(),
                            parcel.readFloat(),
                            parcel.readString()
                    )
                }

                override fun newArray(size: Int): Array<ActiveDialogBean?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    //可注册 Parcelable 机制的 object
    data class ImageInfoBean(var url: String? = null, var width: Int = 0, var height: Int = 0): Parcelable {

        /**
         * The three fields are written with no presence flag of their own; any owner that holds an
         * ImageInfoBean as nullable writes the 0/1 flag before calling this.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(url)
            out.writeInt(width)
            out.writeInt(height)
        }

        override fun describeContents(): Int {
            return 0
        }

        /***
         * 用来实现 Parcelable 机制的辅助对象
         */
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ImageInfoBean> = object : Parcelable.Creator<ImageInfoBean> {
                // Reads url, width and height in the order writeToParcel wrote them.
                override fun createFromParcel(parcel: Parcel): ImageInfoBean {
                    return ImageInfoBean(
                            parcel.readString(),
                            parcel.readInt(),
                            parcel.readInt()
                    )
                }

                override fun newArray(size: Int): Array<ImageInfoBean?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /***
     * 可注册  Parcelable 机制的 object
     * 包含位置信息
     */
    data class LocationBean(var x: Float = 0.0f,
                            var y: Float = 0.0f): Parcelable {

        /**
         * Two floats, x then y, with no flag; the nullable owners such as FloatInfo and WidgetBean
         * write the flag.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeFloat(x)
            out.writeFloat(y)
        }

        override fun describeContents(): Int {
            return 0
        }

        /***
         * 用来实现 Parcelable 机制的辅助对象
         */
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<LocationBean> = object : Parcelable.Creator<LocationBean> {
                override fun createFromParcel(parcel: Parcel): LocationBean {
                    return LocationBean(
                            parcel.readFloat(),
                            parcel.readFloat()
                    )
                }

                override fun newArray(size: Int): Array<LocationBean?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Fixed-position entry used for always_content and upper_right_corner. It is written as an
     * image flag and body, scheme, two ints and msg.
     */
    data class FixedInfo(var img_info: ImageInfoBean? = null,
                         var scheme: String? = null,
                         var need_login: Int = 0,
                         var loginFirst: Int = 0,
                         var msg: String? = null): Parcelable {

        override fun writeToParcel(out: Parcel, flags: Int) {
            if (img_info == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                img_info!!.writeToParcel(out, flags)
            }
            out.writeString(scheme)
            out.writeInt(need_login)
            out.writeInt(loginFirst)
            out.writeString(msg)
        }

        override fun describeContents(): Int {
            return 0
        }

        /***
         * 用来实现 Parcelable 机制的辅助对象
         */
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<FixedInfo> = object : Parcelable.Creator<FixedInfo> {
                // The first readInt is the img_info presence flag, and the ImageInfoBean body
                // follows only when that flag is not 0.
                override fun createFromParcel(parcel: Parcel): FixedInfo {
                    return FixedInfo(
                            if (parcel.readInt() == 0) null else ImageInfoBean.CREATOR.createFromParcel(parcel),
                            parcel.readString(),
                            parcel.readInt(),
                            parcel.readInt(),
                            parcel.readString()
                    )
                }

                override fun newArray(size: Int): Array<FixedInfo?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Display element inside popups and floats. Its widgets field holds more WidgetBeans, so the
     * parcel format nests recursively, and its type codes are the TYPE_ constants below.
     */
    data class WidgetBean(var font_size: Int = 0,
                          var font_color: String? = null,
                          var msg: String? = null,
                          var scheme: String? = null,
                          var need_login: Int = 0,
                          var loginFirst: Int = 0,
                          var location: LocationBean? = null,
                          var background: ImageInfoBean? = null,
                          var type: Int = 0, // 1图片  2 单行文字  3 富文本   4 widget 组  5 lottie  6轮播图
                          var min: Int = 0,
                          var max: Int = 0,
                          var duration: Float = 0f,
                          var action: Int = 0,
                          var info_array: MutableList<String>? = null,
                          var orientation: Int = 0, // 0 水平 (默认)  1 垂直
                          var gravity: Int = 0, // 0 居左（默认） 1 居中
                          var lottie_data: String? = null,
                          var widgets: MutableList<WidgetBean>? = null,
                          var anim_times: Int = 0,
                          var id: String? = null,
                          var bold: Int = 0,                 //0 正常  1 加粗
                          var lottie_zip_url: String? = null): Parcelable {

        /**
         * Twenty-two fields go out in constructor order, with location, background and widgets
         * each prefixed by a presence flag, and the read side lists its arguments in the same
         * order.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(font_size)
            out.writeString(font_color)
            out.writeString(msg)
            out.writeString(scheme)
            out.writeInt(need_login)
            out.writeInt(loginFirst)
            if (location == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                location!!.writeToParcel(out, flags)
            }
            if (background == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                background!!.writeToParcel(out, flags)
            }
            out.writeInt(type)
            out.writeInt(min)
            out.writeInt(max)
            out.writeFloat(duration)
            out.writeInt(action)
            // Same null handling as other string lists: null is written as length -1 and is
            // restored as null by createStringArrayList.
            out.writeStringList(info_array)
            out.writeInt(orientation)
            out.writeInt(gravity)
            out.writeString(lottie_data)
            // Child widgets are written recursively and depth-first, so a child's complete bytes,
            // including its own children, come before this widget's anim_times. A parent with one
            // child that has two children writes 1, 1, then the child's fields, including its own
            // 1, 2 and two grandchildren, before continuing.
            if (widgets == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeInt(widgets!!.size)
                for (item in widgets!!) {
                    item.writeToParcel(out, flags)
                }
            }
            out.writeInt(anim_times)
            out.writeString(id)
            out.writeInt(bold)
            out.writeString(lottie_zip_url)
        }

        override fun describeContents(): Int {
            return 0
        }

        /***
         * 动态弹窗、浮窗等共同使用的对象
         * 用来实现 Parcelable 机制的辅助对象
         */
        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<WidgetBean> = object : Parcelable.Creator<WidgetBean> {
                // The nested-widgets argument calls WidgetBean.CREATOR from inside CREATOR's own
                // object. That works because the lambda runs only at read time, after CREATOR has
                // been initialised, and the recursion mirrors the depth-first write.
                override fun createFromParcel(parcel: Parcel): WidgetBean {
                    return WidgetBean(
                            parcel.readInt(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readInt(),
                            parcel.readInt(),
                            if (parcel.readInt() == 0) null else LocationBean.CREATOR.createFromParcel(parcel),
                            if (parcel.readInt() == 0) null else ImageInfoBean.CREATOR.createFromParcel(parcel),
                            parcel.readInt(),
                            parcel.readInt(),
                            parcel.readInt(),
                            parcel.readFloat(),
                            parcel.readInt(),
                            parcel.createStringArrayList(),
                            parcel.readInt(),
                            parcel.readInt(),
                            parcel.readString(),
                            if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) { WidgetBean.CREATOR.createFromParcel(parcel) },
                            parcel.readInt(),
                            parcel.readString(),
                            parcel.readInt(),
                            parcel.readString()
                    )
                }

                // Returns an array of nulls of the requested size, the same as every other CREATOR
                // here.
                override fun newArray(size: Int): Array<WidgetBean?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * TYPE_ values 1 to 6 follow the numbering noted on the type field: image, single-line
             * text, rich text, widget group, lottie and carousel.
             */
            const val TYPE_IMAGE = 1

            const val TYPE_TEXT = 2

            const val TYPE_MULTI_TEXT = 3

            const val TYPE_GROUP = 4

            const val TYPE_LOTTIE = 5

            const val TYPE_ROLLING = 6

            const val ACTION_CONFIRM = 1 //直接对弹窗进行操作，如点击事件

            const val ACTION_CLOSE = 2

            const val ACTION_TIMES_DOWN_CLOSE = 3
        }
    }

    /**
     * Guide-text settings, held once in ActiveCommonBean as guide_info. It mixes strings, two
     * optional images and an int array.
     */
    data class GuideBean(var toast_msg: String? = null,
                         var always_tip_bg: ImageInfoBean? = null,
                         var icon: ImageInfoBean? = null,
                         var tip_msg: String? = null,
                         var tip_text_color: String? = null,
                         var temp_text_color: String? = null,
                         var temp_array: IntArray? = null,
                         var tip_text_size: Int = 0): Parcelable {

        /**
         * toast_msg is written before the two image flags, so createFromParcel reads a string
         * first and only then the always_tip_bg and icon flags.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(toast_msg)
            if (always_tip_bg == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                always_tip_bg!!.writeToParcel(out, flags)
            }
            if (icon == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                icon!!.writeToParcel(out, flags)
            }
            out.writeString(tip_msg)
            out.writeString(tip_text_color)
            out.writeString(temp_text_color)
            // writeIntArray writes -1 for a null array and createIntArray returns null for it, so
            // temp_array keeps its null state; otherwise the length is written first, then each
            // element.
            out.writeIntArray(temp_array)
            out.writeInt(tip_text_size)
        }

        override fun describeContents(): Int {
            return 0
        }

        /***
         * 用来实现 Parcelable 机制的辅助对象
         */
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<GuideBean> = object : Parcelable.Creator<GuideBean> {
                // Reads toast_msg, then two flag-guarded ImageInfoBeans, three strings, the int
                // array and tip_text_size, in the order writeToParcel produced them.
                override fun createFromParcel(parcel: Parcel): GuideBean {
                    return GuideBean(
                            parcel.readString(),
                            if (parcel.readInt() == 0) null else ImageInfoBean.CREATOR.createFromParcel(parcel),
                            if (parcel.readInt() == 0) null else ImageInfoBean.CREATOR.createFromParcel(parcel),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.createIntArray(),
                            parcel.readInt()
                    )
                }

                override fun newArray(size: Int): Array<GuideBean?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
