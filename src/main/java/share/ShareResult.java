/*
 * Pairs a share result code with a user-facing message. fromErrorCode maps known codes to
 * localized strings from the library's resources. It leaves the message empty for a few codes and
 * falls back to the unknown-error text for the rest.
 */
package share;

import android.content.Context;

import com.renvozo.libmtsns.R;

public class ShareResult {
    private int code;
    private String message;

    /**
     * The Context is used only to resolve string resources; 0 is the success code and the known
     * failures are negative.
     */
    public static ShareResult fromErrorCode(Context context, int code) {
        String message = "";
        switch (code) {
            // these codes carry no message
            case -1030:
            case -1012:
            case -1010:
            case -1009:
                break;
            case -1011:
                message = context.getString(R.string.share_fail);
                break;
            case -1003:
                message = context.getString(R.string.login_first);
                break;
            case -1002:
                message = context.getString(R.string.login_again);
                break;
            case -1004:
                message = context.getString(R.string.share_error_params);
                break;
            case -1008:
                message = context.getString(R.string.share_cancel);
                break;
            case 0:
                message = context.getString(R.string.share_success);
                break;
            case -1005:
                message = context.getString(R.string.share_imageurl_can_not_empty);
                break;
            // Any code not listed above, including positive ones, gets the unknown-error message.
            default:
                message = context.getString(R.string.share_error_unknow);
                break;
        }
        return new ShareResult(code, message);
    }

    /**
     * Stores both values as given, so the message can be empty for the silent codes.
     */
    public ShareResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
