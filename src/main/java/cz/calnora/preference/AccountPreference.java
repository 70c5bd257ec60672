package cz.calnora.preference;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stores the chosen Google account name as a string and shows it as the summary. Dependent
 * preferences are disabled while no name is stored.
 */
public class AccountPreference extends Preference {

    public AccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Create intent to choose account
     */
    public Intent createAccountIntent() {
        // chceme už existující účet
        String account = getPersistedString("");
        // Account throws on an empty name, so with nothing persisted this stays null and the
        // chooser preselects no account.
        Account givenAccount = null;
        try {
            givenAccount = new Account(account, "com.google");
        }
        catch(Exception e) {}
        String[] types = new String[] { "com.google" };
        // True shows the chooser even when only one Google account exists.
        boolean alwaysPromptForAccount = true;
        Intent intent = AccountManager.newChooseAccountIntent(
            givenAccount,
            null,
            types,
            alwaysPromptForAccount,
            null,
            null,
            null,
            null);
        return intent;
    }

    /**
     * When account not set, disable depending EditTextPreference and display Choose account in summary
     * Otherwise set account from persisted string, and call notifyDependencyChange() so the EditTextPreference
     * is enabled.
     */
    @Override
    protected void onBindView(View view) {
        String value = getPersistedString("");
        if ((value == null) || (value.isEmpty())) {
            setSummary(PreferenceHelper.getRedText("Vyberte účet"));
            // True disables dependent preferences until an account is chosen; setValue later
            // re-enables them by passing false.
            this.notifyDependencyChange(true);
        }
        else {
            setSummary(value);
        }
        super.onBindView(view);
    }

    /**
     * Persists new account and calls notifyDependencyChange() so the EditTextPreference
     * is enabled.
     * @param value
     */
    public void setValue(String value) {
        persistString(value);
        setSummary(value);
        notifyDependencyChange(false);
    }
}
