package com.renvozo.library.account.bean;

import java.io.Serializable;

/**
 * Base of the account SDK's plain data classes.
 */
public class AccountSdkBaseBean implements Serializable {
}
