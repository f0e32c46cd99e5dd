/*
 * Shows a non-cancellable dialog with a rounded background image that acts as a download button,
 * plus a close button, and reports taps to an optional listener. The dialog is built lazily on the
 * first show() from a weakly held context. That context is cast to Activity for setOwnerActivity.
 * Close, the back key and dismissDialog all dismiss the dialog, and dismissal errors are printed
 * rather than thrown.
 */
package com.mt.mtxx.mtxx.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.dialog.SecureDialog;
import com.renvozo.library.uxkit.widget.RoundedBitmapDrawable;

import java.lang.ref.WeakReference;

public class MeipaiInstallDialog {
	private Dialog dialog;
	private WeakReference<Context> contextRef;
	private MeipaiDialogListener listener;

	public interface MeipaiDialogListener {
		public void onDownloadClick();

		public void onCloseClick();
	}

	public MeipaiInstallDialog(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}

	private void initDialog() {
		if (dialog == null) {
			// If the context has already been collected, nothing is built and dialog stays null.
			final Context context = contextRef.get();
			if (context==null) {
				return;
			}
			dialog = new SecureDialog(context, R.style.OperateAdDialog);
		    dialog.setOwnerActivity((Activity) context);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			View view = LayoutInflater.from(context).inflate(R.layout.uxkit_dialog__common_dialog__single_button_with_bg_view_layout, null);
			ImageView ivDownload = (ImageView) view.findViewById(R.id.iv_meipai_download_bg);
			
			Bitmap bitmapBG = BitmapFactory.decodeResource(context.getResources(), R.drawable.save_and_share__meipai_install_dialog_bg);
			// Converts a 12dp corner radius to pixels for the current display density.
			int radiusInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, context.getResources().getDisplayMetrics());
			ivDownload.setBackgroundDrawable(new RoundedBitmapDrawable(bitmapBG, radiusInPixels, 0));
			ivDownload.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener!=null) {
						listener.onDownloadClick();
					}
				}
			});
			view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener!=null) {
						listener.onCloseClick();
					}
					try {
						dialog.dismiss();	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			dialog.setContentView(view);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back behaves like the close button: the listener gets onCloseClick and
					// returning true marks the key consumed. Other keys return false.
					if (keyCode==KeyEvent.KEYCODE_BACK) {
						if (listener!=null) {
							listener.onCloseClick();
						}
						try {
							MeipaiInstallDialog.this.dialog.dismiss();	
						} catch (Exception e) {
							e.printStackTrace();
						}

						return true;
					}
					return false;
				}
			});
		}
	}

	public void show() {
		// Builds the dialog on the first call only; later calls reuse the same instance.
		initDialog();
		dialog.show();
	}

	public void dismissDialog() {
		try {
			if (dialog!=null&&dialog.isShowing()) {
				dialog.dismiss();	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	/**
	 * Can be set before or after show, because the click handlers read the field at click time.
	 */
	public void setListener(final MeipaiDialogListener listener) {
		this.listener = listener;
	}

}
