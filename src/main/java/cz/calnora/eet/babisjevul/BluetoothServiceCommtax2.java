/*
 * Runs an Android foreground service that keeps a Bluetooth RFCOMM link to a taximeter, collects
 * the bytes it sends and turns each completed packet into a receipt that is opened in
 * ActivityMain. onStartCommand drives the service: START posts the foreground notification and
 * then connects, SEND writes raw bytes, and STOP ends the service, whose onDestroy disconnects. A
 * BtThread connects, reads in a loop and feeds onRead, which frames packets with control bytes
 * into the shared data/len buffer and hands them to CommTax2 through processData. State changes go
 * through setState, which edits the notification, so the notification builder must exist before
 * the thread starts.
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
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothServiceCommtax2 extends Service {

  private static final String TAG = "BluetoothServiceCommtax";

  private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  /**
   * Notification texts indexed by the STATE_ constants below, so those constants must stay within
   * 0..4 and in this order.
   */
  static final String[] stateLabels = {
      "OFF",
      "Bluetooth je vypnut\u00e9.",
      "Taxameter je odpojen\u00fd.",
      "Hled\u00e1 se Taxameter...",
      "Taxameter je p\u0159ipojen\u00fd."
  };

  /* Connection states, indexes into stateLabels */
  private static final int STATE_OFF = 0;
  private static final int STATE_NONE = 1;
  private static final int STATE_NOT_CONNECTED = 2;
  private static final int STATE_CONNECTING = 3;
  private static final int STATE_CONNECTED = 4;

  /**
   * Starts at -2, which is not STATE_OFF, so setState accepts the first change; getState returns
   * -2 until the thread reports a state.
   */
  private int mState = -2;

  private static final int NOTIFICATION_ID = 1000;
  private NotificationCompat.Builder notificationBuilder;

  private BluetoothAdapter adapter;

  private BtThread btThread;

  /**
   * Packet payload gathered by onRead on the BtThread; bytes past the 10240 capacity are dropped,
   * and len is reset only by the 0x01 and 0x02 control bytes.
   */
  private byte[] data = new byte[10240];
  private int len = 0;

  private PowerManager.WakeLock wakeLock;
  /**
   * Time of the last 0x00 byte; a packet end counts only within 5000 ms of it, and it is set to 0
   * after a successful receipt so that a repeated end byte is not processed again.
   */
  private long printTime = 0L;

  private ToneGenerator toneG;

  /**
   * Creates the tone generator lazily on the alarm stream at volume 100 and plays a 200 ms tone;
   * onDestroy releases it.
   */
  private void beep() {
    if (toneG == null) {
      toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
    }
    toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
  }

  /**
   * Parses data[0..len) with a fresh CommTax2 that uses the configured VAT. On a receipt it beeps
   * and starts ActivityMain with ACTION_PROCESS_RECEIPT, the items as JSON and the comment;
   * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context. Any
   * exception, including one from a short or malformed packet, is printed and gives null, so the
   * read loop keeps running.
   */
  @Nullable
  private Receipt processData() {
    Receipt receipt = null;

    try {
      CommTax2 commTax2 = new CommTax2();
      commTax2.setVat(Configuration.getDefaultTax(this));
      receipt = commTax2.processData(data, len);

      if (receipt != null) {
        beep();
        Intent intent = new Intent(this, ActivityMain.class);
        intent.setAction("ACTION_PROCESS_RECEIPT");
        intent.putExtra("items",        DataHelper.getItemsAsJsonString(receipt.getItems()) );
        intent.putExtra("comment",        receipt.getComment() );
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return receipt;
  }

  /**
   * Synchronized with connect, disconnect and getState because the BtThread calls it. The label is
   * looked up before the guard, so state must be a valid index. While mState is STATE_OFF, the
   * change and the notification update are skipped; reaching STATE_CONNECTED beeps.
   */
  private synchronized void setState(int state) {

    Log.d(TAG, "setState() " + this.mState + " -> " + state + "(" + stateLabels[state] + ")");

    if(this.mState != STATE_OFF) {
      this.mState = state;
      updateNotification(stateLabels[state], state == STATE_CONNECTED ? R.mipmap.ic_local_taxi_green : R.mipmap.ic_warning_red);
      System.out.println("    *** BLUETOOTH STATE = " + mState + " (" + stateLabels[state] + ") ***");
    }

    if(mState == STATE_CONNECTED)
      beep();
  }

  /**
   * Builds the notification that updateNotification later edits; tapping it opens ActivityMain as
   * a launcher would. On Android O and later, a channel with the same id must exist for the
   * notification to show, so one is created with high importance but with lights, vibration and
   * sound off.
   */
  private void startForegroundService(String address) {

    Log.d(TAG, "Start foreground service.");

    Intent notificationIntent = new Intent(this, ActivityMain.class);
    notificationIntent.setAction(Intent.ACTION_MAIN);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

    notificationBuilder =
        new NotificationCompat.Builder(this, "ekasa_channel_bt_commtax2")
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.mipmap.ic_warning_red)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_ekasa))
            .setContentTitle("Bluetooth Taxameter")
            .setVibrate(new long[]{0L})
            .setDefaults(0);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("ekasa_channel_bt_commtax2",
          "CommTax2 Notification", NotificationManager.IMPORTANCE_HIGH);
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      channel.enableLights(false);
      channel.enableVibration(false);
      channel.setSound(null, null);
      manager.createNotificationChannel(channel);
    }

    startForeground(NOTIFICATION_ID, notificationBuilder.build());
  }

  /**
   * Renders bytes for the log, with values of 32 and above as characters and the others as
   * bracketed hex; for example {0x41, 0x03} gives "2 bytes: A[03]".
   */
  private String toDump(byte[] buffer, int len) {
    StringBuffer dump = new StringBuffer();

    dump.append(len);
    dump.append(" bytes: ");

    for (int i = 0; i < len; i++) {
      int unsignedC = (int) buffer[i] & 0xff;
      dump.append(String.format((unsignedC >= 32) ? "%c" : "[%02X]", unsignedC));
    }
    return dump.toString();
  }

  /**
   * Reuses the builder from startForegroundService and reposts it under the same NOTIFICATION_ID,
   * so the foreground notification is replaced, not duplicated; it must not run before that
   * builder exists.
   */
  private void updateNotification(String text, int resID) {

    notificationBuilder.setContentText(text);
    notificationBuilder.setSmallIcon(resID);
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(NOTIFICATION_ID, notificationBuilder.build());
  }

  /**
   * Returns null, so clients cannot bind; the service is driven only by start intents.
   */
  @Nullable
  @Override
  public IBinder onBind(Intent arg0) {
    return null;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Acquires a partial wake lock, held until onDestroy, so reading goes on while the screen is
   * off; adapter is null on a device without Bluetooth, which makes START do nothing.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ekasaBtService:LOCK");
    wakeLock.acquire();
    adapter = BluetoothAdapter.getDefaultAdapter();
  }

  /**
   * Stops the connection thread, then releases the wake lock taken in onCreate and the tone
   * generator.
   */
  @Override
  public void onDestroy() {

    Log.d(TAG, "onDestroy()...");

    if(adapter != null) {
      disconnect();
    }

    wakeLock.release();
    if (toneG != null) {
      toneG.release();
      toneG = null;
    }
  }

  /**
   * Runs on the BtThread for each chunk read and frames packets across chunks, since len persists
   * between calls. For example, 0x00, then 0x01, payload bytes and 0x03 within 5 s clear the
   * buffer, fill it, acknowledge with 0x06 and parse it. 0x04, 0x06 and 0x15 are ignored and never
   * stored.
   */
  public void onRead(byte[] buffer, int len) {

    for (int i = 0; i < len; i++) {

      byte b = buffer[i];
      int ub = (int) b & 0xff;

      switch (ub) {

        case 0x00:
          printTime = System.currentTimeMillis();
          break;

        case 0x01:
          this.len = 0;
          break;

        case 0x02:
          this.len = 0;
          break;

        // The end byte is always acknowledged with 0x06 but parsed only within 5000 ms of the last
        // 0x00. After a successful parse printTime becomes 0, so a second end byte a moment later
        // gives currentTimeMillis() - 0, far above 5000, and is not parsed. A failed parse leaves
        // printTime unchanged, so a resent packet can still be tried.
        case 0x03:
          write(new byte[]{0x06});

          // 5 sekúnd na vytlačenie účtenky...
          if(System.currentTimeMillis() - printTime < 5000) {
            if(processData() != null)
              printTime = 0L;
          }

          break;

        case 0x04:
        case 0x06:
        case 0x15:
          break;

        default: {
          if (this.len < this.data.length)
            this.data[this.len++] = b;
        }
      }
    }
  }

  /**
   * Returns on a malformed address without touching the current thread; otherwise it stops any
   * previous thread before starting a new one, so only one BtThread holds the link.
   */
  public synchronized void connect(String deviceAddress) {

    if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
      return;
    }

    final BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);

    // Start the thread to manage the connection and perform transmissions
    disconnect();
    btThread = new BtThread(device);
    btThread.start();
  }

  /**
   * stopped is set before cancel so that the thread does not report its resulting read or connect
   * failure as STATE_NOT_CONNECTED and its retry loop ends; cancel closes the streams to unblock a
   * pending read.
   */
  public synchronized void disconnect() {

    if (btThread != null) {
      btThread.stopped = true;
      btThread.cancel();
      btThread = null;
    }
  }

  public synchronized int getState() {
    return mState;
  }

// ----------------------------------------------------------------------------------------

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // START needs an adapter and posts the notification before connect, since the thread's first
    // setState edits it. STOP removes the notification and ends the service, and onDestroy then
    // disconnects. SEND passes the DATA bytes to the current thread.
    if (intent != null) {

      if ("START".equals(intent.getAction()) && adapter != null) {
        Log.d(TAG, "BT START");
        final String address = intent.getStringExtra("ADDRESS");
        startForegroundService(address);
        connect(address);
      } else if ("STOP".equals(intent.getAction())) {
        Log.d(TAG, "BT STOP");
        stopForeground(true);
        stopSelf();
      } else if ("SEND".equals(intent.getAction())) {
        byte[] data = intent.getByteArrayExtra("DATA");

        if(data != null)
          write(data);
      }
    }

    // START_STICKY lets the system recreate the service after it is killed; the service then gets
    // a null intent, which does nothing here.
    return START_STICKY;
  }

// ----------------------------------------------------------------------------------------

  public void write(byte[] out) {

    BtThread r;

    // The thread reference is read under the lock but the write happens outside it, so a slow
    // socket write does not block connect or disconnect.
    synchronized (this) {
      r = btThread;
    }

    // Before START, after STOP and without an adapter there is no thread, and the data is dropped.
    if (r != null)
      r.write(out);
  }

  /**
   * Makes connection attempts one after another until stopped. Its fields are set by doWork and
   * read by cancel and write from other threads.
   */
  private class BtThread extends Thread {
    // The client socket to the taximeter
    private BluetoothSocket socket;
    private InputStream inStream;
    private OutputStream outStream;
    private BluetoothDevice device;

    /**
     * Set by disconnect from another thread to end the retry loop and to suppress failure states.
     */
    boolean stopped = false;

    BtThread(BluetoothDevice device) {

      this.device = device;
    }

    /**
     * One connect-and-read cycle: it reports CONNECTING, opens an RFCOMM socket, blocks in connect
     * and then reads until an error or the end of the stream. A connect failure reports
     * NOT_CONNECTED and closes the socket; a read failure reports it and closes the streams and
     * the socket. Returning hands control back to run, which retries.
     */
    private void doWork() {

      setState(STATE_CONNECTING);

      // Get a BluetoothSocket for a connection with the
      // given BluetoothDevice
      try {
        socket = device.createRfcommSocketToServiceRecord(MY_UUID);
      } catch (Exception e) {
        Log.i(TAG, "create() failed", e);
        return;
      }

      if (socket != null) {
        // Always cancel discovery because it will slow down a connection
        adapter.cancelDiscovery();

        // Make a connection to the BluetoothSocket
        try {
          // This is a blocking call and will only return on a
          // successful connection or an exception
          socket.connect();
        } catch (IOException e1) {
          if (!stopped) {
            setState(STATE_NOT_CONNECTED);
          }

          try {
            socket.close();
          } catch (IOException e2) {
            Log.i(TAG, "    unable to close() socket during connection failure.", e2);
          }

          return;
        }

        setState(STATE_CONNECTED);
        // Create streams
        try {
          inStream = socket.getInputStream();
          outStream = socket.getOutputStream();
        } catch (IOException e) {
          Log.e(TAG, "    stream not created", e);
          return;
        }

        while (!stopped) {
          try {
            // Read the input stream
            byte[] buffer = new byte[2048];
            int amount = inStream.read(buffer);
            // read returns -1 at the end of the stream; throwing here reuses the disconnect path
            // instead of looping on empty reads.
            if (amount < 0) throw new IOException("end of stream");
            Log.i(TAG, "    reading: " + toDump(buffer, amount));

            onRead(buffer, amount);
          } catch (IOException e) {

            if (!stopped) {
              setState(STATE_NOT_CONNECTED);
            }
            cancel();

            return;
          }
        }
      } else {
        setState(STATE_NONE);
      }
    }

    /**
     * Each close has its own try, so a failure or a stream that is still null because connect has
     * not finished does not stop the others from closing.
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

    /**
     * Repeats doWork with at least 2000 ms between the starts of attempts. An attempt that fails
     * after 500 ms sleeps 1500 ms, and one lasting 2000 ms or more retries at once. An interrupt
     * during sleep is only printed and clears the interrupt flag, so the loop continues until
     * stopped is set.
     */
    @Override
    public void run() {

      Log.i(TAG, "ConnectThread startuje...");
      setName("BtThread");

      while (!Thread.currentThread().isInterrupted() && !stopped) {

        long t1 = System.currentTimeMillis();

        doWork();

        long t2 = System.currentTimeMillis();
        long delta = t2 - t1;

        if (!stopped && delta < 2000) {
          try {
            Thread.sleep(2000 - delta);
          } catch (InterruptedException ex) {
            ex.printStackTrace();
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
      // Sends the bytes one at a time and flushes at the end. A failure is only logged, as is the
      // NullPointerException of a stream not yet open while connecting.
      try {
        Log.i(TAG, "    writing: " + toDump(buffer, buffer.length));

        for (int i = 0; i < buffer.length; i++) {
          outStream.write(buffer[i]);
        }
        outStream.flush();
      } catch (Exception e) {
        Log.e(TAG, "    Exception during write", e);
      }
    }
  }

}
