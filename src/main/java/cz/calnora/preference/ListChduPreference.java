/*
 * Presents a preference row for choosing the CHDU device type, stores the chosen code under the
 * preference key and drives the shared Chdu singleton to match. createSummary reads the stored
 * code back from the default shared preferences and colours a device label. Both the dialog click
 * handler and the USB listener registered in onAttachedToActivity rebuild that label after state
 * changes, and onBindView only applies the cached summary field. A changed choice, or a USB event
 * that EkasaUtils reports as a CHDU change, empties xmlIdentity and xmlAuth and recreates the host
 * activity, so the context must be an Activity.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.eet.babisjevul.ActivityMain;
import cz.calnora.eet.babisjevul.EkasaUtils;
import cz.calnora.eet.babisjevul.R;

import java.util.ArrayList;
import java.util.List;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.chdu.UsbHost;

public class ListChduPreference extends Preference {
    /**
     * Cached summary text; null until onAttachedToActivity or a dialog pick sets it.
     */
    private CharSequence summary;
    private static final int RED = 0xfff44336;
    private static final int BLUE = 0xff03a9f4;

    public ListChduPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps the stored code to a fixed label, or to the selection prompt in RED when nothing is
     * stored; colour starts BLUE and is only ever switched to RED.
     */
    private CharSequence createSummary() {
        String oldValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");

        int color = BLUE;
        String deviceName = null;
        if (oldValue.isEmpty()) {
            deviceName = getContext().getString(R.string.Select_CHDU_device_);
            color = RED;
        } else {
            switch (oldValue) {
                case "10c4:ea60":
                    deviceName = "Ebox USB";
                    break;
                case "Swissbit":
                    deviceName = "WORM Swissbit";
                    break;
                case "EboxSerial":
                    deviceName = "Ebox Serial";
                    break;
                case "Internal":
                    deviceName = "Internal Storage";
                    break;
            }
            // not connected device is shown in red
            if (!oldValue.equals("EboxSerial") && !Chdu.getInstance().isInitialized()) {
                color = RED;
            }
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(PreferenceHelper.createFormattedText(this.getContext(), deviceName, color));
        return ssb;
    }


    /**
     * The list position, not the label text, decides both the stored code and the Chdu type code
     * in the click handler, so the order of the three adds matters.
     */
    private void showDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        // On the single device model named here, the builder's context switches to an AppCompat
        // light alert theme before the dialog is built.
        if ("P2000".equals(Build.MODEL))
            alertDialogBuilder.getContext().setTheme(com.sumup.merchant.R.style.Theme_AppCompat_Light_Dialog_Alert);


        List<String> list = new ArrayList<>();
        list.add("Ebox USB");
        list.add("Ebox Serial");
        list.add("WORM Swissbit");


        final String[] items = list.toArray(new String[list.size()]);

        String title = getContext().getString(R.string.Select_CHDU_device);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Positions 0, 1 and 2 each map to one stored code, and each code must match a
                // case in createSummary for the summary to get a device name.
                String newValue = which == 0 ? "10c4:ea60"
                        : which == 1 ? "EboxSerial"
                        : which == 2 ? "Swissbit"
                        : which == 3 ? "Internal"
                        : null;

                // Compared with the code stored before this click, so picking the current device
                // again keeps identity and auth and does not recreate the activity.
                String chduType = getPersistedString("");

                if(!chduType.equals(newValue)) {
                    persistString(newValue);

                    // clean auth and identity
                    PreferenceManager.getDefaultSharedPreferences(ListChduPreference.this.getContext()).edit()
                            .putString("xmlIdentity", "")
                            .apply();
                    PreferenceManager.getDefaultSharedPreferences(ListChduPreference.this.getContext()).edit()
                            .putString("xmlAuth", "")
                            .apply();
                    // recreate the activity
                    ((Activity)ListChduPreference.this.getContext()).recreate();

                }

                // switch chdu type
                Chdu chdu = Chdu.getInstance();
                // stop runs on every pick, changed or not, before the selected device is started
                // again below.
                chdu.stop();
                switch (which){
                    case 0: // usb
                        // USB and serial share type code 0 and differ only in startup: USB starts
                        // the host and sets up the device by its vid:pid string, serial goes
                        // through ActivityMain.checkOrInitSerialChdu.
                        chdu.setChduType(0, ListChduPreference.this.getContext());
                        chdu.startUsb(ListChduPreference.this.getContext(), null);
                        // init ebox usb
                        chdu.setupUsbDevice(newValue);
                        break;
                    case 1: // serial
                        chdu.setChduType(0, ListChduPreference.this.getContext());
                        // init ebox serial
                        ActivityMain.checkOrInitSerialChdu(chdu);
                        break;
                    case 2: // swissbit
                        chdu.setChduType(1, ListChduPreference.this.getContext());
                        break;
                    case 3: // internal
                        chdu.setChduType(9, ListChduPreference.this.getContext());
                        break;
                    default:
                }

                summary = createSummary();
                setSummary(summary);
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Hooks the USB listener onto the singleton, sets up a stored USB device that is not yet
     * initialized, and builds the first summary.
     */
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        try {


            Chdu chdu = Chdu.getInstance();
            chdu.setListener(new UsbHost.UsbListener(){
                @Override
                public void onUsbEvent(String message) {
                    // While the activity is finishing, the listener removes itself and changes
                    // nothing.
                    if (((Activity) getContext()).isFinishing()) {
                        Chdu.getInstance().setListener(null);
                        return;
                    }
                    summary = createSummary();
                    setSummary(summary);

                    if(EkasaUtils.isChduChanged(getContext())){
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                .putString("xmlIdentity", "")
                                .apply();
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                .putString("xmlAuth", "")
                                .apply();
                        // recreate the activity
                        ((Activity)getContext()).recreate();

                    }
                }
            });

            String chduType = getPersistedString("");
            // Only the USB code is set up automatically on attach; other codes are left to the
            // dialog.
            if (chduType.equals("10c4:ea60") && !chdu.isInitialized()) {
                chdu.setupUsbDevice(chduType);
            }
            summary = createSummary();
        } catch (Exception e) {
            // Errors are printed and swallowed, which can leave summary null on first attach.
            System.out.println(e.getMessage());
        }
    }

    @Override
    protected void onBindView(View view) {
        // Applied before the superclass binds so the row shows the cached text.
        setSummary(summary);
        super.onBindView(view);

    }

    @Override
    protected void onClick() {
        super.onClick();
        showDialog();
    }
}
