/*
 * Builds an account authority string by appending ".accountsdk" to the package name, or returns an
 * empty string when the context is null.
 */
package app.account;

import android.content.Context;

public class AccountAuthority {
    public static String getAccountAuthority(Context context) {
        if(context == null) {
            return "";
        } else {
            return context.getPackageName()+".accountsdk";
        }
    }
}
