/*
 * Stand-in for the built-in printer service's callback Binder interface (ICback), which the
 * device vendor ships as AIDL and no package registry serves. Written from the calls in
 * printing/inner/InnerPrinterManager.kt only: the three callbacks it overrides, and a local
 * Binder-backed Stub it subclasses with `object : ICback.Stub() { ... }`.
 */
package com.sunmi.peripheral.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICback extends IInterface {
    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    /** Local Binder a client subclasses to receive the service's results. */
    abstract class Stub extends Binder implements ICback {
        static final String DESCRIPTOR = "com.sunmi.peripheral.printer.ICback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
