/*
 * Lets the user choose a bonded Bluetooth device as the printer from a dialog and persists the
 * choice as the device name and address on two lines, or as an empty string for no printer. The
 * persisted value is shown as the summary on every bind, and a click rebuilds the device list each
 * time.
 */
package cz.calnora.preference;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.sumup.merchant.R;

import java.util.Set;

/**
 * Show paired bluetooth devices to choose a printer.
 */
public class ListBtDevicesPreference extends Preference {

    public ListBtDevicesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds one of four dialogs: no Bluetooth support, a selectable list of bonded devices, or a
     * message that none were found, which differs depending on whether the adapter is enabled.
     */
    void showBluetoothDevices() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        if ("P2000".equals(Build.MODEL)) {
            builder.getContext().setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);
        }

        //  bluetooth devices
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter() returns null on hardware without Bluetooth.
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            builder.setMessage("Nebyla nalezena podpora bluetooth.");
            builder.setPositiveButton("OK", null);
        } else {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                // One slot more than the device count, reserved for the final "no printer" entry
                // that follows the loop.
                final String[] items = new String[pairedDevices.size() + 1];
                int i = 0;
                for (BluetoothDevice device : pairedDevices) {
                    items[i] = device.getName() + "\n" + device.getAddress();
                    i++;
                }
                items[i] = "Žádná tiskárna\n(vypnutí tisku přes bluetooth)";
                builder.setTitle("Vyberte tiskárnu");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strSelectedBluetooth;
                        // Every index below the last one is a device entry; the last entry
                        // persists an empty string, which switches Bluetooth printing off.
                        if (which < items.length - 1) {
                            strSelectedBluetooth = items[which];
                        } else {
                            strSelectedBluetooth = "";
                        }

                        setSummary(strSelectedBluetooth);

                        // The whole list entry, name and address separated by a newline, is stored
                        // so the summary can show it unchanged on the next bind.
                        persistString(strSelectedBluetooth);
                    }
                });
            } else {
                if (mBluetoothAdapter.isEnabled()) {
                    builder.setMessage("Nebylo nalezeno žádné bluetooth zařízení.");
                    builder.setPositiveButton("OK", null);
                } else {
                    builder.setMessage("Bluetooth je vypnuté, připojená zařízení proto nelze zobrazit.");
                    builder.setPositiveButton("OK", null);
                }
            }
        }

        AlertDialog  alert = builder.create();
        alert.show();
    }

    @Override
    protected void onBindView(View view) {
        // Defaults to empty when nothing has been persisted yet, so the summary is then blank.
        String strDefSummary = getPersistedString("");
        setSummary(strDefSummary);
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        super.onClick();
        showBluetoothDevices();
    }
}
