/*
 * Account authenticator that allows at most one account per type and serves auth tokens of the
 * single FULL_ACCESS type. Adding an account, or asking for a token that is not cached, returns an
 * intent for AuthenticatorActivity. The intent carries the response object plus the account name,
 * account type and token type as extras, so that activity can complete the request. The remaining
 * operations return fixed answers or null.
 */
package com.melmero.reflective;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * The only token type getAuthToken accepts; any other type gets a bad-arguments error.
     */
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "FULL_ACCESS";

    /**
     * Created during construction, so it posts to that thread's looper; the toast is shown there
     * rather than on the thread calling addAccount.
     */
    private final Handler handler = new Handler();

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * If an account of this type already exists, the call is refused with an error message and a
     * toast, and no intent is returned. Otherwise the new account's name comes from
     * Utils.getAccountName(), not from the caller.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {

        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accounts = accountManager.getAccountsByType(accountType);

        if (accounts.length != 0) {
            Bundle result = new Bundle();

            final String message = mContext.getString(R.string.error_account_added);

            result.putString(AccountManager.KEY_ERROR_MESSAGE, message);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                }
            });

            return result;
        }

        final Intent i = new Intent(mContext, AuthenticatorActivity.class);
        i.putExtra("ACCOUNT_NAME", Utils.getAccountName());
        i.putExtra("ACCOUNT_TYPE", accountType);
        i.putExtra("AUTH_TYPE", authTokenType);
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, i);
        return result;
    }

    /**
     * Checks the token type first, then returns a cached token if there is one, and otherwise asks
     * AuthenticatorActivity to sign in.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {

        if (!authTokenType.equals(AUTHTOKEN_TYPE_FULL_ACCESS)) {
            final Bundle result = new Bundle();
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid authTokenType");
            return result;
        }

        AccountManager accountManager = AccountManager.get(mContext);
        // peekAuthToken returns only what the AccountManager has cached; an empty or missing token
        // falls through to the sign-in intent.
        final String authToken = accountManager.peekAuthToken(account, authTokenType);

        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        final Intent i = new Intent(mContext, AuthenticatorActivity.class);

        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        i.putExtra("ACCOUNT_NAME", account.name);
        i.putExtra("ACCOUNT_TYPE", account.type);
        i.putExtra("AUTH_TYPE", authTokenType);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, i);
        return bundle;
    }

    /**
     * Gives a fixed label for FULL_ACCESS; any other type gets its own name with " (Label)"
     * appended.
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        if (AUTHTOKEN_TYPE_FULL_ACCESS.equals(authTokenType)) {
            return "Full access";
        }
        return authTokenType + " (Label)";
    }

    /**
     * Editing properties, confirming credentials and updating credentials are not supported and
     * return null.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    /**
     * Always reports that the account has none of the requested features.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) {
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * Account removal is always allowed.
     */
    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        Bundle result   = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }


}
