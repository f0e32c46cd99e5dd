/*
 * Builds a centered permission dialog with an optional message and a vertical list of tappable
 * text rows, with no dimming behind it. Callers set up a Builder with setItems, setMessage and
 * setOnItemClickListener, then call create. create inflates the layout, adds one 40dp row per
 * item, and wires each row to dismiss the dialog before reporting the row's index. The dialog's
 * own dismiss catches and logs any exception thrown by the base dismissal.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvozo.app.meitucamera.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.SecureDialog;
import com.renvozo.pug.core.PugLog;

import display.DensityUtils;

public class CommonPermissionDialog extends SecureDialog{

    public CommonPermissionDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void dismiss() {
        // Exceptions from the base dismissal are recorded under this class's tag instead of
        // reaching the caller.
        try {
            super.dismiss();
        }catch (Exception e){
            PugLog.recordThrowable("CommonPermissionDialog",e);
        }
    }

    /**
     * create reads every field at the moment it runs, so all setters must be called before create;
     * later setter calls do not change an already built dialog.
     */
    public static class Builder {
        private String message;
        private String[] items;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = false;
        private Context context;
        private OnItemClickListener itemClickListener;
        private final int maxItems = 5; //显示滚动列表的最少item数量

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            this.itemClickListener = listener;
            return this;
        }

        public Builder setItems(String[] items) {
            this.items = items;
            return this;
        }

        public Builder setMessage(int message) {
            // getText returns a CharSequence, so this cast requires the resource to be plain text
            // without styling spans.
            this.message = (String) context.getText(message);
            return this;
        }

        public CommonPermissionDialog create() {

            int width = BaseApplication.getApplication().getResources().getDimensionPixelOffset(R.dimen.meitu_camera__common_camera_permission_dialog_width);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CommonPermissionDialog dialog = new CommonPermissionDialog(context, R.style.meitu_camera__updateDialog);
            View layout = inflater.inflate(R.layout.meitu_camera__dialog_permission_vertical_items, null);

            // With a null item array, neither the message nor any row is set, and the inflated
            // layout keeps its default content.
            if ( items != null ) {
                TextView tv_message = (TextView) layout.findViewById(R.id.tv_message);
                if (!TextUtils.isEmpty(message)) {
                    tv_message.setText(message);
                }
                // Below maxItems, the scroll view wraps its content at the dialog width; with 5 or
                // more items it keeps the height from the layout file, so the list scrolls inside
                // that height. For example, 3 items give a list exactly 3 rows (120dp) tall.
                if (items.length < maxItems) {
                    // 调整滚动列表的高度为自适应
                    ScrollView scrollView = (ScrollView) layout.findViewById(R.id.scrollview_item);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                    params.width = width;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    scrollView.setLayoutParams(params);
                }
                LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.llayout_item);
                for (int i = 0; i < items.length; i++) {
                    String item = items[i];
                    View view = inflater.inflate(R.layout.meitu_camera__dialog_permission_vertical_item, null);
                    // Each row fills the available width and is fixed at 40dp, converted to pixels
                    // with the application's display density.
                    LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            DensityUtils.dip2px(BaseApplication.getApplication(), 40));
                    view.setLayoutParams(lp);

                    TextView text = view.findViewById(R.id.tv_dialog_item);
                    text.setText(item);
                    if ( itemClickListener != null ) {
                        // Copying the loop counter into a final local lets each click handler
                        // report its own position; for example, the third row reports 2.
                        final int index = i;
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismissal is requested before the listener runs, so whatever the
                                // listener opens comes after this dialog starts closing. Rows
                                // built without a listener get no click handler at all.
                                dialog.dismiss();
                                itemClickListener.onItemClick(index);
                            }
                        });
                    }

                    linearLayout.addView(view);
                }

            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            int w = width;
            int h = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The content is sized to the dimension-resource width and wraps its height. The
            // window then gets zero dim amount and center gravity.
            dialog.setContentView(layout, new ViewGroup.LayoutParams(new ViewGroup.LayoutParams(w, h)));
            Window window = dialog.getWindow();
            window.setDimAmount(0f);
            window.setGravity(Gravity.CENTER);
            return dialog;
        }

        public interface OnItemClickListener {
            void onItemClick(int position);
        }
    }

}
