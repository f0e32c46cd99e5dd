/*
 * Shows a centered, fixed-width list dialog of feedback items and acts on the item the user taps.
 * FeedbackDialogBuilder gathers the context, cancel flag, items and SyncLoadParams, then build()
 * runs the private constructor, applies the flags, binds the list and stores the params. The
 * constructor styles the window, sets the layout and finds the RecyclerView, in that order. A tap
 * is logged with the stored params, may open a URL-decoded page, and always ends in dismiss(),
 * which only acts while the host activity is alive and the dialog is showing.
 */
package feedback2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.feature.feedback.model.FeedbackItemModel;
import com.renvozo.util.ActivityUtils;
import com.renvozo.business.ads.core.utils.RoundCornerUtils;
import com.renvozo.mtcpweb.LaunchWebParams;
import com.renvozo.mtcpweb.WebLauncher;

import java.net.URLDecoder;
import java.util.List;

import feedbacklist.FeedbackItemAdapter;
import ads.analytics.AdAnalytics;
import display.DensityUtils;

/**
 * 创意反馈对话框页面
 */
public class FeedbackDialog extends Dialog {

    /**
     * Created once by initList; while null, no list has been bound.
     */
    private FeedbackItemAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Set by build() after initList, so it is in place before any tap; every click log uses it,
     * and it stays null if the builder never received one.
     */
    private SyncLoadParams syncLoadParams;
    /**
     * The constructor's context, kept so dismiss() can check that its activity is still alive.
     */
    private Context context;

    private void initView(Context context) {
        this.context = context;
        // findViewById only works here because the constructor calls setContentView before
        // initView.
        recyclerView = findViewById(R.id.recycler_list);
    }

    private void onItemClicked(FeedbackItemModel itemModel) {
        if (itemModel != null) {
            // The click is logged before any action is handled, so it is recorded even when no
            // page opens or opening fails.
            AdAnalytics.logCloseClick(syncLoadParams, String.valueOf(itemModel.getEventId()), String.valueOf(itemModel.getEventType()));
            // Only action type 1 with a non-empty action opens a page; any other item is just
            // logged and dismissed.
            if (itemModel.getActionType() == 1 && !TextUtils.isEmpty(itemModel.getAction())) {
                String action = itemModel.getAction();
                try {
                    // The action is URL-decoded as UTF-8 first, so "%2F" becomes "/"; the page
                    // opens with its menu hidden.
                    LaunchWebParams params = new LaunchWebParams.Builder(URLDecoder.decode(action, "UTF-8"), "")
                            .setShowMenu(false).create();
                    WebLauncher.openOnlineWebActivity(getContext(), params);
                } catch (Exception e) {
                    // 链接解码或打开失败时忽略
                }
            }
        }
        // Runs for every tap, including a null model and a failed decode or launch.
        dismiss();
    }

    private FeedbackDialog(Context context) {
        super(context);
        // Window setup must come before setContentView, because requestFeature throws once content
        // has been added.
        initWindow();
        setContentView(R.layout.mtb_dialog_feedback_list);
        initView(context);
    }

    private void initList(final List<FeedbackItemModel> items) {
        // The null check makes repeat calls keep the first list and click listener.
        if (adapter == null) {
            adapter = new FeedbackItemAdapter(items);
            adapter.setItemClickListener(itemModel -> onItemClicked(itemModel));
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(adapter);
            // Gives the list 5dp rounded corners on a white fill; the two zero arguments are
            // passed as they are.
            RoundCornerUtils.setCornerBackground(recyclerView,
                    DensityUtils.dp2px(getContext(), 5),
                    getContext().getResources().getColor(R.color.mtb_white_color),
                    0,
                    0);
        }
    }

    private void initWindow() {
        Window dialogWindow = getWindow();
        // With no window there is nothing to size or style.
        if (dialogWindow == null) {
            return;
        }
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // 346dp is turned into pixels for the current density; the height is left as the window's
        // own.
        lp.width = DensityUtils.dp2px(getContext(), 346);
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets only the list's rounded white shape show.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void dismiss() {
        // Skips the dismiss when the activity is gone or the dialog is not showing, so taps and
        // outside calls cannot dismiss a window whose activity has ended.
        if (ActivityUtils.isActivityAlive(context) && isShowing()) {
            super.dismiss();
        }
    }

    public void setSyncLoadParams(SyncLoadParams syncLoadParams) {
        this.syncLoadParams = syncLoadParams;
    }

    public static class FeedbackDialogBuilder {

        private Context context;
        /**
         * Defaults to true, so a dialog built without setCancelable closes on back or outside
         * touch.
         */
        private boolean cancelable = true;
        private List<FeedbackItemModel> items;
        private SyncLoadParams syncLoadParams;

        public FeedbackDialogBuilder(Context context) {
            this.context = context;
        }

        public FeedbackDialog build() {
            FeedbackDialog dialog = new FeedbackDialog(context);
            // One flag drives both back-key cancel and cancel on touch outside.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            // The list is bound before the params are set; both happen before the dialog is
            // returned to be shown.
            dialog.initList(items);
            dialog.setSyncLoadParams(syncLoadParams);
            return dialog;
        }

        public FeedbackDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public FeedbackDialogBuilder setItems(List<FeedbackItemModel> items) {
            this.items = items;
            return this;
        }

        public FeedbackDialogBuilder setSyncLoadParams(SyncLoadParams syncLoadParams) {
            this.syncLoadParams = syncLoadParams;
            return this;
        }
    }
}
