package bind;

import com.renvozo.library.account.util.AccountSdkBindHelper;

/**
 * Tells a bind screen how its bind-phone SMS request ended: on success the code went to the
 * area code and phone it was built with, and the screen moves on to entering the code; on
 * failure the screen lets the user edit the phone or ask again.
 */
public class BindPresenter implements AccountSdkBindHelper.BindResultListener {

    /** A screen that asks for a bind-phone SMS code. Each step does nothing unless overridden. */
    public interface BindView {
        default void onAreaAndPhoneChanged(String areaCode, String phoneNumber) {
        }

        default void startSmsVerify(String areaCode, String phoneNumber) {
        }

        default void onSmsResult(String result, String errorMessage) {
        }

        default void requestPhoneFocus() {
        }

        default void resetVerifyState() {
        }
    }

    private final BindView view;
    private final String areaCode;
    private final String phoneNumber;

    public BindPresenter(BindView view, String areaCode, String phoneNumber) {
        this.view = view;
        this.areaCode = areaCode;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onSuccess() {
        view.onAreaAndPhoneChanged(areaCode, phoneNumber);
        view.onSmsResult("success", null);
        view.startSmsVerify(areaCode, phoneNumber);
    }

    @Override
    public void onFailure() {
        view.onSmsResult("failure", null);
        view.requestPhoneFocus();
        view.resetVerifyState();
    }
}
