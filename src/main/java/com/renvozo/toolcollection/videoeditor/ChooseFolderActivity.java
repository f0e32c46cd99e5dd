/*
 * Lets the user browse folders on external storage and pick one as the app's save directory.
 * onCreate wires the views and derives the starting folder from the parent of the "curPath" extra,
 * then lists it once write-storage permission is granted. listFolder is the single place that
 * replaces folderNames, currentPath, the path label and the title, and refreshes the adapter;
 * descending, going up and creating a folder all end in it. Tapping a row descends into that
 * folder, while tapping a row's check icon stores currentPath plus the row name through AppConfig
 * and sets result 4096. The back key and back button walk up until rootPath, then let the activity
 * close.
 */
package com.renvozo.toolcollection.videoeditor;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util3.AppTools;
import app.util3.FileUtils;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.context.SimplePermissionResultAdapter;
import com.renvozo.library.uxkit.dialog.SecureAlertDialog;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.global.config.AppPaths;
import storage.StorageUtil;
import notch.ActivityCallbacks;
import logging.Logger2;
import toast.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public class ChooseFolderActivity extends PermissionCompatActivity implements ActivityCallbacks {

    /**
     * Set when a row is tapped; listFolder resets it to null, so it stays set only when entering
     * that folder fails.
     */
    protected String selectedName;

    /**
     * Child paths are built by appending names straight onto this, so it is expected to end with a
     * separator, as rootPath and the paths built in enterChildFolder do.
     */
    String currentPath;

    /**
     * Subfolder names of currentPath indexed by list position; null until the first successful
     * listing, when the adapter reports zero rows.
     */
    String[] folderNames;

    /**
     * navigateUp stops only when currentPath equals this string exactly, trailing "/" included.
     */
    String rootPath;

    String savePath;

    View backButton;

    View toolbarRightButton;

    Button newFolderButton;

    TextView titleView;

    TextView pathView;

    ListView folderList;

    TextView emptyView;

    /**
     * Built with this activity but attached to the list only after permission is granted, in
     * loadRootFolder.
     */
    private FolderAdapter folderAdapter = new FolderAdapter(this);

    FileUtils folderHelper;

    /**
     * Recorded in bindView when a bound row matches the configured save directory; listFolder does
     * not reset it.
     */
    int chosenIndex;

    ActionClickListener actionListener;

    // 方法:

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_app__activity_folder_chooser);

        actionListener = new ActionClickListener();
        folderList = (ListView) findViewById(R.id.listfolder);
        folderList.setOnItemClickListener(new FolderItemClickListener());
        // Non-selectable blank footer so the last rows can scroll clear of the bottom of the
        // screen.
        folderList.addFooterView(createFooterView(), null, false);

        emptyView = (TextView) findViewById(R.id.tvw_empty);

        newFolderButton = (Button) findViewById(R.id.btn_choosefolder_newfolder);
        newFolderButton.setOnClickListener(actionListener);
        toolbarRightButton = findViewById(R.id.btn_toolbar_right_navi);
        toolbarRightButton.setOnClickListener(actionListener);
        pathView = (TextView) findViewById(R.id.tv_choosefolder_path);

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(actionListener);
        titleView = (TextView) findViewById(R.id.tv_toolbar_title);

        // Must run before the permission check, because the grant callback lists currentPath.
        initPaths();

        checkPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new SimplePermissionResultAdapter() {
                    @Override
                    public void onAllGranted(@NonNull String[] permissions) {
                        if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            loadRootFolder();
                        }
                    }
                });

    }

    private View createFooterView() {
        View footerView = new View(this);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        // 75 dp converted by screen density, e.g. 150 px at density 2.0.
        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75.0f,
                getResources().getDisplayMetrics());
        footerView.setLayoutParams(lp);
        return footerView;
    }

    private void initPaths() {
        folderHelper = new FileUtils();
        rootPath = Environment.getExternalStorageDirectory().getPath() + "/";
        Logger2.debug("ChooseFolderActivity", "root=" + rootPath);
        Intent intent = getIntent();
        savePath = intent.getStringExtra("curPath");
        Logger2.debug("ChooseFolderActivity", "onCreate->mCurSavePath=" + savePath);
        // Starting in the parent means the current save folder shows up as a row, where its check
        // icon can be marked.
        currentPath = folderHelper.getParentDirectory(savePath);
    }

    private void loadRootFolder() {
        // Lists first so folderNames is filled before the adapter asks for a count.
        listFolder(currentPath);
        folderList.setAdapter(folderAdapter);
    }

    public void showNewFolderDialog(Context context, final String parentPath) {
        final View view = View.inflate(ChooseFolderActivity.this, R.layout.meitu_app__choose_folder_input_layout, null);
        final EditText inputView = (EditText) view.findViewById(R.id.et_input);
        SecureAlertDialog dialog = new SecureAlertDialog(context);
        dialog.setTitle(getString(R.string.meitu_app__set_input_folder_name));
        dialog.setView(view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

            String input = "";

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed, so "  photos " is checked and created as "photos".
                input = inputView.getText().toString().trim();
                try {
                    if (TextUtils.isEmpty(input)) {
                        ToastUtil.showShortToast(getString(R.string.meitu_app__set_input_folder_name));
                        // Each error branch passes true and the success branch false, so the
                        // dialog's showing state follows whether a folder was made.
                        AppTools.setDialogShowing(dialog, true);
                    } else if (!isValidFolderName(input)) {
                        ToastUtil.showShortToast(String
                                .format(getString(R.string.meitu_app__set_disallow_symbolic), ".|\\/:*?\"<>"));
                        AppTools.setDialogShowing(dialog, true);
                    } else {
                        // java.io.File collapses doubled separators, so "/sdcard/DCIM/" + "/" +
                        // "x" becomes "/sdcard/DCIM/x".
                        File saveFolder = new File(parentPath + "/" + input);
                        if (saveFolder.exists()) {
                            ToastUtil.showShortToast(getString(R.string.meitu_app__set_folder_exist));
                            AppTools.setDialogShowing(dialog, true);
                        } else {
                            // mkdir creates only the last level, so parentPath must already exist.
                            boolean isSuccess = saveFolder.mkdir();
                            if (isSuccess) {
                                // Relisting the parent makes the new folder appear as a row.
                                listFolder(parentPath);
                                AppTools.setDialogShowing(dialog, false);
                            } else {
                                ToastUtil.showShortToast(getString(R.string.meitu_app__cant_new_folder));
                                AppTools.setDialogShowing(dialog, true);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger2.error(e);
                }
                // Runs after every positive press, including the error branches.
                toggleSoftInput(null, false);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppTools.setDialogShowing(dialog, false);
                toggleSoftInput(null, false);
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                toggleSoftInput(null, false);
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The keyboard is requested only once the dialog is on screen.
                toggleSoftInput(inputView, true);
            }
        });

        dialog.show();
    }

    void listFolder(String path) {
        try {
            String[] names = folderHelper.listSubFolders(path);
            // A null result means the folder could not be read; returning here keeps the previous
            // listing and currentPath.
            if (names == null) {
                ToastUtil.showToastLong(R.string.meitu_app__dir_read_failed);
                return;
            }
            folderNames = names;
            if (folderNames.length == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            // currentPath changes only after a successful listing, so a failed read leaves
            // navigation where it was.
            this.currentPath = path;
            selectedName = null;
            pathView.setText(path);
            titleView.setText(folderHelper.getParentFolderName(currentPath));
            folderAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Logger2.error(e);
        }

    }

    /**
     * Returns true when it moved to the parent, false at rootPath or on an exception; both callers
     * close the screen on false.
     */
    public boolean navigateUp() {
        try {
            Logger2.debug("ChooseFolderActivity", "mCurPath=" + currentPath + " root=" + rootPath);
            // Example: with currentPath "/storage/emulated/0/" equal to rootPath, nothing is
            // listed and false is returned.
            if (!rootPath.equals(currentPath)) {
                String parentPath = folderHelper.getParentDirectory(currentPath);
                listFolder(parentPath);
                return true;
            }
        } catch (Exception e) {
            Logger2.error(e);
        }
        return false;
    }

    private void enterChildFolder(int position) {
        // E.g. "/storage/emulated/0/" + "DCIM" + "/" gives "/storage/emulated/0/DCIM/", keeping
        // the trailing separator for the next append.
        String childPath = currentPath + folderNames[position] + "/";
        File childFile = new File(childPath);
        if (!childFile.canRead()) {
            ToastUtil.showToastLong(R.string.meitu_app__cant_open_dir_choose_other);
            return;
        }
        listFolder(childPath);
    }

    private void toggleSoftInput(View view, boolean isKeyboardShow) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (isKeyboardShow) {
                // 1 is InputMethodManager.SHOW_IMPLICIT.
                imm.showSoftInput(view, 1);
            } else {
                // Hides through the decor view's token, so callers may pass a null view; 2 is
                // HIDE_NOT_ALWAYS.
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 2);
            }
        }
    }

    private boolean isValidFolderName(String fileName) {
        String unexceptFlags = ". | \\ / : * ? \" < >";
        // Splitting on single spaces gives ten tokens, each checked as a substring, so "my.photos"
        // is rejected because it contains ".".
        String[] ary = unexceptFlags.split(" ");
        for (String s : ary) {
            if (fileName.contains(s)) {
                return false;
            }
        }
        return true;
    }

    // 内部类：

    private class FolderItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                String folderName = folderNames[position];
                // Built without a trailing separator, unlike the path enterChildFolder builds.
                String fullPath = currentPath + folderName;
                File file = new File(fullPath);
                // Either read or write access lets the tap through, but enterChildFolder then also
                // requires read access.
                if (file.canWrite() || file.canRead()) {
                    selectedName = folderName;
                    enterChildFolder(position);
                } else {
                    ToastUtil.showToastLong(R.string.meitu_app__cant_save2_dir_choose_other);
                    return;
                }
            } catch (Exception e) {
                Logger2.error(e);
            }
        }
    }

    private class ActionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_choosefolder_newfolder:
                    // Three checks run in order: AppPaths writability, free storage, then the
                    // File's own write access; the first failure shows a toast and stops.
                    boolean flag = AppPaths.canWriteDirectory(currentPath);
                    if (!flag) {
                        ToastUtil.showShortToast(getString(R.string.meitu_app__cant_new_folder));
                        return;
                    }
                    boolean available = StorageUtil.isStorageAvailable();
                    if (!available) {
                        ToastUtil.showToastLong(R.string.storage_no_enough);
                        return;
                    }

                    File targetPath = new File(currentPath);
                    if (!targetPath.canWrite()) {
                        ToastUtil.showToastLong(R.string.meitu_app__cant_new_folder);
                        return;
                    } else {
                        showNewFolderDialog(ChooseFolderActivity.this, currentPath);
                    }
                    break;
                case R.id.btn_back:
                    // The back button walks up one level per press and closes the screen only at
                    // rootPath.
                    if (!navigateUp()) {
                        finish();
                    }
                    break;
                case R.id.btn_toolbar_right_navi:
                    // Closes without setting a result here; any result comes from an earlier
                    // check-icon tap.
                    finish();
                    break;
            }
        }

    }

    private class FolderAdapter extends BaseAdapter {

        /**
         * Holds the activity weakly; getView inflates rows with whatever it returns.
         */
        private WeakReference<Context> contextRef;

        FolderAdapter(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public int getCount() {
            if (folderNames != null) {
                return folderNames.length;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are resolved by position against folderNames, so item objects and ids are not
            // used.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderViewHolder holder = null;
            // A new row view gets a holder stored as its tag; a recycled view reuses that holder
            // for the new position.
            if (convertView == null) {
                convertView = View.inflate(contextRef.get(), R.layout.meitu_app__folder_list_item, null);
                holder = new FolderViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tvw_foldername);
                holder.checkView = (ImageView) convertView
                        .findViewById(R.id.imgvw_choosefolder_chosen);
                convertView.setTag(holder);
            } else {
                holder = (FolderViewHolder) convertView.getTag();
            }

            holder.setPosition(position);
            holder.bindView();
            return convertView;
        }

    }

    /**
     * One holder per row view; it also serves as the check icon's click listener, so a click acts
     * on the position last bound.
     */
    private class FolderViewHolder implements View.OnClickListener {

        private int position;

        private ImageView checkView;

        TextView nameView;

        public void setPosition(int position) {
            this.position = position;
        }

        void bindView() {
            try {
                nameView.setLines(1);
                nameView.setText(folderNames[position]);
                checkView.setOnClickListener(this);
                // No trailing separator here, so "/sdcard/" + "Camera" must equal the configured
                // directory "/sdcard/Camera" exactly for the chosen icon to show.
                String savePath = currentPath + folderNames[position];
                String saveDir = AppConfig.getInstance().getSaveDirectory(getApplicationContext());
                if (savePath.equals(saveDir)) {
                    checkView.setImageResource(R.drawable.meitu_app__imgvw_choosefolder_chosen);
                    chosenIndex = position;
                } else {
                    checkView.setImageResource(R.drawable.meitu_app__imgvw_choosefolder_unchosen);
                }
            } catch (Exception e) {
                Logger2.error(e);
            }
        }

        private void saveSelectedFolder() {
            String saveDir = AppConfig.getInstance().getSaveDirectory(ChooseFolderActivity.this);
            String savePath = currentPath + folderNames[position];
            // Nothing is saved when either path is empty.
            if (TextUtils.isEmpty(saveDir) || TextUtils.isEmpty(savePath)) {
                return;
            }
            // Skips the save when the row is already the chosen one: same parent folder as the
            // configured directory and the position recorded by bindView.
            if (isSameParent(saveDir, savePath) && chosenIndex == position) {
                return;
            }
            File file = new File(savePath);
            if (!file.canWrite()) {
                ToastUtil.showToastLong(R.string.meitu_app__cant_open_dir_choose_other);
                return;
            }
            if (!AppPaths.canWriteDirectory(savePath)) {
                ToastUtil.showShortToast(getString(R.string.meitu_app__cant_save2_dir_choose_other));
                return;
            }
            // Rebinding the rows is what moves the chosen icon and updates chosenIndex.
            folderAdapter.notifyDataSetChanged();
            AppConfig.getInstance().setSaveDirectory(ChooseFolderActivity.this, savePath);
            Intent intent = new Intent();
            // 4096 is returned with an empty intent; the screen stays open so the user can keep
            // browsing.
            setResult(4096, intent);
        }

        private boolean isSameParent(String filePathA, String filePathB) {
            try {
                File fileA = new File(filePathA);
                File fileB = new File(filePathB);
                // Compares parent File objects by path, e.g. "/sdcard/A" and "/sdcard/B" share
                // "/sdcard"; a path with no parent throws, and the catch returns false.
                if (fileA.getParentFile().equals(fileB.getParentFile())) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            try {
                // Any exception while saving is logged and the tap is ignored.
                saveSelectedFolder();
            } catch (Exception e) {
                Logger2.error(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed while there is a parent to move to; at rootPath the default
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && navigateUp()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }
}
