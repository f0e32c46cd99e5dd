/*
 * Fetches weather for a longitude and latitude on a background thread, keeps the parsed result in
 * a static shared by every loader, and saves it to a file in a Weather folder under the app
 * storage directory. It reports back on the main thread through the abstract onWeatherLoaded.
 * Reading works the other way: getCachedWeather loads the saved file once per process, accepting
 * only an allowlisted set of classes, and falls back to a fixed default. Callers subclass it and
 * then call requestWeather; the constructor's main-looper handler is what moves the callback back
 * to the UI thread.
 */
package app.weather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.async.BackgroundExecutor;
import logging.Logger2;
import storage.StorageUtil;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.library.uxkit.util.weather.Weather;
import com.renvozo.pug.core.PugLog;
import com.renvozo.secret.MtSecret;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class WeatherLoader {
    private Context context;
    private Handler handler;
    private Runnable callback;
    /**
     * Filled on the first getCachedWeather call and never replaced afterwards, even when a later
     * fetch writes a newer file.
     */
    private static Weather cachedWeather;
    /**
     * Written by fetchWeather on a background thread and read by every loader; null until a fetch
     * parses.
     */
    private static Weather currentWeather;

    WeatherLoader(Context context) {
        this.context = context;
        // Bound to the main looper, so the callback posted by fetchWeather runs on the UI thread
        // whatever thread did the fetch.
        handler = new Handler(Looper.getMainLooper());
        callback = this::notifyWeatherLoaded;
    }

    // Fallback used when no weather has been stored on disk yet
    @SuppressLint("SimpleDateFormat")
    private static Weather defaultWeather() {
        Weather defWeather = new Weather();
        defWeather.setContury("The Earth");
        defWeather.setContury_en("The Earth");
        defWeather.setProvince("The Earth");
        defWeather.setProvince_en("The Earth");
        defWeather.setCity("The Earth");
        defWeather.setCity_en("The Earth");
        defWeather.setArea("The Earth");
        defWeather.setArea_en("The Earth");
        defWeather.setWeather("晴");
        defWeather.setWeather_en("Sunny");
        defWeather.setTemp("26");
        defWeather.setIcon("00");
        // The date is today's, in yyyy-MM-dd form, so the default always looks current.
        @SuppressLint("SimpleDateFormat") String dateString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        defWeather.setDate(dateString);
        return defWeather;
    }


    public static Weather getCachedWeather(Context context) {
        if (cachedWeather == null) {
            // Returns null for a missing file or any read failure, which selects the default.
            Weather weather = (Weather) readWeatherFile(context);
            if (weather == null) {
                cachedWeather = defaultWeather();
            } else {
                cachedWeather = weather;
            }
        }
        return cachedWeather;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static Serializable readWeatherFile(Context context) {
        FileInputStream fis = null;
        Serializable serializable = null;
        ObjectInputStream ois = null;
        try {
            String weatherObjPath = getWeatherFilePath(context);
            File weatherFile = new File(weatherObjPath);
            if (weatherFile.exists()) {
                fis = new FileInputStream(weatherObjPath);
                // resolveClass is called for each class descriptor in the stream, so a disallowed
                // class stops the read before any instance of it is made.
                ois = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!isWeatherDataClass(desc.getName())) {
                            // Caught by the outer Throwable handler, so the method returns null.
                            throw new InvalidClassException(desc.getName(), "Unexpected class in weather file");
                        }
                        return super.resolveClass(desc);
                    }
                };
                serializable = (Serializable) ois.readObject();
            }
        } catch (Throwable tr) {
            PugLog.recordThrowable("WeatherAsyncTask", tr);
        } finally {
            try {
                // Each stream is closed in its own try, so a failure closing one still lets the
                // other close.
                if (ois != null) {
                    ois.close();
                }
            } catch (Throwable tr) {
                PugLog.recordThrowable("WeatherAsyncTask", tr);
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Throwable tr) {
                PugLog.recordThrowable("WeatherAsyncTask", tr);
            }
        }
        return serializable;
    }

    private static boolean isWeatherDataClass(String name) {
        String className = name;
        boolean isArray = false;
        // Strips every leading bracket from an array descriptor; for example "[[Ljava.util.Date;"
        // becomes "Ljava.util.Date;" and then "java.util.Date" below.
        while (className.startsWith("[")) {
            className = className.substring(1);
            isArray = true;
        }
        if (isArray) {
            // A single character left over is a primitive element type, such as "[I" becoming "I",
            // and is accepted.
            if (className.length() == 1) {
                return true;
            }
            if (className.startsWith("L") && className.endsWith(";")) {
                className = className.substring(1, className.length() - 1);
            }
        }
        String weatherName = Weather.class.getName();
        // Keeps the trailing dot, so any class in Weather's package or its subpackages passes, but
        // a package that merely shares the name prefix does not.
        String weatherPackage = weatherName.substring(0, weatherName.lastIndexOf('.') + 1);
        return className.startsWith(weatherPackage)
                || className.startsWith("java.lang.")
                || className.equals("java.util.ArrayList")
                || className.equals("java.util.LinkedList")
                || className.equals("java.util.HashMap")
                || className.equals("java.util.LinkedHashMap")
                || className.equals("java.util.Date");
    }

    private static String getWeatherFilePath(Context context) {
        return getWeatherDirectory(context) + File.separator + "weather.obj";
    }

    public static Weather getCurrentWeather() {
        return currentWeather;
    }

    private static String getWeatherDirectory(Context context) {
        // Also creates the folder as a side effect, so the later FileOutputStream has a parent to
        // write into.
        String directory = StorageUtil.getStorageDir(context) + File.separator + "/Weather";
        File dirFile = new File(directory);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        return directory;
    }

    private void fetchWeather(String longitude, String latitude) {
        Logger2.debug("mtlocation", "executeWork:" + longitude + " latitude " + latitude);
        HttpRequest2 request = new HttpRequest2();
        request.addHeader("Connection", "Keep-Alive");
        request.addHeader("Content-Type", "multipart/form-data;boundary=AxKhTmLbOuNdArY12aX");
        request.url("https://api.example/weather.php");

        // The coordinates go into a small JSON object, which is passed through MtSecret.DesEnCrypt
        // and sent as the "data" form field.
        String localFormat = "{\"longitude\":\"%s\",\"latitude\":\"%s\"}";
        String jsonLonLat = String.format(localFormat, longitude, latitude);
        String backString = null;
        request.addForm("data", MtSecret.DesEnCrypt(jsonLonLat, null));

        try {
            // Blocks the calling thread, which is the background executor's when reached through
            // requestWeather.
            String jsonStr = HttpClient.getInstance().execute(request).bodyString();
            backString = jsonStr;
            Logger2.debug("mtlocation", "executeWork jsonStr:" + jsonStr);
        } catch (Exception e) {
            Logger2.error(e);
        }

        if (!TextUtils.isEmpty(backString)) {
            Gson gson = GsonHolder.get();
            try {
                // A JsonSyntaxException leaves the earlier currentWeather in place and skips the
                // save.
                currentWeather = gson.fromJson(backString, Weather.class);
                String weatherPath = getWeatherFilePath(context);
                saveWeatherFile(weatherPath);
            } catch (JsonSyntaxException e) {
                Logger2.error(e);
            }
        }
        // Posted whether or not the fetch or parse succeeded, so subclasses are called back,
        // possibly with a stale or null result.
        handler.post(callback);
    }


    private void notifyWeatherLoaded() {
        Weather weather = getCurrentWeather();
        onWeatherLoaded(weather);
    }

    protected abstract void onWeatherLoaded(Weather result);

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static void saveWeatherFile(String weatherObjPath) {
        // Nothing is written while no fetch has parsed; otherwise the file is overwritten whole.
        if (currentWeather != null) {
            ObjectOutputStream outputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(weatherObjPath);
                outputStream = new ObjectOutputStream(fileOutputStream);
                outputStream.writeObject(currentWeather);
            } catch (Throwable tr) {
                PugLog.recordThrowable("WeatherAsyncTask", tr);
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Throwable tr) {
                    PugLog.recordThrowable("WeatherAsyncTask", tr);
                }
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (Throwable tr) {
                    PugLog.recordThrowable("WeatherAsyncTask", tr);
                }
            }
        }
    }

    public void requestWeather(String longitude, String latitude) {
        // Returns at once; the request, parse and save run on BackgroundExecutor.
        BackgroundExecutor.execute(() -> WeatherLoader.this.fetchWeather(longitude, latitude));
    }
}
