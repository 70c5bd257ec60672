// Stand-in for the printer service interface woyou.aidlservice.jiuiv5 (an AIDL interface of a
// service on the device, not served by any reachable registry): IWoyouService. A device: for any
// binder the app gets from bindService, Stub.asInterface answers with a stand-in service that
// prints nothing and appends what the app sends to the file woyou.bin in
// System.getProperty("java.io.tmpdir"): raw data as sent, every other call as a bracketed line
// ("[init]", "[lcd command 2]", "[lcd] text"). Callbacks get onRunResult(true).
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public interface IWoyouService extends IInterface {

    void printerInit(ICallback callback) throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    void sendLCDCommand(int flag) throws RemoteException;

    void sendLCDString(String string, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {

        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWoyouService) {
                return (IWoyouService) local;
            }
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
    class Device implements IWoyouService {

        private final IBinder remote;

        Device(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void printerInit(ICallback callback) throws RemoteException {
            keep("[init]\n".getBytes(StandardCharsets.UTF_8), callback);
        }

        @Override
        public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
            keep(data, callback);
        }

        @Override
        public void sendLCDCommand(int flag) throws RemoteException {
            keep(("[lcd command " + flag + "]\n").getBytes(StandardCharsets.UTF_8), null);
        }

        @Override
        public void sendLCDString(String string, ICallback callback) throws RemoteException {
            keep(("[lcd] " + string + "\n").getBytes(StandardCharsets.UTF_8), callback);
        }

        private static void keep(byte[] data, ICallback callback) throws RemoteException {
            try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "woyou.bin"), true)) {
                out.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (callback != null) {
                callback.onRunResult(true);
            }
        }
    }
}
