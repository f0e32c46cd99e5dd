/*
 * Serializable tree of tip data: a list of covers, each holding detail entries that may carry a
 * jump description. Every nested class implements Serializable because Java serialization writes
 * each field in turn, and a non-serializable type anywhere in the tree would throw
 * NotSerializableException.
 */
package com.renvozo.toolcollection.videoeditor.bean;

import java.io.Serializable;
import java.util.List;

public class TipsBean implements Serializable {
    public List<DataListBean> data_list;

    public static class DataListBean implements Serializable {

        public String cover_img;
        public String cover_des;
        public List<DetailListBean> detail_list;

        public static class DetailListBean implements Serializable {

            public String img;
            public String title;
            public String des;
            public JumpBean jump;

            public static class JumpBean implements Serializable {

                public boolean isFromScheme;
                public boolean isNeedValidation;
                public String protocol;
                public long categoryId;
                public long subCategoryId;
                public boolean isExternalRedirect;
                public int typeId;
                /**
                 * Serialization also requires the List instance assigned here to be a serializable
                 * implementation at runtime.
                 */
                public List<Long> materialIds;
                public long subModuleId;
                public long moduleId;
            }
        }
    }
}
