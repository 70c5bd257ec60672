/*
 * Runs a foreground service that connects to one USB device chosen by its "vendor:product" id and
 * passes its data to hooks that subclasses override. START stores the id, posts the foreground
 * notification and requests permission for matching devices. On a grant the receiver opens the
 * device, calls setSerialParams and starts ReadThread, which loops recvData, filtered by
 * filterData, into onRead. SEND commands and subclasses write through sendData. A partial wake
 * lock held from onCreate to onDestroy keeps the CPU running for the loop.
 */
package cz.calnora.eet.babisjevul;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Servisa řídící komunikaci s USB zařízeními.
 * Pro komunikaci se používá USB Host API.
 */
public class UsbServiceTemplate extends Service {
    private static final String TAG = "UsbServiceTemplate";
	/**
	 * This differs from the printer service's action string, so each service's receiver handles
	 * only replies to its own permission requests.
	 */
	private static final String ACTION_USB_PERMISSION = "cz.calnora.eet.babisjevul.USB_PERMISSION.commtax2";
    /**
     * Shared by startForeground and updateNotification, so each update replaces the foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 1001;

    private UsbManager usbManager;
    private UsbInterface usbInterface;
    /**
     * Protected so subclasses can read its packet size while filtering.
     */
    protected UsbEndpoint usbEndPointIn;
    private UsbEndpoint usbEndPointOut;
    private UsbDeviceConnection usbConnection;
    /**
     * Null until START, so isConfiguredDevice matches nothing before then.
     */
    private String deviceId;
    /**
     * Built in startForegroundService; updateNotification needs it.
     */
    private NotificationCompat.Builder notificationBuilder;
    private PowerManager.WakeLock wakeLock;
    private ReadThread readThread;
    private ToneGenerator toneGen;

    public UsbServiceTemplate() {
    }

    private class ReadThread extends Thread {
        /**
         * Volatile so the flag that closeDevice sets from another thread is seen by the loop.
         */
        private volatile boolean isStopping = false;

    	@Override
		public void run() {
    		while (!Thread.currentThread().isInterrupted() && !isStopping) {
                // A fresh 2048-byte buffer on each pass, so the array handed to onRead is not
                // overwritten by the next read.
                byte[] data = new byte[2048];
                int len = recvData(data);
                // onRead also gets zero or negative lengths after a timeout or error, so overrides
                // must ignore them.
                onRead(data, len);
            }
		}
    }
    
    @Override
    public void onCreate() {
        super.onCreate();


        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ekasaUsbService:LOCK");
        // Acquired without a timeout and released only in onDestroy.
        wakeLock.acquire();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        registerReceiver(usbReceiver, filter);

        usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            // deviceId is still null here, so this scan requests nothing; connecting starts with
            // START.
            findAndConnectDevice();
        }
    }

    @Override
    public void onDestroy() {
        closeDevice();
        unregisterReceiver(usbReceiver);

        wakeLock.release();
        if (toneGen != null) {
            toneGen.release();
            toneGen = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service restarted under START_STICKY may receive a null intent, which is ignored.
        if (intent != null) {
            // zahájit komunikaci s daným USB zařízením
            if ("START".equals(intent.getAction())) {
                deviceId = intent.getStringExtra("ADDRESS");
                // Closing first flags any running read thread to stop before a new device is
                // searched.
                closeDevice();
                // Must run before findAndConnectDevice, because the receiver's notification
                // updates use the builder created here.
                startForegroundService();
                findAndConnectDevice();

            // zaslat data na USB zařízení
            } else if ("SEND".equals(intent.getAction())) {

                if (usbConnection != null) {
                    sendData(intent.getByteArrayExtra("DATA"));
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
                    // The waiting text stays until the permission reply arrives.
                    updateNotification("Taxameter čeká na potvrzení připojení...", R.mipmap.ic_warning_red);
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(isConfiguredDevice(device)){
                    beep();
                    closeDevice();
                    updateNotification("Taxameter je odpojený.", R.mipmap.ic_warning_red);
                }
            }
            else if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // Only a device with at least one interface is opened, because setupDevice
                        // takes interface 0.
                        if(device != null && device.getInterfaceCount() > 0){
                            setupDevice(device);
                            updateNotification("Taxameter je připojený.", R.mipmap.ic_local_taxi_green);
                            // The connection is opened and claimed by setupDevice before
                            // setSerialParams runs and before the thread starts reading.
                            setSerialParams(usbConnection);
                            // A new thread is made for each grant; closeDevice only flags the
                            // previous one and does not wait for it to end.
                            readThread = new ReadThread();
                            readThread.start();
                        }
                    }
                    else {
                    	// uzivatel nepovolil pouzivani USB zarizeni
                        updateNotification("USB není uživatelem  povolené.", R.mipmap.ic_warning_red);
                    }
                }
            }
        }
    };


    /**
     * Inicializace USB zařízení - nastavení vstupního/výstupního komunikačního kanálu.
     */
    private void setupDevice(UsbDevice device){
        // Only interface 0 is used; if it has several endpoints in one direction, the last one
        // found is kept.
        usbInterface = device.getInterface(0);

        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
        	int direction = usbInterface.getEndpoint(i).getDirection();
			if (direction == UsbConstants.USB_DIR_OUT) {
                usbEndPointOut = usbInterface.getEndpoint(i);
            } else if (direction == UsbConstants.USB_DIR_IN) {
                usbEndPointIn = usbInterface.getEndpoint(i);
            }
        }

        usbConnection = usbManager.openDevice(device);
        // Claimed once here with force set to true and held until closeDevice.
        usbConnection.claimInterface(usbInterface, true);
    }

    /**
     * Ukončení komunikace s USB zařízením.
     */
    private void closeDevice(){
    	if (readThread != null) {
    		// The thread sees the flag only after its current recvData and onRead calls return.
    		readThread.isStopping = true;
    		readThread = null;
    	}
    	
        if(usbConnection != null){
            // The interface is released before the connection is closed.
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
        }
    }

    /**
     * Zkontrolovat, zda je nastavené zařízení připojeno, a případně požádat o povolení.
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
        // Example: vendor 0x0ABC and product 0x0012 give "0abc:0012"; the START address must use
        // this lowercase, zero-padded form.
        String deviceIdentifier = String.format("%04x:%04x", device.getVendorId(), device.getProductId());
        return deviceIdentifier.equals(deviceId);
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

    private void startForegroundService() {
        Log.d(TAG, "Start foreground service.");

        Intent notificationIntent = new Intent(this, ActivityMain.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens ActivityMain as a launcher entry.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Starts with the red warning icon; updateNotification later swaps the text and icon.
        notificationBuilder = new NotificationCompat.Builder(this, "ekasa_channel_usbCommtax2")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_warning_red)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_ekasa))
                .setContentTitle("USB Taxameter")
                .setContentText("USB is diconnected.")
                .setVibrate(new long[] { 0l })
                .setDefaults(0);

        // From API 26 a notification needs a channel whose id matches the builder's; sound, lights
        // and vibration are turned off on it.
        if (Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ID = "ekasa_channel_usbCommtax2";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "CommTax2 Notification",
                    NotificationManager.IMPORTANCE_HIGH);

            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null,null);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Promotes the service to the foreground under the id that updateNotification reuses.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    private String toDump(byte[] recv, int readed){
        StringBuffer sb = new StringBuffer();
        int val;
        for (int i=0;i<readed;i++) {
            // Bytes below 0x20 appear as bracketed hex, others as characters; for example 0x02
            // followed by 'A' gives "[02]A". A count of zero or less yields an empty string.
            val=recv[i] & 0xff;
            sb.append(String.format((val<0x20?"[%02X]":"%c"),val));
        }
        return sb.toString();
    }



    private void updateNotification(String content, int beerColorImage) {
        notificationBuilder.setContentText(content);
        notificationBuilder.setSmallIcon(beerColorImage);

        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id as startForeground, so the foreground notification is replaced rather than a
        // second one posted.
        mNM.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Vydat zvukový signál.
     */
    public void beep(){
        if (toneGen == null) {
            // Alarm stream at volume 100; the generator is made on first use and reused until
            // onDestroy.
            toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        }
        toneGen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
    }

    /**
     * Hook called on ReadThread with each filtered read; by default it ignores the data.
     */
    public void onRead(byte[] data, int len) {
    }

    /**
     * Hook called once per connection after the interface is claimed and before reading starts.
     */
    public void setSerialParams(UsbDeviceConnection usbDeviceConnection) {
    }

    /**
     * Hook that may compact the buffer and returns how many bytes are useful; by default it keeps
     * them all.
     */
    public int filterData(byte[] data, int len) {
    	return len;
    }

    public int recvData(byte[] data) {
        // Blocks for up to 3000 ms; zero or negative results skip filtering and are returned as
        // they are.
        int len = usbConnection.bulkTransfer(usbEndPointIn, data, data.length, 3000);

    	if (len > 0) {
    		len = filterData(data, len);
    	}
    	
        if (len > 0){
            Log.i(TAG, "received " + len + " bytes: " + toDump(data,len));
        }
        return len;
    }
    
    public int sendData(byte[] data){
        // A single transfer with a 3000 ms timeout and no retry of a partial write; it runs on the
        // calling thread, which is the main thread for SEND and ReadThread for subclass replies.
        int transferLen = usbConnection.bulkTransfer(usbEndPointOut, data, data.length, 3000);
        Log.i(TAG, "sent: " + toDump(data,transferLen));
        return transferLen;
    }
}
