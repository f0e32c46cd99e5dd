/*
 * Stand-in for Play services' FavaDiagnosticsEntity (not served): a diagnostics entry of a
 * version code, a namespace and a type number.
 */
package com.google.android.gms.common.server;

public class FavaDiagnosticsEntity {

    public final int versionCode;
    public final String namespace;
    public final int typeNum;

    public FavaDiagnosticsEntity(int versionCode, String namespace, int typeNum) {
        this.versionCode = versionCode;
        this.namespace = namespace;
        this.typeNum = typeNum;
    }
}
