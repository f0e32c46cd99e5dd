/*
 * Holds one tip: its id, content text and scheme string, plus module, sub-module and category ids
 * and an extra string that are normally filled from the scheme. Callers set the scheme and then
 * call parseScheme. parseScheme parses the scheme, copies the parsed ids and query into the bean's
 * fields, and keeps the parsed result for getRedirectInfo.
 */
package com.renvozo.tips.entity;

import androidx.annotation.Keep;

import app.router.model.RedirectInfo;

import scheme.SchemeParser;

import java.io.Serializable;

/**
 * 提示的bean类
 */

@Keep
public class MTTipsBean implements Serializable {

    // 图标提示的key
    static public final String KEY_ICON_TIP = "icon_tip";

    private String id;
    private String scheme;
    private String content;
    private long modularId;
    private long subModuleId;
    private long categoryId;
    private String extra;
    /**
     * Only parseScheme sets this field, and toString prints neither it nor the scheme.
     */
    private RedirectInfo redirectInfo;

    public String getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public String getScheme() {
        return scheme;
    }

    public long getModularId() {
        return modularId;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getExtra() {
        return extra;
    }

    public long getSubModuleId() {
        return subModuleId;
    }

    public RedirectInfo getRedirectInfo() {
        return redirectInfo;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setSubModuleId(long subModuleId) {
        this.subModuleId = subModuleId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setModularId(long modularId) {
        this.modularId = modularId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "MTTipsBean{" +
                "content='" + content + '\'' +
                ", id='" + id + '\'' +
                ", modularId=" + modularId +
                ", subModuleId=" + subModuleId +
                ", categoryId=" + categoryId +
                ", extra='" + extra + '\'' +
                '}';
    }

    /**
     * The steps run in a fixed order. The ids are first copied straight from the parse. The
     * material-id fallback may then overwrite the category and sub-module ids. Extra and
     * redirectInfo are set last. Calling this again re-parses the current scheme and overwrites
     * all five fields.
     */
    public void parseScheme() {
        RedirectInfo redirectInfo = SchemeParser.parse(getScheme());
        setModularId(redirectInfo.modularId);
        setCategoryId(redirectInfo.categoryId);
        setSubModuleId(redirectInfo.subModuleId);

        // 如果没有categoryId，因为有material_id所以需要从这边取子ID处理
        if (redirectInfo.categoryId == 0 && redirectInfo.modularId > 0 && redirectInfo.subModuleId == 0) {
            long[] materialIds = redirectInfo.materialIds;
            if (materialIds != null && materialIds.length > 0) {
                // Only the first material id is checked. For example, 250100123 has nine digits
                // and starts with 2501, so categoryId becomes 2501 and subModuleId becomes 608. A
                // four-digit id such as 2501 fails the length test, and other prefixes leave both
                // ids at 0.
                long materialId = materialIds[0];
                if (String.valueOf(materialId).length() > 4) {
                    String startString = String.valueOf(materialId).substring(0, 4);
                    if (startString.equals("2501")) {
                        setCategoryId(Long.valueOf(startString));
                        setSubModuleId(608L);
                    }
                }
            }
        }

        // This replaces any value that setExtra stored earlier.
        setExtra(redirectInfo.query);
        this.redirectInfo = redirectInfo;
    }
}
