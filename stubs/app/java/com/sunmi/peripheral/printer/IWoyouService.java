/*
 * Stand-in for the built-in printer service's Binder interface (IWoyouService), which the
 * device vendor ships as AIDL and no package registry serves. Written from the calls in
 * printing/inner/InnerPrinterManager.kt only: Stub.asInterface(IBinder), printerInit and
 * sendRAWData. Only binders living in this process are understood (no cross-process proxy):
 * asInterface returns the local interface attached under DESCRIPTOR, or null.
 */
package com.sunmi.peripheral.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
    void printerInit(ICback callback) throws RemoteException;

    void sendRAWData(byte[] data, ICback callback) throws RemoteException;

    /** Local Binder a service implementation extends. */
    abstract class Stub extends Binder implements IWoyouService {
        static final String DESCRIPTOR = "com.sunmi.peripheral.printer.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder of this process, or null for anything else. */
        public static IWoyouService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWoyouService ? (IWoyouService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
