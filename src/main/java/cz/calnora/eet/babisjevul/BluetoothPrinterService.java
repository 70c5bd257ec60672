/*
 * Runs an Android foreground service that keeps a Bluetooth RFCOMM connection to a printer at a
 * given address and sends it raw bytes. Intents with the actions START, STOP and PRINT drive it.
 * START posts the notification and starts a BtThread, which connects, reads until the link fails,
 * and then retries, starting no more often than every two seconds. The thread reports progress
 * through setState, which rewrites the notification from stateLabels and beeps when a connection
 * is made. mState and btThread are shared between the service and the thread under the service's
 * lock.
 */
package cz.calnora.eet.babisjevul;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPrinterService extends Service {
    private static final String TAG = "BluetoothPrinterService";
    /**
     * startForeground and updateNotification both post under this ID, so each state update
     * replaces the foreground notification.
     */
    private static final int NOTIFICATION_ID = 1100;



    private BluetoothAdapter adapter;
    private BtThread btThread;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord on each connection attempt.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Built in startForegroundService and reused by updateNotification, so setState can only run
     * after a START intent has built it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Holds an index into stateLabels: 1 Bluetooth off, 2 disconnected, 3 searching, 4 connected;
     * -2 means no state has been set yet and has no label.
     */
    private int mState = -2;

    /**
     * Created on the first beep and released in onDestroy.
     */
    private ToneGenerator toneGen;

    private void beep() {
        // Any failure to create or play the tone is swallowed, so sound problems never interrupt a
        // state change.
        try {
            if (toneGen == null) {
                toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            }
            toneGen.startTone(93, 200);
        } catch (Exception e) {
        }
    }

    /** Popisy stavu pripojeni tiskarny, indexovane cislem stavu */
    static final String[] stateLabels = new String[]{
            "OFF", "Bluetooth je vypnuté.", "Tiskárna je odpojená.", "Hledá se...", "Tiskárna je připojená."
    };

    /**
     * Runs on BtThread and is synchronized with connect, disconnect and getState. The printer icon
     * is used only for state 4 and the error icon otherwise. The beep check sits outside the guard
     * and reads the stored state, so every transition into 4 beeps.
     */
    private synchronized void setState(int newState) {
        Log.d(TAG, "setState() " + mState + " -> " + newState + "(" + stateLabels[newState] + ")");
        if (mState != 0) {
            mState = newState;
            updateNotification(stateLabels[newState],
                    newState == 4 ? R.mipmap.ic_print_white_24dp : R.mipmap.printer_error);
            System.out.println("    *** BLUETOOTH STATE = " + mState + " (" + stateLabels[newState] + ") ***");
        }

        if (mState == 4) {
            beep();
        }
    }

    /**
     * The PendingIntent reopens ActivityMain as a launcher entry when the notification is tapped.
     * The notification has no content text until the first setState call.
     */
    private void startForegroundService() {

        Log.d(TAG, "Start foreground service.");

        Intent notificationIntent = new Intent(this, ActivityMain.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        String ID = "eet_channel_bt_printer";

        notificationBuilder = new NotificationCompat.Builder(this, ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.printer_error)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle("Bluetooth Tiskárna")
                .setVibrate(new long[] { 0})
                .setDefaults(0)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                ;

        // Create the NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Channels exist only from API 26, and the channel must exist before startForeground
            // posts on this ID; lights, vibration and sound are all turned off so state changes
            // stay silent apart from beep.
            NotificationChannel mChannel = new NotificationChannel(ID, "Bluetooth Printer Notification", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }

        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Can be null on devices without Bluetooth; onStartCommand and onDestroy check it before
        // use.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()...");
        if (adapter != null) {
            disconnect();
        }
        if (toneGen != null) {
            toneGen.release();
            toneGen = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("START".equals(intent.getAction())) {
                if (adapter != null) {
                    Log.d(TAG, "BT START");
                    String address = intent.getStringExtra("ADDRESS");
                    startForegroundService();
                    connect(address);
                }
            } else if ("STOP".equals(intent.getAction())) {
                Log.d(TAG, "BT STOP");
                stopForeground(true);
                stopSelf();
            } else if ("PRINT".equals(intent.getAction()) && (mState == 4)) {
                byte[] data = intent.getByteArrayExtra("DATA");
                if (data != null) {
                    write(data);
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Printable bytes (32 and up) are appended as characters and control bytes as hex, e.g. {0x41,
     * 0x0A} with length 2 gives "2 bytes: A[0A]". A length of -1 from end of stream skips the loop
     * and gives "-1 bytes: ".
     */
    private String toDump(byte[] data, int length) {
        StringBuffer str = new StringBuffer();
        str.append(length).append(" bytes: ");
        int oneByte = 0;
        for (int i = 0; i < length; i++) {
            oneByte = data[i] & 0xFF;
            str.append(String.format(oneByte >= 32 ? "%c" : "[%02X]", oneByte));
        }
        return str.toString();
    }

    /**
     * Aktualizuj notifikaci tak, aby obsahovala novou ikonu a novy text
     */
    private void updateNotification(String text, int iconId) {
        notificationBuilder.setContentText(text);
        notificationBuilder.setSmallIcon(iconId);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * An invalid address returns without touching the current connection; a valid one always
     * replaces any running thread with a new one.
     */
    public synchronized void connect(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return;
        }

        // Get the BluetoothDevice object
        BluetoothDevice device = adapter.getRemoteDevice(address);

        // Start the thread to connect with the given device
        disconnect();
        btThread = new BtThread(device);
        btThread.start();

    }

     /**
      * The stop flag is set before cancel so that the IOException the closed socket raises in the
      * thread is not reported as state 2, and its run loop ends instead of reconnecting.
      */
     public synchronized void disconnect() {
        if (btThread != null) {
            btThread.isStopping = true;
            btThread.cancel();
            btThread = null;
        }
    }

    public synchronized int getState() {
        return mState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each doWork call is one connect-and-read session; run repeats sessions until the stop flag
     * is set or the thread is interrupted.
     */
    private class BtThread extends Thread {
        private BluetoothDevice device;
        private BluetoothSocket socket;
        private boolean isStopping = false;
        private InputStream inStream;
        private OutputStream outStream;

        BtThread(BluetoothDevice device) {
            this.device = device;
        }

        private void doWork() {
            setState(3);

            try {
                socket = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (Exception e) {
                Log.i(TAG, "create() failed", e);
                return;
            }

            // A null socket is treated as Bluetooth being unavailable (state 1).
            if (socket == null) {
                setState(1);
                return;
            }

            // Make a connection to the BluetoothSocket

            // This is a blocking call and will only return on a
            // successful connection or an exception
            // Always cancel discovery because it will slow down a connection
            adapter.cancelDiscovery();

            try {
                socket.connect();
            } catch (IOException e) {
                // Failure caused by disconnect closing the socket is not reported, since the
                // service is stopping on purpose.
                if (!isStopping) {
                    // Pokud se nezastavuje, oznam chybu
                    setState(2);
                }
                // Close the socket
                try {
                    socket.close();
                } catch (IOException e2) {
                    Log.i(TAG, "    unable to close() socket during connection failure.", e2);
                }
                return;
            }

            // State 4 is set before the streams are fetched, so a PRINT arriving in between
            // reaches write while outStream may still be unset.
            setState(4);

            // *** POKUD SE CHCE NECO PRIJMOUT ***
            try {
                inStream = socket.getInputStream();
                outStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "    stream not created", e);
                return;
            }

            byte[] buffer;
            int bytes;

            while (!isStopping) {
                try {
                    // A fresh array per read because onRead receives the array itself and may keep
                    // it.
                    buffer = new byte[2 * 1024];
                    // Read from the InputStream
                    bytes = inStream.read(buffer);
                    // read returns -1 at end of stream; that value is logged and passed to onRead
                    // before the check below ends the session.
                    Log.i(TAG, "    reading: " + toDump(buffer, bytes));
                    onRead(buffer, bytes);
                    if (bytes < 0) throw new IOException("end of stream");
                } catch (IOException e) {
                    if (!isStopping) {
                        setState(2);
                    }
                    break;
                }
            }
            // Closes the streams and socket after the read loop, so the next doWork starts from a
            // new socket.
            cancel();
        }

        /**
         * May run on the service thread through disconnect while doWork is blocked in connect or
         * read; closing the socket unblocks it with an IOException. Each close is caught
         * separately, so a null or already closed stream does not stop the others from closing.
         */
        public void cancel() {
            try {
                inStream.close();
            } catch (Exception e) {
                Log.i(TAG, "close() of inStream failed", e);
            }
            try {
                outStream.close();
            } catch (Exception e) {
                Log.i(TAG, "close() of outStream failed", e);
            }
            try {
                socket.close();
            } catch (Exception e) {
                Log.i(TAG, "close() of connect socket failed", e);
            }
        }

        public void run() {
            Log.i(TAG, "BtThread startuje...");

            setName("BtThread");
            while (!Thread.currentThread().isInterrupted() && !isStopping) {
                long start = System.currentTimeMillis();
                doWork();
                long end = System.currentTimeMillis();
                if (!isStopping) {
                    long interval = end - start;
                    // Retries are at least 2000 ms apart: a session that failed after 500 ms
                    // sleeps 1500 ms, and one longer than 2000 ms retries at once.
                    if (interval < 2000) {
                        try {
                            Thread.sleep(2000 - interval);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        public void write(byte[] buffer) {
            // Bytes go out one at a time and are flushed once at the end; write errors are only
            // logged, so the caller cannot tell if printing failed.
            try {
                Log.i(TAG, "    writing bytes: " + buffer.length);
                for (byte b : buffer) {
                    outStream.write(b);
                }
                outStream.flush();
            } catch (Exception e) {
                Log.e(TAG, "    Exception during write", e);
            }
        }
    }

    /**
     * Vola se po precteni dat z tiskarny
     */
    public void onRead(byte[] buffer, int bytes) {
    }

    /**
     * The thread reference is read under the lock but written to outside it, so a slow write does
     * not hold the service lock against connect, disconnect or setState.
     */
    public void write(byte[] data) {
        BtThread btThread;
        synchronized (this) {
            btThread = this.btThread;
        }
        btThread.write(data);
    }
}
