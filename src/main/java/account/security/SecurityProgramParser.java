/*
 * Reads an XML resource listing security programs and returns the ones that apply to this device
 * as MTCamera.SecurityProgram objects. loadSecurityPrograms walks the XML with a pull parser. It
 * hands the shared AttributeSet to parseSecurityProgram at each SecurityProgram element, so the
 * attributes read are those of that element. An entry is kept only if its optional brand and
 * manufacturer match the device. If it names a package, that package must also be installed.
 */
package account.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.XmlRes;

import com.renvozo.library.account.R;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.account.util.AccountSdkLog;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class SecurityProgramParser {

    /**
     * Holds the application context, taken in the constructor, so the parser does not keep an
     * Activity alive.
     */
    private Context context;

    public SecurityProgramParser(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns null when the brand or manufacturer does not match, or when a named package is not
     * installed. Otherwise it returns a program whose launch intent opens the installed app or,
     * failing that, an app-details settings screen.
     */
    @Nullable
    private MTCamera.SecurityProgram parseSecurityProgram(@NonNull AttributeSet attrs) {
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.AccountSdkMTCameraSecurityProgram);
        final String programName = typedArray.getString(R.styleable.AccountSdkMTCameraSecurityProgram_name); // 安全程序名称
        final String packageName = typedArray.getString(R.styleable.AccountSdkMTCameraSecurityProgram_packageName);  // 包名
        final String brand = typedArray.getString(R.styleable.AccountSdkMTCameraSecurityProgram_brand); // 品牌
        final String manufacturer = typedArray.getString(R.styleable.AccountSdkMTCameraSecurityProgram_manufacturer); // 制造商
        final String type = typedArray.getString(R.styleable.AccountSdkMTCameraSecurityProgram_type); // 类型
        final String value = typedArray.getString(R.styleable.AccountSdkMTCameraSecurityProgram_value); // 值
        boolean accept = false;
        // An empty brand matches every device. Otherwise it must equal Build.BRAND, ignoring case.
        if (!TextUtils.isEmpty(brand)) {
            if (Build.BRAND.equalsIgnoreCase(brand)) {
                accept = true;
            }
        } else {
            accept = true;
        }

        // The manufacturer test can only narrow the brand result. For example, brand empty and
        // manufacturer "acme" on a device whose MANUFACTURER is "ACME" gives accept true, while
        // any other manufacturer gives false. An empty manufacturer leaves accept as it was.
        if (!TextUtils.isEmpty(manufacturer)) {
            if (accept) {
                if (Build.MANUFACTURER.equalsIgnoreCase(manufacturer)) {
                    accept = true;
                } else {
                    accept = false;
                }
            }
        }
        MTCamera.SecurityProgram securityProgram = null;

        if (!TextUtils.isEmpty(packageName)) {
            PackageManager packageManager = context.getPackageManager();
            // Flags 0 requests basic package info only; the loop compares package names exactly.
            List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packageInfoList) {
                if (packageName.equals(packageInfo.packageName)) {
                    if (accept) {
                        String appName;
                        // An empty name attribute falls back to the installed app's own label.
                        if (TextUtils.isEmpty(programName)) {
                            appName =
                                    packageInfo.applicationInfo.loadLabel(packageManager).toString();
                        } else {
                            appName = programName;
                        }

                        int versionCode = packageInfo.versionCode;
                        String versionName = packageInfo.versionName;
                        Intent launchIntent =
                                packageManager.getLaunchIntentForPackage(packageInfo.packageName);

                        // getLaunchIntentForPackage returns null when the package has no launcher
                        // activity, so an application-details settings intent is used instead.
                        if (launchIntent == null) {
                            launchIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            launchIntent.setData(Uri.parse("package:" + context.getPackageName()));
                        }

                        securityProgram =
                                new MTCamera.SecurityProgram(appName, launchIntent, versionCode,
                                        versionName, packageName, brand, manufacturer, type, value);
                    }
                    // Stops at the first package with the same name, whether or not the device
                    // matched.
                    break;
                }
            }
        } else {
            // Without a package name only the device match decides. Version code becomes 0,
            // version name null, and the name attribute is passed as read, possibly null.
            if (accept) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                securityProgram =
                        new MTCamera.SecurityProgram(programName, intent, 0, null, packageName, brand,
                                manufacturer, type, value);
            }
        }
        // The TypedArray is recycled only after every attribute has been read; it must not be used
        // afterwards.
        typedArray.recycle();
        return securityProgram;
    }

    /**
     * Returns a list, possibly empty, of matching programs. Returns null when the first element is
     * not SecurityPrograms or when any exception occurs while reading.
     */
    @Nullable
    public List<MTCamera.SecurityProgram> loadSecurityPrograms(@XmlRes int securityProgramsId) {

        XmlResourceParser parser = null;
        try {
            List<MTCamera.SecurityProgram> list = null;
            parser = context.getResources().getXml(securityProgramsId);
            // This view follows the parser's current position, so at each start tag it exposes
            // that element's attributes.
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            // Skips prolog events up to the root start tag. If the document ends first, getName
            // yields no match and null is returned.
            while ((type = parser.next()) != XmlPullParser.START_TAG &&
                    type != XmlPullParser.END_DOCUMENT) {
                // Empty loop
            }

            String name = parser.getName();
            if ("SecurityPrograms".equals(name)) {
                list = new ArrayList<>();
                // Scans every remaining event to the end, so SecurityProgram elements nested at
                // any depth under the root are collected.
                while (true) {
                    if ((type = parser.next()) == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    if (type == XmlPullParser.START_TAG) {
                        name = parser.getName();
                        if (name.equals("SecurityProgram")) {
                            MTCamera.SecurityProgram securityProgram = parseSecurityProgram(attrs);
                            if (securityProgram != null) {
                                list.add(securityProgram);
                            }
                        }
                    }
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            AccountSdkLog.b("Failed to find doubtful security guards: " + e.getMessage());
        } finally {
            // Runs on both success and failure paths so the resource parser is always released.
            if (parser != null) {
                parser.close();
            }
        }
        return null;
    }
}
