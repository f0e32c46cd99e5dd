package com.renvozo.meitupic.modularmaterialcenter.script;

import com.renvozo.webview.utils.UnProguard;

import java.util.List;

/**
 * Parameters that the material web page hands to its script commands: the category, when it was
 * last updated, and the category or material ids the command is about.
 */
public class ScriptModel implements UnProguard {
    public long categoryId;
    public String updated_at;
    public List<Long> categoryIds;
    public List<Long> materialIds;
}
