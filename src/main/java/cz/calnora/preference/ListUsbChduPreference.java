/*
 * Lets the user pick the CHDU from the USB devices attached right now, stores its vid:pid string
 * under the preference key and asks the shared Chdu singleton to set that device up. Dialog items
 * carry a name line and an id line, and the click handler takes the id back from after the
 * newline. createSummary pairs the stored id with a connected or disconnected label. The listener
 * added in onAttachedToActivity keeps that summary current, and it empties xmlIdentity and xmlAuth
 * and recreates the activity when EkasaUtils reports a CHDU change.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.eet.babisjevul.EkasaUtils;
import cz.calnora.eet.babisjevul.R;

import java.util.HashMap;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.chdu.UsbHost;

public class ListUsbChduPreference extends Preference {
    private CharSequence summary;

    public ListUsbChduPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private CharSequence createSummary() {
        String oldValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");
        // Connected needs both a stored id and an initialized singleton; e.g. stored abcd:0001
        // with isInitialized false gives the id, a space and a tab, then the Disconnected string,
        // all in red.
        boolean connected = !oldValue.isEmpty() && Chdu.getInstance().isInitialized();
        String summary = oldValue.isEmpty() ? getContext().getString(R.string.Select_CHDU_device_connected_to_USB_) : oldValue + " \t" + (connected ? getContext().getString(R.string.Connected) : getContext().getString(R.string.Disconnected));

        // The prompt for an empty value is red as well, since connected is then false.
        int color = connected ? 0xff03a9f4 : 0xfff44336; // flat blue / red
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(PreferenceHelper.createFormattedText(this.getContext(), summary, color));
        return ssb;
    }

    void showUsbDeviceDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        if ("P2000".equals(Build.MODEL))
            alertDialogBuilder.getContext().setTheme(com.sumup.merchant.R.style.Theme_AppCompat_Light_Dialog_Alert);


        UsbManager manager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);

        // getSystemService returns null where the USB service is unavailable, so a message with an
        // OK button is shown instead of a list.
        if (manager == null)
        {
            alertDialogBuilder.setMessage(getContext().getString(R.string.Usb_support_not_found));
            alertDialogBuilder.setPositiveButton(R.string.OK, null);
        }
        else
        {
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

            if (deviceList.size() > 0)
            {
                // One item per attached device, in the map's iteration order, which is not sorted.
                final String[] items = new String[deviceList.size()];
                int k = 0;
                for (UsbDevice device : deviceList.values())
                {
                    // %04x pads to four lower-case hex digits, e.g. vendor 0x1a and product 0x2b
                    // give 001a:002b.
                    String vendorProductId =
                            String.format("%04x:%04x",device.getVendorId(),device.getProductId());
                    String productName = null;
                    // getProductName exists only from API 21 and can still return null; in either
                    // case the fallback label built from the id is used.
                    if (Build.VERSION.SDK_INT>=21)
                    {
                        productName = device.getProductName();
                    }
                    productName = productName!=null ? productName.trim() : "Za\u0159\u00edzen\u00ed "+vendorProductId;
                    items[k++] = productName+"\n"+vendorProductId;
                }
                String title = getContext().getString(R.string.Select_CHDU_device);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        String selVal = items[which];

                        // Everything after the first newline of the item, which is the vid:pid
                        // line.
                        String vid_pid = selVal.substring(selVal.indexOf("\n") + 1);

                        // Stored on every pick, changed or not; no identity or auth is cleared
                        // here, only through the listener.
                        persistString(vid_pid);

                        Chdu chdu = Chdu.getInstance();
                        chdu.setupUsbDevice(vid_pid);

                        summary = createSummary();
                        setSummary(summary);
                    }
                });
            }
            else
            {
                alertDialogBuilder.setMessage(getContext().getString(R.string.Not_found_any_Usb_device));
                alertDialogBuilder.setPositiveButton(R.string.OK, null);
            }
        }

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Hooks the USB listener onto the singleton, sets up a stored device if the singleton is not
     * initialized yet, and builds the first summary; errors are printed and swallowed.
     */
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        try {


            Chdu chdu = Chdu.getInstance();
            chdu.setListener(new UsbHost.UsbListener() {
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
                        ((Activity) getContext()).recreate();

                    }
                }
            });

            String chduIdentification = getPersistedString("");
            // Nothing is set up when no id has been stored yet.
            if(!chduIdentification.isEmpty()) {
                if (!chdu.isInitialized()) {
                    chdu.setupUsbDevice(chduIdentification);
                }
            }
            summary = createSummary();
        } catch (Exception e) {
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
        showUsbDeviceDialog();
    }
}
