/*
 * Saves an SSO account bean to a uuid file under a per-package webH5 folder on external storage,
 * and deletes it again. Both writing and deleting run through ThreadUtils.execute, so callers
 * return before the file work is done.
 */
package app.account.webh5;

import android.os.Environment;
import android.text.TextUtils;

import com.renvozo.library.account.sso.AccountSSOBean;
import com.renvozo.library.application.BaseApplication;
import app.file2.FileNameUtils;

import utils.ThreadUtils;

import storage.FileUtils;

public class WebH5Storage {

    /**
     * %1$s takes the package name, so package a.b gives .../Android/data/a.b/files/webH5/uuid, a
     * file inside WEB_H5_PATH.
     */
    public static final String WEB_H5_UUID_PATH = Environment.getExternalStorageDirectory() + "/Android/data/%1$s/files/webH5/uuid";
    public static final String WEB_H5_PATH = Environment.getExternalStorageDirectory() + "/Android/data/%1$s/files/webH5";

    /**
     * 删除登录信息
     */
    public static void deleteWebH5Files() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Removes only the uuid file; the webH5 folder itself is left in place.
                FileUtils.delete(getUuidPath(BaseApplication.getApplication().getPackageName()));
            }
        });
    }


    /**
     * @param pkg 包名
     * @return sdcard path
     */
    public static String getUuidPath(String pkg) {
        return String.format(WEB_H5_UUID_PATH, pkg);
    }

    public static String getWebH5Path(String pkg) {
        return String.format(WEB_H5_PATH, pkg);
    }

    /**
     * 缓存sso accountbean
     */
    public static boolean cacheSsoAccount(final AccountSSOBean account) {
        // True means the write was queued, not that it finished. A null account or an empty token
        // writes nothing and returns false.
        if (account != null && !TextUtils.isEmpty(account.getAccess_token())) {
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    String toEncrypt = account.getAccess_token() + account.getClient_id();
                    String enc = H5Signer.sign(toEncrypt);
                    // The sig is set before writeObject, so the saved bean carries it; the
                    // caller's bean is changed as well.
                    account.setSig(enc);
                    // Makes the parent folder first, so writeObject has a directory to write into.
                    FileUtils.mkdirs(getWebH5Path(BaseApplication.getApplication().getPackageName()));
                    FileUtils.writeObject(account, getUuidPath(BaseApplication.getApplication().getPackageName()));

                }
            });
            return true;
        }

        return false;
    }

}
