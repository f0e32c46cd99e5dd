/*
 * Gson-mapped holder of magic-photo effect data, where the payload nests a list of MagicPhotoBean
 * inside formula_info. The constructor wraps one bean in a new one-element list.
 * ResultMediaBean.get reads that structure back the other way, walking media, effects,
 * formula_info and magic_photo, and returns the first bean.
 */
package com.renvozo.album2.picker;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PickerMagicPhotoInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Created eagerly so the constructor can store its list without a null check; setFormula_info
     * may still replace it with null.
     */
    private FormulaInfo formula_info = new FormulaInfo();

    public PickerMagicPhotoInfo(MagicPhotoBean photoBean) {
        List<MagicPhotoBean> magicPhoto = new ArrayList<>();
        magicPhoto.add(photoBean);
        formula_info.setMagic_photo(magicPhoto);
    }

    public FormulaInfo getFormula_info() {
        return formula_info;
    }

    public void setFormula_info(FormulaInfo formula_info) {
        this.formula_info = formula_info;
    }

    public static class ResultMediaBean {
        @SerializedName("feed_id")
        private String feedId;

        @SerializedName("media")
        private Media media;

        /**
         * Returns the first bean of media.effects.formula_info.magic_photo, or null as soon as any
         * link in that chain is missing or the list is empty; later entries are ignored.
         */
        public MagicPhotoBean get() {
            if (media != null) {
                PickerMagicPhotoInfo effects = media.getEffects();
                if (effects != null) {
                    FormulaInfo formulaInfo = effects.getFormula_info();
                    if (formulaInfo != null) {
                        List<MagicPhotoBean> photoBeans = formulaInfo.getMagic_photo();
                        if (photoBeans != null && !photoBeans.isEmpty()) {
                            return photoBeans.get(0);
                        }
                    }

                }
            }
            return null;

        }
    }

    public static class Media {
        @SerializedName("media_id")
        private String mediaId;

        @SerializedName("effects")
        private PickerMagicPhotoInfo effects; //特效

        public PickerMagicPhotoInfo getEffects() {
            return effects;
        }

        public String getMediaId() {
            return mediaId;
        }
    }

    public static class FormulaInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private List<MagicPhotoBean> magic_photo;


        public List<MagicPhotoBean> getMagic_photo() {
            return magic_photo;
        }

        public void setMagic_photo(List<MagicPhotoBean> magic_photo) {
            this.magic_photo = magic_photo;
        }
    }


}
