/*
 * A nested bean tree: a named CateModel wraps a DataBean holding a category id and a list of
 * SubcatBean, and each SubcatBean lists MaterialBean entries with an id and a zip string. No field
 * has @SerializedName, so a reflection-based mapper such as Gson must match JSON keys to the field
 * names exactly (categoryId, subcat, subcatId, material, materialId, zip). @Keep on the nested
 * classes stops the shrinker from renaming or removing them, and that reflection depends on their
 * names.
 */
package com.renvozo.meitupic.modularcloudfilter.model;

import androidx.annotation.Keep;

import com.renvozo.webview.utils.UnProguard;

import java.io.Serializable;
import java.util.List;

public class CateModel implements UnProguard, Serializable {

    private DataBean data;
    private String name;

    public DataBean getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Keep
    public static class DataBean {

        private int categoryId;
        /**
         * This list and material are null, not empty, until something sets them, so code that
         * iterates over them has to handle null.
         */
        private List<SubcatBean> subcat;

        public int getCategoryId() {
            return categoryId;
        }

        public List<SubcatBean> getSubcat() {
            return subcat;
        }

        public void setCategoryId(int categoryId) {
            this.categoryId = categoryId;
        }

        public void setSubcat(List<SubcatBean> subcat) {
            this.subcat = subcat;
        }

        @Keep
        public static class SubcatBean {

            private List<MaterialBean> material;
            private int subcatId;

            public List<MaterialBean> getMaterial() {
                return material;
            }

            public int getSubcatId() {
                return subcatId;
            }

            public void setMaterial(List<MaterialBean> material) {
                this.material = material;
            }

            public void setSubcatId(int subcatId) {
                this.subcatId = subcatId;
            }

            @Keep
            public static class MaterialBean {

                private int materialId;
                private String zip;

                public int getMaterialId() {
                    return materialId;
                }

                public String getZip() {
                    return zip;
                }

                public void setMaterialId(int materialId) {
                    this.materialId = materialId;
                }

                public void setZip(String zip) {
                    this.zip = zip;
                }
            }
        }
    }
}
