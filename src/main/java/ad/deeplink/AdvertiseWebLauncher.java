/*
 * Opens a web page in WebViewActivity by putting the given LaunchWebParams under the "param" extra
 * and starting it through WebLauncher, but returns without doing anything when
 * FragmentSwitcher.canLaunch() is false.
 */
package ad.deeplink;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.renvozo.mtcpweb.WebViewActivity;
import com.renvozo.immersive.ad.util.FragmentSwitcher;
import com.renvozo.mtcpweb.LaunchWebParams;
import com.renvozo.mtcpweb.WebLauncher;

public class AdvertiseWebLauncher {
    public static void launch(@NonNull Context context, @NonNull LaunchWebParams launchWebParams) {
        if (!FragmentSwitcher.canLaunch()) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("param", launchWebParams);
        WebLauncher.startActivity(context, intent);
    }
}
