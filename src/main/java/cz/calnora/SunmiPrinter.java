/*
 * Sends raw print bytes and customer-display text to a bound system service through its AIDL
 * interface. One shared instance keeps the binder and the pending request. A public call stores
 * its data; if the service is not bound yet, it starts and binds it so onServiceConnected sends
 * the stored data once the binder arrives, and otherwise it sends at once. Results arrive on the
 * callback and are only logged.
 */
package cz.calnora;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiPrinter {

    private static final String TAG = "SunmiPrinter";

    /**
     * Pending data: toPrint is cleared after sending, while toLcd is kept.
     */
    private byte[] toPrint;
    private String toLcd;

    private IWoyouService woyouService;
    private static SunmiPrinter instance;

    private SunmiPrinter() {
    }

    public static SunmiPrinter getInstance() {
        if (instance == null) {
            instance = new SunmiPrinter();
        }
        return instance;
    }

    private ServiceConnection connService = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG,"onServiceConnected...");
            // On connect a pending print takes priority; a pending LCD string is shown only when
            // no print is waiting. Because toLcd is kept, a reconnect with no print pending shows
            // the last LCD text again.
            woyouService = IWoyouService.Stub.asInterface(service);
            if (toPrint != null) {
                print();
            } else if (toLcd != null) {
                lcd();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG,"onServiceDisconnected...");
            woyouService = null;
        }
    };

    private ICallback callback = new ICallback.Stub() {

        @Override
        public void onRunResult(boolean isSuccess) {
            Log.d(TAG, "ICallback--->" + isSuccess);
        }

        @Override
        public void onReturnString(String value) {
            Log.d(TAG, "ICallback--->" + value);
        }

        @Override
        public void onRaiseException(int code, String msg) {
            Log.d(TAG, "onRaiseException--->" + msg);
        }

        @Override
        public void onPrintResult(int code, String msg) {
            Log.d(TAG, "ICallback--->" + msg);
        }
    };

    private void lcd() {
        try {
            // Both spellings of zero get command code 3 before the string; any other text gets
            // code 2.
            if (toLcd.equals("0,00") || toLcd.equals("0.00")) {
                woyouService.sendLCDCommand(3);
                woyouService.sendLCDString(toLcd, null);
            } else {
                woyouService.sendLCDCommand(2);
                woyouService.sendLCDString(toLcd, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void print() {
        Log.d(TAG,"print()...");
        try {
            Log.d(TAG,"printerInit...");
            woyouService.printerInit(callback);
            Log.d(TAG,"sendRAWData... " + toPrint.length + " bytes.");
            woyouService.sendRAWData(toPrint, callback);
            // Cleared so a later reconnect does not print the same receipt again.
            toPrint = null;
            Log.d(TAG,"sendRAWData ends.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binding completes asynchronously: the 200 ms sleep only delays the caller, and the stored
     * fields carry the request to onServiceConnected.
     */
    private void start(Context context) {
        Intent inst = new Intent();
        inst.setPackage("woyou.aidlservice.jiuiv5");
        inst.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        context.startService(inst);
        context.bindService(inst, connService, Context.BIND_AUTO_CREATE);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void lcd(Context context, String toLcd) {
        this.toLcd = toLcd;
        // A second call before the connection arrives overwrites the stored value, so only the
        // latest text is shown.
        if (woyouService == null) {
            start(context);
        } else if (toLcd != null){
            lcd();
        }
    }

    /**
     * A null argument while bound does nothing; while unbound it still binds, and the connection
     * then shows any pending LCD text.
     */
    public void print(Context context, byte[] toPrint) {
        this.toPrint = toPrint;
        if (woyouService == null) {
            start(context);
        } else if (toPrint != null) {
            print();
        }
    }
}
