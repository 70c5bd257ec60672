// Stand-in for the printer service interface com.iposprinter.iposprinterservice (an AIDL
// interface of a service on the device, not served by any reachable registry):
// IPosPrinterService. A device: for any binder the app gets from bindService, Stub.asInterface
// answers with a stand-in service that prints nothing and appends what the app sends to the file
// ipos.bin in System.getProperty("java.io.tmpdir"): text as UTF-8 as sent, every other call as a
// bracketed line ("[init]", "[align 1]", "[bitmap 384x120]", "[qr] data", "[font ST 48]",
// "[blank lines 1 10]", "[print 100]"). Callbacks get onRunResult(true).
package com.iposprinter.iposprinterservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Declares the printer calls, each reporting through a callback; Stub.asInterface returns the
 * binder's local object when it has one, otherwise a Device that records calls instead of
 * forwarding them.
 */
public interface IPosPrinterService extends IInterface {

    void printerInit(IPosPrinterCallback callback) throws RemoteException;

    void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback) throws RemoteException;

    void printBitmap(int alignment, int bitmapSize, Bitmap mBitmap, IPosPrinterCallback callback) throws RemoteException;

    void printBlankLines(int lines, int height, IPosPrinterCallback callback) throws RemoteException;

    void printQRCode(String data, int moduleSize, int mErrorCorrectionLevel, IPosPrinterCallback callback) throws RemoteException;

    void printText(String text, IPosPrinterCallback callback) throws RemoteException;

    void printSpecifiedTypeText(String text, String typeface, int fontsize, IPosPrinterCallback callback) throws RemoteException;

    void printerPerformPrint(int feedlines, IPosPrinterCallback callback) throws RemoteException;

    /**
     * Unlike a generated AIDL Stub, this one does not override onTransact, so calls arriving over
     * the binder from another process never reach its methods.
     */
    abstract class Stub extends Binder implements IPosPrinterService {

        private static final String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPosPrinterService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPosPrinterService) {
                return (IPosPrinterService) local;
            }
            // A generated AIDL asInterface returns a proxy that sends each call through transact;
            // Device only hands the binder back from asBinder.
            return new Device(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * The stand-in printer behind the binder.
     */
    class Device implements IPosPrinterService {

        private final IBinder remote;

        Device(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void printerInit(IPosPrinterCallback callback) throws RemoteException {
            keep("[init]\n", callback);
        }

        @Override
        public void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback) throws RemoteException {
            keep("[align " + alignment + "]\n", callback);
        }

        @Override
        public void printBitmap(int alignment, int bitmapSize, Bitmap mBitmap, IPosPrinterCallback callback) throws RemoteException {
            keep("[bitmap " + mBitmap.getWidth() + "x" + mBitmap.getHeight() + "]\n", callback);
        }

        @Override
        public void printBlankLines(int lines, int height, IPosPrinterCallback callback) throws RemoteException {
            keep("[blank lines " + lines + " " + height + "]\n", callback);
        }

        @Override
        public void printQRCode(String data, int moduleSize, int mErrorCorrectionLevel, IPosPrinterCallback callback) throws RemoteException {
            keep("[qr] " + data + "\n", callback);
        }

        @Override
        public void printText(String text, IPosPrinterCallback callback) throws RemoteException {
            keep(text, callback);
        }

        @Override
        public void printSpecifiedTypeText(String text, String typeface, int fontsize, IPosPrinterCallback callback) throws RemoteException {
            keep("[font " + typeface + " " + fontsize + "]\n" + text, callback);
        }

        @Override
        public void printerPerformPrint(int feedlines, IPosPrinterCallback callback) throws RemoteException {
            keep("[print " + feedlines + "]\n", callback);
        }

        private static void keep(String data, IPosPrinterCallback callback) throws RemoteException {
            try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "ipos.bin"), true)) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (callback != null) {
                callback.onRunResult(true);
            }
        }
    }
}
