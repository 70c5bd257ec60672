/*
 * Lets the user pick one of the attached USB devices, normally a printer, and stores the whole
 * chosen item text as the preference value: the name line, a newline and the vid:pid line. The
 * summary then shows that stored string as it is. When the empty entry is enabled, an extra last
 * item stores an empty string instead.
 */
package cz.calnora.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.sumup.merchant.R;

import java.util.HashMap;

public class ListUsbDevicesPreference extends Preference
{
	private static final String MOBILECITYNS = "http://calnora.cz";
	private boolean isEmptyValueEnabled;

	public ListUsbDevicesPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

        // Read from an attribute in the MOBILECITYNS namespace, defaulting to true; it adds the
        // empty entry and picks the printer title.
        isEmptyValueEnabled = attrs.getAttributeBooleanValue(MOBILECITYNS, "isEmptyValueEnabled", true);
	}

    void showUsbPrinterDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        if ("P2000".equals(Build.MODEL))
            alertDialogBuilder.getContext().setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);


        UsbManager manager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);

        if (manager == null)
        {
            alertDialogBuilder.setMessage("Nebyla nalezena podpora USB.");
            alertDialogBuilder.setPositiveButton("OK", null);
        }
        else
        {
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            // Since size cannot be negative, this holds only when no device is attached and
            // nothing is stored; with a stored value and no devices the list still opens, so an
            // enabled empty entry can clear it.
            if ((deviceList.size() <= 0) && !(deviceList.size() == 0 && !getPersistedString("").isEmpty()))
            {
                alertDialogBuilder.setMessage("Nebylo nalezeno žádné připojené USB zařízení.");
                alertDialogBuilder.setPositiveButton("OK", null);
            }
            else
            {
                // One slot longer when the empty entry is enabled; e.g. two devices give three
                // items, the empty one at index 2.
                final String[] items = new String[deviceList.size() + (isEmptyValueEnabled ? 1 : 0)];
                int k = 0;
                for (UsbDevice device : deviceList.values())
                {
                    String vendorProductId =
                            String.format("%04x:%04x",device.getVendorId(),device.getProductId());
                    String productName = null;
                    if (Build.VERSION.SDK_INT>=21)
                    {
                        productName = device.getProductName();
                    }
                    productName = productName!=null ? productName.trim() : "Zařízení "+vendorProductId;
                    items[k++] = productName+"\n"+vendorProductId;
                }
                if (isEmptyValueEnabled)
                {
                    items[k] = "Žádná tiskárna\n(vypnutí tisku přes USB)";
                }
                alertDialogBuilder.setTitle(isEmptyValueEnabled ? "Vyberte tiskárnu" : "Vyberte zařízení");
                alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        String selVal = "";
                        // With the empty entry enabled, only the last index clears the value; e.g.
                        // of three items, 2 stores an empty string and 0 or 1 store the full
                        // two-line text.
                        if (!isEmptyValueEnabled || which<items.length-1)       // not the empty entry?
                        {
                            selVal = items[which];
                        }
                        setSummary(selVal);
                        persistString(selVal);
                    }
                });
            }
        }

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

		
	@Override
	protected void onBindView(View view)
	{
        // The summary always mirrors the stored string, so nothing stored shows an empty summary.
        setSummary(getPersistedString(""));
		super.onBindView(view);
	}

	@Override
	protected void onClick()
	{
		super.onClick();
        showUsbPrinterDialog();
	}

}
