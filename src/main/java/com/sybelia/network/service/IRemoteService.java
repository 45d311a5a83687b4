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
    void transact(boolean postSticky, Parcelable parcelable) throws RemoteException;

    public static class ConnectListener extends Binder implements IRemoteService {
        private static final String DESCRIPTOR = "com.lionmobi.powerwifi.service.ParcelableTransfer";
        private static final int TRANSACTION_transact = 1;
        private static final int TRANSACTION_register = 2;

        private static final class ParcelableTransferProxy implements IRemoteService {
            private IBinder remote;

            public ParcelableTransferProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public final void transact(boolean postSticky, Parcelable parcelable) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt((postSticky == true ? 1 : 0));
                    obtain.writeString(parcelable.getClass().getName());
                    parcelable.writeToParcel(obtain, 0);
                    this.remote.transact(TRANSACTION_transact, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain.recycle();
                    obtain2.recycle();
                }
            }

            public final IBinder asBinder() {
                return this.remote;
            }
        }

        public static void connect(IBinder iBinder ,IBinder iBinder2) throws  RemoteException {
            Parcel obtain = Parcel.obtain();
            Parcel obtain2 = Parcel.obtain();
            try {
                obtain.writeInterfaceToken(DESCRIPTOR);
                obtain.writeStrongBinder(iBinder2);
                iBinder.transact(TRANSACTION_register, obtain, obtain2, 0);
                obtain2.readException();
            } finally {
                obtain.recycle();
                obtain2.recycle();
            }

        }

        public static IRemoteService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IRemoteService)) {
                return new ParcelableTransferProxy(iBinder);
            }
            return (IRemoteService) queryLocalInterface;
        }

        protected boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case TRANSACTION_transact:
                    Parcelable parcelable;
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean z = parcel.readInt() != 0;
                    String readString = parcel.readString();
                    try {
                        Class cls = Class.forName(readString, false, IRemoteService.class.getClassLoader());
                        if (!Parcelable.class.isAssignableFrom(cls)) {
                            throw new RuntimeException(readString + " not found CREATOR.");
                        }
                        try {
                            Field creatorField = cls.getField("CREATOR");
                            if (!Modifier.isStatic(creatorField.getModifiers())
                                    || !Parcelable.Creator.class.isAssignableFrom(creatorField.getType())) {
                                throw new RuntimeException(readString + " not found CREATOR.");
                            }
                            Object created = ((Parcelable.Creator) creatorField.get(null)).createFromParcel(parcel);
                            if (!(created instanceof Parcelable)) {
                                throw new RuntimeException(readString + " not found CREATOR.");
                            }
                            parcelable = (Parcelable) created;
                        } catch (NoSuchFieldException e) {
                            throw new RuntimeException(readString + " not found CREATOR.");
                        } catch (IllegalAccessException e2) {
                            throw new RuntimeException(readString + " not found CREATOR.");
                        }
                    } catch (ClassNotFoundException e3) {
                        throw new RuntimeException(readString + " not found.");
                    }
                    transact(z, parcelable);
                    return true;
                case TRANSACTION_register:
                    parcel.enforceInterface(DESCRIPTOR);
                    onConnect(asInterface(parcel.readStrongBinder()));
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    parcel2.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }
        public void onConnect(IRemoteService iRemoteService){

        }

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
