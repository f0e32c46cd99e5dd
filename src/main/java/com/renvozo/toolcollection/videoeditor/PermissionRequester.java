/*
 * Asks for a set of runtime permissions on behalf of an activity or a fragment and routes each
 * result to a per-permission callback. The builder collects permissions with their granted and
 * denied actions in parallel lists. build() turns these into arrays, and the constructor sends the
 * system request, so building is what shows the prompt. dispatchResult then walks the grant
 * results by index. A denial either runs the denied action directly or first shows an explanation
 * dialog whose OK button can open the app's settings page.
 */
package com.renvozo.toolcollection.videoeditor;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester {
    /**
     * Each builder constructor sets just one of activity and fragment; every branch below tests
     * activity for null and falls back to fragment.
     */
    private Activity activity;
    private Fragment fragment;

    private int requestCode;

    private boolean showSettingsOnDeny;

    private String[] permissions;

    private Runnable[] grantedActions;

    private Runnable[] deniedActions;

    private PermissionRequester(PermissionRequesterBuilder builder) {
        this.activity = builder.activity;
        this.fragment = builder.fragment;

        this.requestCode = builder.requestCode;

        this.showSettingsOnDeny = builder.showSettingsOnDeny;
        // The three arrays share indexes: permissions[i] pairs with grantedActions[i] and
        // deniedActions[i], which dispatchResult relies on.
        this.permissions = builder.permissions.toArray(new String[builder.permissions.size()]);
        this.grantedActions = builder.grantedActions.toArray(new Runnable[builder.grantedActions.size()]);
        this.deniedActions = builder.deniedActions.toArray(new Runnable[builder.deniedActions.size()]);

        // Requesting from the constructor means build() itself shows the system prompt; the caller
        // only has to keep the instance so it can call dispatchResult.
        requestPermissions();
    }


    public void dispatchResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for any other request code are ignored, so a single result callback can forward
        // everything here.
        if (requestCode != this.requestCode) {
            return;
        }

        int size = grantResults.length;

        // Index i of grantResults is matched to the action arrays, so results are taken in the
        // order the permissions were requested; an empty grantResults, as for an interrupted
        // request, runs no callback.
        for (int i = 0; i < size; i++) {
            // 回去对应索引的权限回调
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                final Runnable action = grantedActions[i];
                if (action != null) {
                    action.run();
                }
            } else {
                handlePermissionDenied(permissions[i], deniedActions[i]);
            }
        }
    }

    private void handlePermissionDenied(String permission, Runnable deniedAction) {
        // Right after a denial, a false rationale answer sends the user to the explanation dialog;
        // a true answer means a plain denial and goes straight to deniedAction.
        boolean enableTip = ((activity == null) ?
                !fragment.shouldShowRequestPermissionRationale(permission) :
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission));
        if (enableTip) {
            showPermissionDialog(permission, deniedAction);
        } else if (deniedAction != null) {
            deniedAction.run();
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("package:com.renvozo.toolcollection.videoeditor"));
        // On the fragment path the activity is looked up when the button is pressed, not when the
        // requester was built.
        Activity activity = (this.activity == null) ? fragment.getActivity() : this.activity;
        activity.startActivity(intent);
    }

    private void requestPermissions() {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {
            fragment.requestPermissions(permissions, requestCode);
        }
    }


    private void showPermissionDialog(String permission, final Runnable deniedAction) {
        Resources resources = App.getInstance().getResources();
        String[] permissionTitles = resources.getStringArray(R.array.permission_titles);
        String[] permissionMessages = resources.getStringArray(R.array.permission_messages);
        String title = "";
        String message = "";
        // The permission picks an index into two parallel string arrays: storage read or write 0,
        // camera 1, coarse or fine location 2, audio 3; any other permission leaves the title and
        // message empty.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) ||
                Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
            title = permissionTitles[0];
            message = permissionMessages[0];

        } else if (Manifest.permission.CAMERA.equals(permission)) {
            title = permissionTitles[1];
            message = permissionMessages[1];

        } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission) ||
                Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            title = permissionTitles[2];
            message = permissionMessages[2];

        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            title = permissionTitles[3];
            message = permissionMessages[3];
        }

        Activity activity = (this.activity == null) ? fragment.getActivity() : this.activity;
        new AlertDialog.Builder(activity)
                .setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        dlg.dismiss();
                        // With the builder's default of true, OK opens the app settings page and
                        // then still runs deniedAction.
                        if (showSettingsOnDeny) {
                            openAppSettings();
                        }

                        if (deniedAction != null) {
                            deniedAction.run();
                        }
                    }

                }).create().show();
    }


    public static class PermissionRequesterBuilder {
        private final String tag = getClass().getSimpleName();
        private final boolean debugEnabled = DebugFlags.enabled;

        private Activity activity;
        private Fragment fragment;

        private int requestCode;

        private boolean showSettingsOnDeny = true;

        private final List<String> permissions = new ArrayList<>(1);
        private final List<Runnable> grantedActions = new ArrayList<>(1);
        private final List<Runnable> deniedActions = new ArrayList<>(1);

        public PermissionRequesterBuilder(Activity activity) {
            this.activity = activity;
        }

        public PermissionRequesterBuilder(Fragment fragment) {
            this.fragment = fragment;
        }

        public PermissionRequester build() {
            // An empty permission list is rejected with NullPointerException before any system
            // request is made.
            if (permissions.isEmpty()) {
                throw new NullPointerException();
            }

            return new PermissionRequester(this);
        }


        public PermissionRequesterBuilder addPermission(String permission, Runnable grantedAction, Runnable deniedAction) {
            // A repeated permission is dropped together with its callbacks, so the first add for a
            // permission wins.
            if (!permissions.contains(permission)) {
                this.permissions.add(permission);
                this.grantedActions.add(grantedAction);
                this.deniedActions.add(deniedAction);
            }

            return this;
        }

        /**
         * requestCode is 0 if never set; it has to match the code later passed to dispatchResult,
         * or every result is ignored.
         */
        public PermissionRequesterBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }
}
