/*
 * Shows a dialog that explains why major permissions are needed, with one row for each
 * PermissionUsageItem passed to addItem. The rows are inflated in onCreate, so items must be added
 * before the dialog is first shown. Showing and dismissing the dialog post a FlagEvent with true
 * and false on the default EventBus, which lets subscribers track whether it is on screen. Tapping
 * OK runs the optional listener and then dismisses the dialog.
 */
package com.renvozo.library.uxkit.context;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.renvozo.event.FlagEvent;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.SecureAlertDialog;

import org.greenrobot.eventbus.EventBus;

/**
 * 权限申请界面
 */
public class MajorPermissionsUsagesDialog extends SecureAlertDialog implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
    private View.OnClickListener clickListener;
    /**
     * ArraySet ignores an item that is already present. PermissionUsageItem does not override
     * equals, so only the same instance added twice is ignored. Rows follow the set's valueAt
     * index order.
     */
    private final ArraySet<PermissionUsageItem> usageItems = new ArraySet<PermissionUsageItem>();

    public MajorPermissionsUsagesDialog(Context context) {
        super(context, R.style.material_style_dialog);
    }

    private void inflateItems() {

        ViewGroup itemGroup = findViewById(R.id.ll_items);
        for (int i = 0; i < usageItems.size(); i++) {
            // Inflating with itemGroup as the root appends the new row to it. getChildAt(i)
            // therefore finds row i only while ll_items starts with no children.
            View.inflate(BaseApplication.getApplication(), R.layout.uxkit_widget__major_permissions_usages_item, itemGroup);
            View itemView = itemGroup.getChildAt(i);

            // Each field holds a resource id that is applied directly. A row whose item still has
            // a zero id will fail or show nothing, depending on the setter.
            PermissionUsageItem item = usageItems.valueAt(i);
            ImageView ivIcon = itemView.findViewById(R.id.iv_icon);
            ivIcon.setBackgroundResource(item.iconResId);

            TextView tvTitle = itemView.findViewById(R.id.tv_title);
            tvTitle.setText(item.titleResId);

            TextView tvContent = itemView.findViewById(R.id.tv_content);
            tvContent.setText(item.contentResId);
        }

        View okBtn = findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(this);
    }

    public void addItem(@Nullable PermissionUsageItem item) {
        // A null item is dropped silently.
        if (item != null) {
            usageItems.add(item);
        }
    }

    public void setOkClickListener(@Nullable View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The listener runs before dismiss, so it still sees the dialog showing, and the dismiss
        // FlagEvent is posted after it.
        if(v.getId() == R.id.btn_ok) {
            if(clickListener != null) {
                clickListener.onClick(v);
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uxkit_widget__major_permissions_usages_dialog);
        inflateItems();
        // Touching outside does not close the dialog; only OK or back does.
        setCanceledOnTouchOutside(false);
        setOnShowListener(this);
        setOnDismissListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        EventBus.getDefault().post(new FlagEvent(false));
    }

    @Override
    public void onShow(DialogInterface dialog) {
        EventBus.getDefault().post(new FlagEvent(true));
    }

    public static class PermissionUsageItem {
        public int iconResId;
        public int titleResId;
        public int contentResId;
    }
}
