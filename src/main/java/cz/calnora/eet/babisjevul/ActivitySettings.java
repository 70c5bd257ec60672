package cz.calnora.eet.babisjevul;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import cz.calnora.preference.AccountPreference;
import cz.calnora.preference.ImagePreference;
import cz.calnora.preference.PreferenceHelper;
import cz.calnora.preference.StoragePathPreference;

/**
 * Nastaveni aplikace (res/xml/preferences.xml). Preference si samy zadaji o opravneni s kodem 13;
 * vyber uctu, obrazku loga a slozky uloziste (od API 23) spousti tato aktivita.
 */
public class ActivitySettings extends PreferenceActivity {
    private static final int REQUEST_ACCOUNT = 1;
    private static final int REQUEST_IMAGE = 2;
    private static final int REQUEST_STORAGE_PATH = 3;
    private static final int REQUEST_PERMISSIONS = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference instanceof AccountPreference) {
            startActivityForResult(((AccountPreference) preference).createAccountIntent(), REQUEST_ACCOUNT);
            return true;
        }
        if (preference instanceof ImagePreference) {
            // obrazek se cte ze souboru, potrebujeme pristup k ulozisti
            if (PreferenceHelper.isStoragePermissionsGranted(this, REQUEST_PERMISSIONS)) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_IMAGE);
            }
            return true;
        }
        // do API 23 vybira slozku dialog preference, od API 23 system (o opravneni si rekla preference)
        if (preference instanceof StoragePathPreference && Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_STORAGE_PATH);
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_ACCOUNT:
                ((AccountPreference) findPreference("gmailAccount")).setValue(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                break;

            case REQUEST_IMAGE:
                ((ImagePreference) findPreference("receiptLogo")).createBitmapInTask(data.getData());
                break;

            case REQUEST_STORAGE_PATH:
                ((StoragePathPreference) findPreference("storagePath")).setValue(data.getData());
                break;

            case REQUEST_PERMISSIONS:
                // uzivatel povolil pristup ke Gmailu, akci spusti znovu
                Toast.makeText(this, R.string.pref_permission_granted, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // uzivatel dal povoleni pro praci s uloziste zarizeni, akci spusti znovu
        if (requestCode == REQUEST_PERMISSIONS && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.pref_permission_granted, Toast.LENGTH_LONG).show();
        }
    }
}
