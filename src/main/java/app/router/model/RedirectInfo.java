/*
 * Plain data holder for a redirect target: protocol, module and category ids, material ids and two
 * extra strings, with a readable toString.
 */
package app.router.model;

import java.util.Arrays;

public class RedirectInfo {
    public String protocol;
    public long modularId;//模块ID
    public long subModuleId;//模块下子模块ID
    public long categoryId;
    public long subCategoryId;
    public long[] materialIds;
    public String statisticsParam;
    public String query;

    /**
     * Stays -1 until a caller assigns a status; toString leaves this field out.
     */
    public int statusCode = -1;

    @Override
    public String toString() {
        // A null materialIds prints as null, since Arrays.toString accepts null.
        return "RedirectInfo{" +
                "protocol='" + protocol + '\'' +
                ", modularId=" + modularId +
                ", subModuleId=" + subModuleId +
                ", categoryId=" + categoryId +
                ", subCategoryId=" + subCategoryId +
                ", materialIds=" + Arrays.toString(materialIds) +
                ", statisticsParam='" + statisticsParam + '\'' +
                ", query='" + query + '\'' +
                '}';
    }
}
