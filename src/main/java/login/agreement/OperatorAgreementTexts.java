/*
 * Maps a mobile operator name to that operator's rule, agreement and service strings and its
 * agreement page address, for the CMCC, CTCC and CUCC entries of MobileOperator. Every lookup
 * compares getOperatorName with equals, so matching is exact and case-sensitive. Any other name,
 * including null, gives an empty string, and callers must handle that empty result.
 */
package login.agreement;

import android.content.Context;

import androidx.annotation.Nullable;

import com.renvozo.library.account.R;
import com.renvozo.library.account.bean.AccountSdkAgreementBean;
import com.renvozo.library.account.open.MobileOperator;

public class OperatorAgreementTexts {
    /**
     * Shared static holder that may be null; the getter returns it as is, so callers must check
     * for null.
     */
    @Nullable
    private static AccountSdkAgreementBean agreementBean = null;

    @Nullable
    public static AccountSdkAgreementBean getAgreementBean() {
        return agreementBean;
    }

    /**
     * Resolves the operator-specific privacy rule text from resources. Each operator has its own
     * resource, so adding an operator means adding a branch to every lookup in this class.
     */
    public static String getPrivacyRuleText(Context context, String operatorName) {
        if (MobileOperator.CMCC.getOperatorName().equals(operatorName)) {
            return context.getResources().getString(R.string.accountsdk_login_cmcc_rule);
        } else if (MobileOperator.CTCC.getOperatorName().equals(operatorName)) {
            return context.getResources().getString(R.string.accountsdk_login_ctcc_rule);
        } else if (MobileOperator.CUCC.getOperatorName().equals(operatorName)) {
            return context.getResources().getString(R.string.accountsdk_login_cucc_rule);
        }
        return "";
    }

    /**
     * Same lookup as getPrivacyRuleText, but it uses the alternative rule resource for each
     * operator.
     */
    public static String getRuleWithoutMeituText(Context context, String operatorName) {
        if (MobileOperator.CMCC.getOperatorName().equals(operatorName)) {
            return context.getResources().getString(R.string.accountsdk_login_cmcc_rule_without_meitu);
        } else if (MobileOperator.CTCC.getOperatorName().equals(operatorName)) {
            return context.getResources().getString(R.string.accountsdk_login_ctcc_rule_without_meitu);
        } else if (MobileOperator.CUCC.getOperatorName().equals(operatorName)) {
            return context.getResources().getString(R.string.accountsdk_login_cucc_rule_without_meitu);
        }
        return "";
    }

    /**
     * Returns a fixed address for each operator instead of a resource, so changing an address
     * needs a code change.
     */
    public static String getAgreementUrl(String operatorName) {
        if (MobileOperator.CMCC.getOperatorName().equals(operatorName)) {
            return "http://wap.cmpassport.com/resources/html/contract.html";
        } else if (MobileOperator.CTCC.getOperatorName().equals(operatorName)) {
            return "https://e.189.cn/sdk/agreement/detail.do?hidetop=true";
        } else if (MobileOperator.CUCC.getOperatorName().equals(operatorName)) {
            return "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
        }
        return "";
    }

    /**
     * Resolves the operator's agreement title from resources; an unknown operator gives an empty
     * string.
     */
    public static String getAgreementText(Context context, String operatorName) {
        if (MobileOperator.CMCC.getOperatorName().equals(operatorName)) {
            return context.getResources().getString(R.string.accountsdk_login_cmcc_agreement);
        } else if (MobileOperator.CTCC.getOperatorName().equals(operatorName)) {
            return context.getResources().getString(R.string.accountsdk_login_ctcc_agreement);
        } else if (MobileOperator.CUCC.getOperatorName().equals(operatorName)) {
            return context.getResources().getString(R.string.accountsdk_login_cucc_agreement);
        }
        return "";
    }

    /**
     * Resolves the operator's service text, following the same matching and fallback as the
     * lookups above.
     */
    public static String getServiceText(Context context, String operatorName) {
        if (MobileOperator.CMCC.getOperatorName().equals(operatorName)) {
            return context.getResources().getString(R.string.accountsdk_login_cmcc_service);
        } else if (MobileOperator.CTCC.getOperatorName().equals(operatorName)) {
            return context.getResources().getString(R.string.accountsdk_login_ctcc_service);
        } else if (MobileOperator.CUCC.getOperatorName().equals(operatorName)) {
            return context.getResources().getString(R.string.accountsdk_login_cucc_service);
        }
        return "";
    }
}
