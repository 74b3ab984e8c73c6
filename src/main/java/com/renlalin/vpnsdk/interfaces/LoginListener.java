package com.renlalin.vpnsdk.interfaces;

import com.renlalin.vpnsdk.AccountDetails;

/**
 * Callback interface for the result of an async login attempt.
 */
public interface LoginListener {

    /** Called when the login succeeded; carries the account details. */
    void onLoginSuccess(AccountDetails accountDetails);

    /**
     * Called when the login failed: accountRequestFailed is true when the account request failed or
     * did not answer "success", false when a token step failed or no product is active.
     */
    void onLoginFailed(boolean accountRequestFailed);
}
