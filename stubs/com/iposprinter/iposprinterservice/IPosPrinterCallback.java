// Stand-in for the printer service interface com.iposprinter.iposprinterservice (an AIDL
// interface of a service on the device, not served by any reachable registry):
// IPosPrinterCallback, through which the service reports results. Stub is the local side the app
// implements.
package com.iposprinter.iposprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterCallback extends IInterface {

    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    abstract class Stub extends Binder implements IPosPrinterCallback {

        private static final String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
