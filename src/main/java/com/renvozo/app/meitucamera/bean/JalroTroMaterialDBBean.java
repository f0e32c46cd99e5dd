/*
 * Mutable tree of material catalogue data. The root, with an id and a name, holds categories; each
 * category holds sub-categories, and each sub-category holds material items. Every level is a
 * getter/setter bean with no logic, and lists are stored and returned as the same reference, so
 * editing a returned list edits the bean. Fields keep Java defaults until set: numbers read 0, and
 * strings and lists read null.
 */
package com.renvozo.app.meitucamera.bean;

import java.util.List;

public class JalroTroMaterialDBBean {

    private int id;
    private String name;
    /**
     * Null until setCategories is called, so callers iterating it must check for null first.
     */
    private List<CategoriesBean> categories;

    public List<CategoriesBean> getCategories() {
        return categories;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setCategories(List<CategoriesBean> categories) {
        this.categories = categories;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * One category: a numeric id, a name, an update time held as plain text, and its
     * sub-categories.
     */
    public static class CategoriesBean {

        private int category_id;
        private String name;
        private String updated_at;
        /**
         * Like every list in this tree, this stays null until it is set.
         */
        private List<SubCategoriesBean> sub_categories;

        public int getCategory_id() {
            return category_id;
        }

        public String getName() {
            return name;
        }

        public List<SubCategoriesBean> getSub_categories() {
            return sub_categories;
        }

        public String getUpdated_at() {
            return updated_at;
        }

        public void setCategory_id(int category_id) {
            this.category_id = category_id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSub_categories(List<SubCategoriesBean> sub_categories) {
            this.sub_categories = sub_categories;
        }

        public void setUpdated_at(String updated_at) {
            this.updated_at = updated_at;
        }

        /**
         * Nested in CategoriesBean; it carries its own id, name and text update time, plus the
         * material items under it.
         */
        public static class SubCategoriesBean {

            private int sub_category_id;
            private String name;
            private String updated_at;
            private List<MaterialBean> items;

            public List<MaterialBean> getItems() {
                return items;
            }

            public String getName() {
                return name;
            }

            public int getSub_category_id() {
                return sub_category_id;
            }

            public String getUpdated_at() {
                return updated_at;
            }

            public void setItems(List<MaterialBean> items) {
                this.items = items;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setSub_category_id(int sub_category_id) {
                this.sub_category_id = sub_category_id;
            }

            public void setUpdated_at(String updated_at) {
                this.updated_at = updated_at;
            }

            /**
             * A single material entry with two long identifiers, material_id and id, which are set
             * independently; category and sub_category are plain strings, not links to the parent
             * beans.
             */
            public static class MaterialBean {

                private long material_id;
                private String name;
                private String category;
                private String sub_category;
                private long id;

                public String getCategory() {
                    return category;
                }

                public long getId() {
                    return id;
                }

                public long getMaterial_id() {
                    return material_id;
                }

                public String getName() {
                    return name;
                }

                public String getSub_category() {
                    return sub_category;
                }

                public void setCategory(String category) {
                    this.category = category;
                }

                public void setId(long id) {
                    this.id = id;
                }

                public void setMaterial_id(long material_id) {
                    this.material_id = material_id;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public void setSub_category(String sub_category) {
                    this.sub_category = sub_category;
                }
            }
        }
    }
}
