/*
 * Stand-in for the sign-in platform's account manager. The device's registered account is the
 * Android account of type com.amazon.account; its name is the directed id. Without one the
 * device is not registered and getAccount returns null.
 */
package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class MAPAccountManager {
    public static final String ACCOUNT_TYPE = "com.amazon.account";

    private final Context mContext;

    public MAPAccountManager(final Context context) {
        mContext = context;
    }

    public String getAccount() {
        final Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0].name;
    }
}
