/*
 * Decides when a text or world edit that may show location info needs the coarse location
 * permission, and turns either permission outcome into a weather refresh. The refresh first reuses
 * an in-memory weather result; otherwise it posts a cached or default one, then asks
 * LocationProvider for a fix. A legal fix is handed to a WeatherLoader, whose result is posted as
 * a WeatherEvent through EventDispatcher. Two static flags, shared by all instances, keep a
 * refused permission from being requested again and show the enable-location dialog at most once
 * until reset.
 */
package app.weather;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import events.EventDispatcher;
import app.location.LocationProvider;
import logging.Logger2;
import utils.NetworkUtils;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.context.SimplePermissionResultAdapter;
import com.renvozo.library.uxkit.dialog.SecureAlertDialog;
import com.renvozo.library.uxkit.util.weather.Weather;
import com.renvozo.library.uxkit.util.weather.location.GeoBean;
import com.renvozo.meitupic.meltenor.core.entities.PatchedWorldEntity;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorld;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.TextPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.VisualPatch;

import java.util.ArrayList;

public class LocationHelper {
    /**
     * Set once any check asks for permission; afterwards checks return false early unless the
     * permission is held. reset() does not clear it.
     */
    private static boolean permissionDialogShown = false;
    /**
     * Guards the enable-location dialog so it shows at most once until reset() clears it.
     */
    private static boolean locationDialogShown = false;

    private static boolean isPermissionDenied(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Returns true as soon as one permission is denied; an empty array yields false.
     */
    public static boolean hasAnyPermissionDenied(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (isPermissionDenied(context, permission)) {
                return true;
            }
        }
        return false;
    }

    private void onLocationUpdated(GeoBean geoBean) {
        Logger2.debug("mtlocation", "location is update:" + geoBean);
        // Null or illegal fixes are dropped, so no weather request is made for them.
        if ((geoBean == null) || (!geoBean.isLegal())) {
            return;
        }
        Logger2.debug("mtlocation", "location is located:" + geoBean.getLatitude() + " " + geoBean.getLongitude());
        // The loader keeps the context it is given, so the application context is passed rather
        // than an activity.
        Context applicationContext = BaseApplication.getApplication().getApplicationContext();
        String longitude = String.valueOf(geoBean.getLongitude());
        String latitude = String.valueOf(geoBean.getLatitude());
        fetchWeatherForLocation(applicationContext, longitude, latitude);
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void openLocationSettings(Context context, DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // A context that is not an Activity throws ClassCastException here, which the catch
            // below only prints.
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, 1028);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchWeatherForLocation(Context context, String longitude, String latitude) {
        // Without a network no request is made and no WeatherEvent is posted.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        WeatherLoader weatherLoader = new WeatherLoader(context) {
            @Override
            protected void onWeatherLoaded(Weather result) {
                // A null result, such as after a failed first fetch, posts nothing.
                if (result != null) {
                    Logger2.debug("mtlocation", "requestWeather onPostExecute");
                    EventDispatcher.getInstance().post(new WeatherEvent(result));
                }
            }
        };
        weatherLoader.requestWeather(longitude, latitude);
    }

    private void loadWeatherAndPrompt(boolean checkLocationProvider, Context context) {
        // An in-memory result from an earlier fetch short-circuits everything: there is no
        // location request and no settings dialog.
        if (WeatherLoader.getCurrentWeather() != null) {
            EventDispatcher.getInstance().post(new WeatherEvent(WeatherLoader.getCurrentWeather()));
            return;
        }
        try {
            if (checkLocationProvider) {
                // Posts the disk copy, or the built-in default when none exists, so listeners get
                // a value before the live fetch finishes.
                EventDispatcher.getInstance().post(new WeatherEvent(WeatherLoader.getCachedWeather(context)));
            }
            LocationProvider locationProvider = LocationProvider.getInstance();
            // The callback runs onLocationUpdated, which starts the network fetch.
            locationProvider.requestLocation(this::onLocationUpdated);
            // Ask once to enable location services when neither GPS nor network provider is on
            if (!locationDialogShown) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // The flag is only set when the dialog is actually shown, so while a provider is
                // on, later calls check again.
                if (locationManager != null &&
                        !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationDialogShown = true;

                    SecureAlertDialog dialog = new SecureAlertDialog(context);

                    dialog.setTitle(context.getString(R.string.uxkit_util__prompt));
                    dialog.setMessage(context.getString(R.string.uxkit_util__positioning_detail));
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.uxkit_util__cancel), (dialog1, which) -> cancelDialog(dialog1, which));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.uxkit_util__setting), (dialog1, which) -> openLocationSettings(context, dialog1, which));
                    // Back presses cannot close it; only its buttons do.
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Allows the settings dialog again and resets the provider; permissionDialogShown is left as
     * is.
     */
    public static void reset() {
        locationDialogShown = false;
        LocationProvider.reset();
    }

    /**
     * Example: a first call with a world holding a text patch that may show location sets the
     * flag, requests permission and returns true. A later call without the permission returns
     * false at once, while with it granted the request runs again.
     */
    public boolean checkWorldLocation(PermissionCompatActivity context, PatchedWorldEntity patchedWorldEntity) {
        Logger2.debug("mtlocation", "checkQTH is sHaveShowPermissionDialog =" + permissionDialogShown);
        if (permissionDialogShown && (context == null || !hasLocationPermission(context)))
            return false;
        boolean popup = false;
        if (context != null) {
            PatchedWorld patchedWorld = patchedWorldEntity.getPatchedWorld();
            if (patchedWorld != null && hasLocationPatch(patchedWorld)) {
                permissionDialogShown = true;
                Logger2.debug("mtlocation", "checkQTH is haveLocationInfo");
                popup = true;
                requestLocationPermission(context);
            }
        }
        return popup;
    }

    public boolean checkTextLocation(PermissionCompatActivity context, TextEntity textEntity) {
        if (permissionDialogShown && (context == null || !hasLocationPermission(context)))
            return false;
        boolean flag = false;
        // A null context or null pieces returns false without touching the flag.
        if (context == null || textEntity.editableTextPieces == null) {
            return flag;
        }

        ArrayList<StickerEntity.InnerPiece> innerPieces = textEntity.editableTextPieces;
        for (StickerEntity.InnerPiece innerPiece : innerPieces) {
            // One QTH-typed piece is enough; the loop stops at the first.
            if (TextPatch.TextType.enumOf(innerPiece.contentType) == TextPatch.TextType.QTH) {
                flag = true;
                break;
            }
        }
        if (flag) {
            permissionDialogShown = true;
            requestLocationPermission(context);
        }
        return flag;
    }

    public void requestLocationPermission(PermissionCompatActivity activity) {
        // Both outcomes refresh with checkLocationProvider true, so a cached or default weather is
        // posted even when permission is refused.
        activity.checkPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new SimplePermissionResultAdapter() {
            @Override
            public boolean onPermissionDenied(@NonNull String[] lackedPermissions) {
                refreshLocation(activity, true);
                return false;
            }

            @Override
            public void onAllGranted(@NonNull String[] permissions) {
                refreshLocation(activity, true);
            }
        });
    }

    /**
     * Never null: getCachedWeather falls back to a default.
     */
    public Weather getWeather(Context context) {
        Weather weather = WeatherLoader.getCurrentWeather();
        if (weather == null) {
            weather = WeatherLoader.getCachedWeather(context);
        }
        return weather;
    }

    public boolean hasLocationPatch(PatchedWorld patchedWorld) {
        // Iterates under the patch list's own lock, so writers that synchronize on the same list
        // cannot change it mid-loop.
        synchronized (patchedWorld.getLayeredPatches()) {
            for (VisualPatch patch : patchedWorld.getLayeredPatches()) {
                if (patch instanceof TextPatch) {
                    if (((TextPatch) patch).isTextMayContainsLocationInfo()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasLocationPermission(PermissionCompatActivity activity) {
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };
        return !hasAnyPermissionDenied(activity, permissions);
    }

    public void refreshLocation(Context context, boolean checkLocationProvider) {
        loadWeatherAndPrompt(checkLocationProvider, context);
    }


}
