/*
 * Carries Parcelable objects across a Binder connection and hands each one to EventBus on the
 * receiving side. A caller wraps an IBinder with asInterface, which returns the local object when
 * it lives in the same process and otherwise a ParcelableTransferProxy. The proxy writes a sticky
 * flag, the object's class name and its parcel contents. ConnectListener.onTransact reads them
 * back in that same order, rebuilds the object through the class's static CREATOR and calls
 * transact. connect hands a callback binder to the other side, whose onConnect then receives an
 * IRemoteService it can send through.
 */
package com.sybelia.network.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import de.greenrobot.event.EventBus;

/**
 * 通讯Service接口
 */
public interface IRemoteService extends IInterface{
    /**
     * Sends one object; sticky selects EventBus postSticky over post on the receiving end.
     */
    void transact(boolean postSticky, Parcelable parcelable) throws RemoteException;

    /**
     * Receiving stub: a subclass instance is passed as a binder, and incoming calls arrive in
     * onTransact.
     */
    public static class ConnectListener extends Binder implements IRemoteService {
        /**
         * Both ends write or check this token, so enforceInterface rejects any parcel that does
         * not start with it.
         */
        private static final String DESCRIPTOR = "com.lionmobi.powerwifi.service.ParcelableTransfer";
        private static final int TRANSACTION_transact = 1;
        private static final int TRANSACTION_register = 2;

        /**
         * Used only when asInterface finds no local object, so every call becomes a Binder
         * transaction.
         */
        private static final class ParcelableTransferProxy implements IRemoteService {
            private IBinder remote;

            public ParcelableTransferProxy(IBinder remote) {
                this.remote = remote;
            }

            public final void transact(boolean postSticky, Parcelable parcelable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Write order is token, flag as int, class name, then the object's own fields;
                    // onTransact reads in exactly this order.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt((postSticky == true ? 1 : 0));
                    data.writeString(parcelable.getClass().getName());
                    parcelable.writeToParcel(data, 0);
                    // Flags 0 make the call wait for the reply, so readException can raise an
                    // error thrown on the other side.
                    this.remote.transact(TRANSACTION_transact, data, reply, 0);
                    reply.readException();
                } finally {
                    // Parcels come from a pool and are returned here even when transact throws.
                    data.recycle();
                    reply.recycle();
                }
            }

            public final IBinder asBinder() {
                return this.remote;
            }
        }

        /**
         * Registers callback with the service behind remote; the receiver wraps it with
         * asInterface and passes it to onConnect.
         */
        public static void connect(IBinder remote ,IBinder callback) throws  RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(callback);
                remote.transact(TRANSACTION_register, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }

        }

        public static IRemoteService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A local object of another interface type is not usable here, so that case also gets
            // a proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IRemoteService)) {
                return new ParcelableTransferProxy(iBinder);
            }
            return (IRemoteService) queryLocalInterface;
        }

        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_transact:
                    Parcelable parcelable;
                    // Must come first: it consumes the interface token before the flag and class
                    // name are read.
                    data.enforceInterface(DESCRIPTOR);
                    boolean postSticky = data.readInt() != 0;
                    String className = data.readString();
                    try {
                        // Passing false loads the class without running its static initializers;
                        // lookup uses this interface's class loader.
                        Class cls = Class.forName(className, false, IRemoteService.class.getClassLoader());
                        if (!Parcelable.class.isAssignableFrom(cls)) {
                            throw new RuntimeException(className + " not found CREATOR.");
                        }
                        try {
                            // getField finds only public fields, so a class whose CREATOR is not
                            // public is reported as missing it.
                            Field creatorField = cls.getField("CREATOR");
                            if (!Modifier.isStatic(creatorField.getModifiers())
                                    || !Parcelable.Creator.class.isAssignableFrom(creatorField.getType())) {
                                throw new RuntimeException(className + " not found CREATOR.");
                            }
                            // createFromParcel consumes the rest of data, which the proxy filled
                            // with writeToParcel.
                            Object created = ((Parcelable.Creator) creatorField.get(null)).createFromParcel(data);
                            if (!(created instanceof Parcelable)) {
                                throw new RuntimeException(className + " not found CREATOR.");
                            }
                            parcelable = (Parcelable) created;
                        } catch (NoSuchFieldException e) {
                            throw new RuntimeException(className + " not found CREATOR.");
                        } catch (IllegalAccessException e2) {
                            throw new RuntimeException(className + " not found CREATOR.");
                        }
                    } catch (ClassNotFoundException e3) {
                        throw new RuntimeException(className + " not found.");
                    }
                    // Dispatches to transact, which a subclass may override; the default posts to
                    // EventBus.
                    transact(postSticky, parcelable);
                    return true;
                case TRANSACTION_register:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback binder becomes a proxy, or the local object when both sides
                    // share a process.
                    onConnect(asInterface(data.readStrongBinder()));
                    return true;
                // Answers the standard interface-descriptor query that Binder sends.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
        /**
         * Empty hook; subclasses override it to keep the callback passed by connect.
         */
        public void onConnect(IRemoteService iRemoteService){

        }

        /**
         * Default delivery: a sticky post is kept by EventBus for subscribers that register later.
         */
        public void transact(boolean sticky, Parcelable obj) throws RemoteException {
            if(sticky){
                EventBus.getDefault().postSticky(obj);
            }else{
                EventBus.getDefault().post(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
