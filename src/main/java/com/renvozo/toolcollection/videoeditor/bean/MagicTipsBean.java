/*
 * Serializable list of tip entries, each with a description, image and title string; every nested
 * type is Serializable so the whole tree can be serialized.
 */
package com.renvozo.toolcollection.videoeditor.bean;

import java.io.Serializable;
import java.util.List;

public class MagicTipsBean implements Serializable {
    public List<DataListBean> data_list;

    public static class DataListBean implements Serializable{
        public String des;
        public String img;
        public String title;
    }
}
