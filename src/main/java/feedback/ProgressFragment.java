/*
 * A Fragment base class that gives subclasses guarded access to the host activity, one shared
 * progress dialog, and toasts. getActivitySafely returns null once the activity is missing,
 * finishing or destroyed, and the UI helpers do nothing in that case. Dialog show and dismiss
 * calls run at once on the main thread; from other threads they are posted through a handler on
 * the main looper, so the dialog is only touched on that thread. onDestroy closes a dialog that is
 * still showing.
 */
package feedback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import toast.ToastUtil;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonProgressDialog;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;

import utils.NetworkUtils;

public class ProgressFragment extends Fragment {

  /**
   * This handler is bound to the main looper, so whatever is posted through it runs on the UI
   * thread no matter which thread posts it.
   */
  private Handler handler = new Handler(Looper.getMainLooper());


  protected void runOnUi(Runnable runnable) {
    Activity activity = getActivitySafely();
    if (activity != null) {
      activity.runOnUiThread(runnable);
    }
  }

  public Handler getHandler() {
    return handler;
  }

  protected Activity getActivitySafely() {
    Activity activity = getActivity();
    if (activity == null || activity.isFinishing()) {
      return null;
    }
    if (activity.isDestroyed()) {
      return null;
    }
    return activity;
  }


  /** The host activity while it is usable for UI, else null (see getActivitySafely). */
  public Activity getSecureContextForUI() {
    return getActivitySafely();
  }

  /**
   * The host activity while it is usable (see getActivitySafely), else null.
   */
  public FragmentActivity getHostActivity() {
    Activity activity = getActivitySafely();
    return activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
  }

  protected boolean isActivityUnavailable() {
    return getActivitySafely() == null;
  }

  public boolean hasNavigationBar() {
    boolean hasNavigationBar = false;
    Resources rs = getResources();
    // Looks up the framework's boolean resource by name; an id of 0 means it was not found, and
    // the answer stays false.
    int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
    if (id > 0) {
      hasNavigationBar = rs.getBoolean(id);
    }
    return hasNavigationBar;
  }

  public void onShowHook() {
  }

  public void onHideHook() {
  }


  private boolean visible = true;

  public boolean getVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  private CommonProgressDialog mProgressDialog;

  public void showProgressSafely(final String msg) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
      showProgressDialog(msg);
    } else {
      getHandler().post(() -> showProgressInternal(msg));
    }
  }
  
  public void showResponse(final ResponseBean response) {
    // The message is always posted, even from the main thread, so it shows on a later pass of the
    // main loop.
    getHandler().post(() -> showResponseMessage(response));
  }
  

  private void showProgressInternal(String msg) {
    showProgressDialog(msg);
  }

  private void showResponseMessage(ResponseBean response) {
    // checkNetwork shows its own network error toast when offline, so the response message shows
    // only when a network is available, and only if it is not null or empty.
    if (checkNetwork()) {
      String msg = response.getMsg();
      if (!TextUtils.isEmpty(msg)) {
        showToast(msg);
      }
    }
  }

  protected void showToastOnUi(final String toast) {
    Activity activity = getActivitySafely();
    if (activity != null) {
      activity.runOnUiThread(() -> showToast(toast));
    }
  }

  private static void showToast(final String msg) {
    ToastUtil.showShortToast(msg);
  }


  /**
   * Use {@link #dismissProgressSafely()} instead.
   */
  @Deprecated
  public void hideProgress() {
    dismissProgressSafely();
  }

  public void showProcessing() {
    String msg = getResources().getString(R.string.processing);
    showProgressSafely(msg);
  }


  @Override
  public void onDestroy() {
    // A dialog that is still showing is dismissed before the superclass tears the fragment down.
    dismissProgressDialog();
    super.onDestroy();
  }

  public void showProgressDialog(String message) {
    try {
      if (getActivitySafely() == null) {
        return;
      }
      // The dialog is created once and reused. The back key can cancel it, but a touch outside
      // cannot.
      if (mProgressDialog == null) {
        mProgressDialog = new CommonProgressDialog(getContext());
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setDarkTheme(true);
      }

      // If the dialog is already showing, the new message is not applied, so the text shown does
      // not change.
      if (mProgressDialog != null && !mProgressDialog.isShowing()) {
        mProgressDialog.setMessage(message);
        mProgressDialog.setDialogStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
      }
    } catch (Exception e) {
      // Failures while creating or showing the dialog are printed and not rethrown.
      e.printStackTrace();
    }
  }

  private void dismissProgressDialog() {
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
  }


  public boolean checkNetwork() {
    if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
      ToastUtil.showResToast(R.string.feedback_error_network);
      return false;
    }
    return true;
  }


  public void dismissProgressSafely() {
    if (Looper.getMainLooper() == Looper.myLooper()) {
      dismissProgressDialog();
    } else {
      getHandler().post(this::dismissProgressDialog);
    }
  }
}
