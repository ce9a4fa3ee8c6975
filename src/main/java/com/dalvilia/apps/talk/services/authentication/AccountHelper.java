/*
 * Looks up accounts of type "com.dalvilia.talk" through AccountManager. hasAccount tests whether
 * any exist, getAccount picks one, and getAccountPassword builds on getAccount to read that
 * account's stored password.
 */
package com.dalvilia.apps.talk.services.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class AccountHelper {

    public static boolean hasAccount(Context context) {
        // Only accounts of type "com.dalvilia.talk" count; an empty array means no account.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.dalvilia.talk");
        return accounts.length != 0;
    }

    public static Account getAccount(Context aContext) {
        AccountManager accountManager = AccountManager.get(aContext);
        Account[] accounts = accountManager.getAccountsByType("com.dalvilia.talk");
        // When several accounts exist, only the first in the returned array is used. An empty
        // array gives null.
        Account account = accounts.length > 0 ? accounts[0] : null;
        return account;
    }

    /**
     * Null when no account exists.
     */
    public static String getAccountPassword(Context aContext) {
        Account account = getAccount(aContext);
        AccountManager accountManager = AccountManager.get(aContext);
        String password = account != null ? accountManager.getPassword(account) : null;
        return password;
    }
}
