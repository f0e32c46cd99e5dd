package com.renvozo.library.account.open;

/**
 * The phone operators that offer one-tap login; getOperatorName() is the name the account server
 * and the login history use as the platform.
 */
public enum MobileOperator {
    CMCC("cmcc"),
    CTCC("ctcc"),
    CUCC("cucc");

    private final String operatorName;

    MobileOperator(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorName() {
        return operatorName;
    }
}
