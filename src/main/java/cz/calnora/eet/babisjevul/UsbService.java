/*
 * Keeps a connection to one USB printer and writes print data to it through the Android USB host
 * API. A START command stores the printer's "vendor:product" id, closes any old connection and
 * requests permission for each attached device with that id. The broadcast receiver opens the
 * device once the user grants permission, asks again when the device is re-attached, and closes
 * the connection when it is detached. A PRINT command writes its byte array to the output
 * endpoint, so it only has effect after a grant has run setupDevice.
 */
package cz.calnora.eet.babisjevul;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Servisa řídící komunikaci s USB tiskárnou.
 * Pro komunikaci se používá USB Host API.
 */
public class UsbService extends Service {
    /**
     * Private broadcast action carried by the permission PendingIntent; usbReceiver listens for it
     * to learn the user's answer.
     */
    private static final String ACTION_USB_PERMISSION = "cz.calnora.eet.babisjevul.USB_PERMISSION";

    private UsbManager usbManager;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndPoint;
    /**
     * Non-null only between a granted permission and closeDevice; PRINT does nothing while it is
     * null.
     */
    private UsbDeviceConnection usbConnection;
    /**
     * Compared with the lowercase hex "vvvv:pppp" string built in isConfiguredDevice; it is null
     * until a START intent arrives, so no device matches before that.
     */
    private String printerId;
    /**
     * Created lazily by beep and released in onDestroy.
     */
    private ToneGenerator toneGen;

    public UsbService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Posts state code 2 through Notificator; the detach handler posts the same code again and
        // onDestroy posts 0.
        Notificator.getInstance().notify(this, 2);

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // Registered here and unregistered in onDestroy, so attach, detach and permission
        // broadcasts are handled for the whole life of the service.
        registerReceiver(usbReceiver, filter);

        usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
        // printerId is still null on a fresh create, so this scan requests nothing until a START
        // supplies the id.
        if (usbManager != null) {
            findAndConnectDevice();
        }
    }

    @Override
    public void onDestroy() {
        closeDevice();
        unregisterReceiver(usbReceiver);
        if (toneGen != null) {
            toneGen.release();
            toneGen = null;
        }

        Notificator.getInstance().notify(this, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service restarted under START_STICKY may receive a null intent, which is ignored.
        if (intent != null) {
            // zahájit komunikaci s daným USB zařízením
            if ("START".equals(intent.getAction())) {
                printerId = intent.getStringExtra("ADDRESS");
                // The old connection is closed before the new id is searched, so switching
                // printers does not leave the previous device open.
                closeDevice();
                findAndConnectDevice();

            // zaslat data na USB tiskárnu
            } else if ("PRINT".equals(intent.getAction())) {

                if (usbConnection != null) {
                    byte[] data = intent.getByteArrayExtra("DATA");

                    // The interface is claimed with force set to true before every print and is
                    // released only in closeDevice.
                    usbConnection.claimInterface(usbInterface, true);

                    // odeslat data na tiskárnu
                    int transferLen = usbConnection.bulkTransfer(usbEndPoint, data, data.length, 15000);

                    // u delších zpráv může dojít k rozdělení a je třeba odeslat zbývající data
                    if (transferLen >= 0 && transferLen < data.length) {
                        // Later chunks are capped at the length of the first transfer. Example:
                        // 100 bytes with a first transfer of 40 send 40 more from offset 40, then
                        // the last 20 from offset 80, and stop when offset reaches 100 and toCopy
                        // becomes 0.
                        int offset = transferLen;
                        int toCopy = data.length - offset;
                        if (toCopy > transferLen) {
                            toCopy = transferLen;
                        }

                        byte[] transferData = new byte[toCopy];
                        do {
                            System.arraycopy(data, offset, transferData, 0, toCopy);
                            // Each transfer's returned length becomes the next chunk size, which
                            // only shrinks when fewer bytes remain than were just sent.
                            toCopy = usbConnection.bulkTransfer(usbEndPoint, transferData, toCopy, 15000);
                            offset += toCopy;
                            if (data.length - offset <= toCopy) {
                                toCopy = data.length - offset;
                            }
                        } while (toCopy > 0);
                    }
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the last intent.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // může se následně použít metoda onRebind, pokud klient opět použije servisní volání
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients control the service only through startService intents.
        return null;
    }


    BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(isConfiguredDevice(device)){
                    beep();
                    // uživatel bude dotázán, zda má být zařízení používáno
                    checkPermission(device);
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(isConfiguredDevice(device)){
                    beep();
                    closeDevice();
                    Notificator.getInstance().notify(context, 2);
                }
            }
            else if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // Only a device with at least one interface is opened, because setupDevice
                        // always takes interface 0.
                        if(device != null && device.getInterfaceCount() > 0){
                            setupDevice(device);
                            Notificator.getInstance().notify(context, 4);
                        }
                    }
                }
            }
        }
    };


    /**
     * Inicializace USB zařízení - nastavení výstupního komunikačního kanálu.
     */
    private void setupDevice(UsbDevice device){
        // Only the first interface is used; if it has several OUT endpoints, the loop keeps the
        // last one.
        usbInterface = device.getInterface(0);

        // výstupní endpoint pro tiskárnu
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                usbEndPoint = usbInterface.getEndpoint(i);
            }
        }

        // The connection is opened after the endpoint is chosen; claiming the interface is left to
        // each PRINT.
        usbConnection = usbManager.openDevice(device);
    }

    /**
     * Ukončení komunikace s USB zařízením.
     */
    private void closeDevice(){
        if(usbConnection != null){
            // The interface is released before the connection is closed; the interface and
            // endpoint fields keep their old values until the next setupDevice replaces them.
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
        }
    }

    /**
     * Zkontrolovat, zda je nastavená tiskárna připojena, a případně požádat o povolení.
     */
    private void findAndConnectDevice(){
        // Every attached device whose id matches gets its own permission request.
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        for(Map.Entry<String, UsbDevice> item : usbDevices.entrySet()) {
            UsbDevice currDevice = item.getValue();
            if(isConfiguredDevice(currDevice)){
                checkPermission(currDevice);
            }
        }
    }

    /**
     * Zkontrolovat, zda dané USB zařízení je zařízení, ke kterému se má připojovat.
     */
    private boolean isConfiguredDevice(UsbDevice device){
        // Example: vendor 0x0ABC and product 0x0012 give "0abc:0012"; %04x pads to four lowercase
        // hex digits, so the configured id must use the same form.
        String deviceIdentifier = String.format("%04x:%04x", device.getVendorId(), device.getProductId());
        return deviceIdentifier.equals(printerId);
    }

    /**
     * Dotazat se uživatele pro výslovný souhlas s používáním daného USB zařízení.
     */
    private void checkPermission(UsbDevice device) {
        // A fixed request code and action make every request share one PendingIntent; the answer
        // returns as an ACTION_USB_PERMISSION broadcast to usbReceiver.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(device, permissionIntent);
    }

    /**
     * Vydat zvukový signál.
     */
    private void beep(){
        if (toneGen == null) {
            // Alarm stream at volume 100, the top of ToneGenerator's range.
            toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        }
        // The 200 ms tone plays without blocking, and the same generator is reused for later
        // beeps.
        toneGen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
    }
}
