/*
 * Manages one USB device selected by a "vendor:product" hex id. init stores the id, closes any
 * open connection and asks permission for a matching attached device. The receiver registered in
 * the constructor beeps and requests permission on attach, and beeps and closes on detach. When
 * permission is granted it opens the device, claims interface 0 and picks its IN and OUT
 * endpoints. sendData, recvData and setSerialParams use that connection, so they depend on the
 * permission broadcast having been handled. stop closes the connection, frees the tone generator
 * and unregisters the receiver.
 */
package sk.meldelor.ekasa.chdu;

import android.app.PendingIntent;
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

import java.util.HashMap;
import java.util.Iterator;

public class UsbHost {

    /**
     * Used both for the permission PendingIntent and in the receiver's filter, so the permission
     * result comes back to usbReceiver.
     */
    public static final String ACTION_USB_PERMISSION = "cz.calnora.ekasa.chdu.USB_PERMISSION";

    public interface UsbListener {
        void onUsbEvent(String action);
    }

    private UsbEndpoint usbEndPointIn, usbEndPointOut;

    private UsbDeviceConnection usbConnection;

    private UsbInterface usbInterface;

    private UsbManager usbManager;

    private Context context;
    private UsbListener listener;

    private String deviceId;

    private ToneGenerator toneGen1;



    /**
     * Handles every registered action on the broadcast thread, then forwards the action string to
     * the listener.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (isConfiguredDevice(device)) {

                    beep();
                    checkPermission(device);
                }

            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (isConfiguredDevice(device)) {

                    beep();
                    closeDevice();
                }

            } else if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver instance itself, since this here refers to the anonymous
                // BroadcastReceiver.
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null){
                            //call method to set up device communication
                            int index = device.getInterfaceCount();
                            // Only devices with at least one interface are set up, because
                            // setupDevice takes interface 0.
                            if (index > 0) {

                                setupDevice(device);
                            }

                        }
                    }

                }
            }

            // The listener gets every handled action, including those for devices that do not
            // match the configured id.
            if (listener != null) {
                listener.onUsbEvent(action);
            }

        }
    };

    /**
     * Registers the receiver immediately, so stop must be called to unregister it.
     */
    public UsbHost(Context context, UsbListener listener) {
        this.context = context;
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(usbReceiver, filter);

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Creates the alarm-stream tone generator at volume 100 on first use and plays tone type 93
     * for 200 ms.
     */
    private void beep() {
        if (toneGen1 == null) {
            toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        }
        toneGen1.startTone(93,200);
    }

    /**
     * Formats the first device in the manager's map order as two four-digit lowercase hex ids. For
     * example, vendor 0x1234 and product 0xabcd give "1234:abcd". Returns null when no device is
     * attached.
     */
    public static String getFirstDeviceId(Context context) {

        UsbManager manager = (UsbManager)
                context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        String d = null;
        if(deviceIterator.hasNext()){
            UsbDevice device = deviceIterator.next();
            d = String.format("%04x:%04x", device.getVendorId(), device.getProductId());
        }

        return d;

    }

    /**
     * Returns false until init sets deviceId, since equals(null) is false.
     */
    private boolean isConfiguredDevice(UsbDevice device) {
        String currentDeviceId = String.format("%04x:%04x", device.getVendorId(), device.getProductId());
        return currentDeviceId.equals(deviceId);
    }

    /**
     * The result arrives later as an ACTION_USB_PERMISSION broadcast, not as a return value.
     */
    private void checkPermission(UsbDevice device) {
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(device, permissionIntent);

    }


    /**
     * Releases any earlier connection before searching. The new connection opens only when the
     * permission broadcast is handled.
     */
    public void init(String configuredDeviceId) {

        deviceId = configuredDeviceId;
        closeDevice();
        findAndConnectDevice();

    }

    /**
     * Releases the interface before closing, and nulls the connection so repeated calls do
     * nothing.
     */
    private void closeDevice() {
        if (usbConnection != null) {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
        }
    }


    /**
     * Requests permission for the first matching device only.
     */
    private void findAndConnectDevice() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();

            if (!isConfiguredDevice(device)) continue;

            checkPermission(device);


            break;
        }


    }

    /**
     * If several endpoints share a direction, the last one found wins. Claiming with force true
     * lets the kernel driver be detached from the interface.
     */
    private void setupDevice(UsbDevice device){

        usbInterface = device.getInterface(0);
        for(int i = 0; i<usbInterface.getEndpointCount(); i++) {
            int direction = usbInterface.getEndpoint(i).getDirection();
            if(direction == UsbConstants.USB_DIR_OUT)
                usbEndPointOut = usbInterface.getEndpoint(i);
            else
            if(direction == UsbConstants.USB_DIR_IN)
                usbEndPointIn = usbInterface.getEndpoint(i);
        }

        usbConnection = usbManager.openDevice(device);
        usbConnection.claimInterface(usbInterface, true);

    }

    public void stop() {
        closeDevice();
        if (toneGen1 != null) {
            toneGen1.release();
            toneGen1 = null;
        }
        // Unregistering a receiver that is not registered throws, so the exception is swallowed to
        // let stop run more than once.
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Returns the bulk transfer result, the byte count or a negative value on failure, with a 3000
     * ms timeout.
     */
    public int sendData(byte data[]) {
        return usbConnection.bulkTransfer(usbEndPointOut, data, data.length, 3000);
    }

    public int recvData(byte[] data) {
        return usbConnection.bulkTransfer(usbEndPointIn, data, data.length, 3000);
    }

    /**
     * Sends five fixed control transfers in this order, each with a 0x1388 (5000 ms) timeout.
     */
    public void setSerialParams() {

        usbConnection.controlTransfer(0x41, 0, 1, 0, null, 0, 0x1388);
        usbConnection.controlTransfer(0x41, 0x07, 0x0303, 0, null, 0, 0x1388);
        usbConnection.controlTransfer(0x41, 0x01, 0x180, 0, null, 0, 0x1388);
        usbConnection.controlTransfer(0x41, 0x1e, 0, 0, new byte[] { (byte) 0x00, (byte) 0xc2, 0x01, 0x00 }, 4, 0x1388);
        usbConnection.controlTransfer(0x40, 0x03, 0x800, 0, null, 0, 0x1388);

    }

}
