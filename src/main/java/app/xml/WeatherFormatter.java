/*
 * Fills sticker text templates with live values: date, place names, weather, temperature, steps,
 * altitude and speed. formatTemplate picks a source by type, applies fallbacks for missing numbers
 * and puts the value in place of every {@} marker. Weather data comes from the cached weather,
 * loaded lazily, unless setWeather supplies one; location and steps are fields read by the unit
 * text methods. getWeatherIcon uses that same weather to tint a bundled icon with a given color.
 */
package app.xml;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.text.TextUtils;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.weather.Weather;
import com.renvozo.pug.core.PugLog;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.weather.WeatherLoader;
import ui.BitmapUtils;
import app.asset.AssetStreamSource;

public class WeatherFormatter {
    private static final String TAG = "e";
    /**
     * Double-checked locking; volatile makes the constructed instance visible to other threads.
     */
    static volatile WeatherFormatter instance;
    private float steps;
    private Location location;
    private Weather weather;

    public static WeatherFormatter getInstance() {
        if (instance == null) {
            synchronized (WeatherFormatter.class) {
                if (instance == null) {
                    instance = new WeatherFormatter();
                }
            }
        }
        return instance;
    }

    private WeatherFormatter() {

    }

    /**
     * Loads the cached weather on first use and keeps it. c1 reads getContury, c2 province, c3
     * area and c4 city, each in English when isEn is true; any other code gives null.
     */
    private String getWeatherField(String weatherFieldName,
                                   boolean isEn) {

        if (weather == null) {
            weather = WeatherLoader.getCachedWeather(BaseApplication.getApplication());
        }

        if ("c1".equals(weatherFieldName)) {
            return isEn ? weather.getContury_en() : weather.getContury();
        } else if ("c2".equals(weatherFieldName)) {
            return isEn ? weather.getProvince_en() : weather.getProvince();
        } else if ("c3".equals(weatherFieldName)) {
            return isEn ? weather.getArea_en() : weather.getArea();
        } else if ("c4".equals(weatherFieldName)) {
            return isEn ? weather.getCity_en() : weather.getCity();
        } else {
            return null;
        }
    }

    /**
     * @param caseType 0 不转换,1 转换成大写,2 转换成小写,3首字母大写
     */
    @SuppressLint("DefaultLocale")
    private String applyCase(String content, boolean isENV, int caseType) {
        // Casing applies only to English output with a positive caseType, e.g. "paris" with type 3
        // becomes "Paris"; other languages and unknown types pass through unchanged, using the
        // default locale.
        if (!TextUtils.isEmpty(content)) {
            if (isENV && caseType > 0) {
                switch (caseType) {
                    case 1: {
                        content = content.toUpperCase();
                        break;
                    }
                    case 2: {
                        content = content.toLowerCase();
                        break;
                    }
                    case 3: {
                        if (content.length() > 0) {
                            content = content.substring(0, 1).toUpperCase()
                                    + content.substring(1);
                        }
                        break;
                    }
                }
            }
        }
        return content;
    }

    private String getTemp() {
        if (weather == null) {
            weather = WeatherLoader.getCachedWeather(BaseApplication.getApplication());
        }

        return weather.getTemp();
    }

    private String getWeatherText(boolean isEN) {
        if (weather == null) {
            weather = WeatherLoader.getCachedWeather(BaseApplication.getApplication());
        }

        return isEN ? weather.getWeather_en() : weather.getWeather();
    }

    private String formatDate(String format, boolean isENV) {
        if (!TextUtils.isEmpty(format)) {
            try {
                // The locale follows the language flag, so month and weekday names print in
                // English or Chinese; an invalid pattern throws, is logged and yields null.
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, isENV ? Locale.ENGLISH : Locale.CHINESE);
                return dateFormat.format(new Date());
            } catch (Exception e) {
                PugLog.recordThrowable(TAG, e);
            }
        }
        return null;
    }

    private String replacePlaceholders(String content,
                                       boolean isENV,
                                       int caseType) {
        // Each code found in the text is replaced, in the order c1, c2, c4, then c3, by its cased
        // place name.
        if (!TextUtils.isEmpty(content)) {
            if (content.contains("c1")) {
                String replace = getWeatherField("c1", isENV);
                replace = applyCase(replace, isENV, caseType);
                content = content.replaceAll("c1", replace);

            }
            if (content.contains("c2")) {
                String replace = getWeatherField("c2", isENV);
                replace = applyCase(replace, isENV, caseType);
                content = content.replaceAll("c2", replace);
            }
            if (content.contains("c4")) {
                String replace = getWeatherField("c4", isENV);
                replace = applyCase(replace, isENV, caseType);
                content = content.replaceAll("c4", replace);
            }
            if (content.contains("c3")) {
                String replace = getWeatherField("c3", isENV);
                replace = applyCase(replace, isENV, caseType);
                content = content.replaceAll("c3", replace);
            }
        }

        // Any result containing "the earth" in any case collapses to exactly "The Earth", dropping
        // the rest of the text.
        if (!TextUtils.isEmpty(content) && content.toLowerCase().contains("the earth")) {
            return "The Earth";
        } else {
            return content;
        }
    }

    /**
     * Formats a zero altitude with the same resource as getAltitudeText, so formatTemplate can
     * treat a reading of exactly zero as missing.
     */
    private String defaultAltitudeText() {
        return String.format(BaseApplication.getApplication().getResources().getString(R.string.unit_altitude__meter), 0f);
    }

    /**
     * The zero-speed counterpart, compared against getSpeedText output.
     */
    private String defaultSpeedText() {
        return String.format(BaseApplication.getApplication().getResources().getString(R.string.unit_speed__kmh), 0);
    }

    public String getAltitudeText() {
        if (location == null) {
            return null;
        } else {
            final double altitudes = location.getAltitude();
            return String.format(BaseApplication.getApplication().getResources().getString(R.string.unit_altitude__meter), altitudes);
        }
    }

    public String getSpeedText() {
        if (location == null) {
            return null;
        } else {
            final double speed = location.getSpeed();
            // Location speed is in metres per second; multiplying by 3.6 gives km/h and the cast
            // truncates, e.g. 2.5 m/s gives 9.
            final int kmh = (int) (speed * 3.6d);
            return String.format(BaseApplication.getApplication().getResources().getString(R.string.unit_speed__kmh), kmh);
        }
    }

    public String getStepsText() {
        // A zero step count means nothing to show and yields null.
        if (steps == 0f) {
            return null;
        }
        return String.format(BaseApplication.getApplication().getResources().getString(R.string.unit_walk__steps), steps);
    }

    public String formatTemplate(int type,
                                 String template,
                                 String arg,
                                 String languageCode,
                                 int caseType) {
        // Empty or null templates come back as they are.
        if (TextUtils.isEmpty(template)) {
            return template;
        }
        String result = null;
        // Only the exact code "en_US" selects English; every other value, including null, uses the
        // Chinese variants.
        boolean isENV = "en_US".equals(languageCode);
        // type: 1 date, 2 location, 3 weather, 4 temperature, 5 steps, 6 altitude, 7 speed
        switch (type) {
            // Unlisted types leave result null, so the template is returned unchanged at the end.
            case 1:
                result = formatDate(arg, isENV);
                break;
            case 2:
                result = replacePlaceholders(arg,
                        isENV,
                        caseType);
                break;
            case 3:
                result = getWeatherText(isENV);
                break;
            case 4:
                result = getTemp();
                break;
            case 5:
                result = getStepsText();
                break;
            case 6:
                result = getAltitudeText();
                break;
            case 7:
                result = getSpeedText();
                break;
        }

        // Missing or zero altitude returns the bare value "50" instead of the filled template; the
        // speed and temperature checks below do the same with "0" and "26".
        if (type == 6
                && (TextUtils.isEmpty(result) || defaultAltitudeText().equals(result))) {
            return "50";
        }

        if (type == 7
                && (TextUtils.isEmpty(result) || defaultSpeedText().equals(result))) {
            return "0";
        }

        if (type == 4
                && TextUtils.isEmpty(result)) {
            return "26";
        }

        if (!TextUtils.isEmpty(result)
                && !TextUtils.isEmpty(template)
                && template.contains("{@}")) {
            // Braces are escaped because replaceAll takes a regex; every {@} is replaced, e.g.
            // "Now {@}" with "Sunny" gives "Now Sunny".
            return template.replaceAll("\\{@\\}", result);
        }
        return template;
    }

    /**
     * A null argument is ignored, so the current weather, cached or set earlier, is kept.
     */
    public void setWeather(Weather weather) {
        if (weather != null) {
            this.weather = weather;
        }
    }


    public Bitmap getWeatherIcon(int color) {
        if (weather == null) {
            weather = WeatherLoader.getCachedWeather(BaseApplication.getApplication());
        }
        String iconName = weather.getIcon();
        Bitmap dst = null;
        if (iconName != null && iconName.length() != 0) {
            Bitmap src = null;
            // Icons are looked up by name as PNG files under the weather_icon asset folder.
            String fullPath = "weather_icon/" + iconName + ".png";
            InputStream is = null;
            try {
                is = new AssetStreamSource(fullPath).openStream(BaseApplication.getApplication());
            } catch (IOException e) {
                e.printStackTrace();
            }
            src = BitmapUtils.decodeStream(is);

            if (BitmapUtils.isValid(src)) {
                // dst is filled with the color, then DST_IN keeps dst only where src is opaque,
                // scaling its alpha by src alpha, so the result is the icon's silhouette in that
                // color.
                dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
                dst.eraseColor(color);
                Canvas canvas = new Canvas(dst);
                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                canvas.drawBitmap(src, 0, 0, paint);
                paint.setXfermode(null);
                canvas.save();
                canvas.restore();
            }
        }
        // Null when the weather has no icon name or the asset cannot be decoded into a valid
        // bitmap.
        return dst;
    }
}
