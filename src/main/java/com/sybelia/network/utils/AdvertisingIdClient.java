/*
 * Fetches the advertising ID and limit-ad-tracking flag from the Google Play services identifier
 * service over Binder. The caller must be off the main thread and have the Play Store package
 * installed. It binds with BIND_AUTO_CREATE, then blocks on a single-use connection until
 * onServiceConnected hands over the binder. A proxy sends raw Parcel transactions for the ID and
 * the flag, and the service is unbound in finally whether or not they succeed.
 */
package com.sybelia.network.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public final class AdvertisingIdClient {

  public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) throws Exception {
    AdvertisingIdConnection connection;
    // ServiceConnection callbacks arrive on the main thread, so waiting for the binder there would
    // block the very callback that supplies it.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Cannot be called from the main thread");
    } else {
      try {
        PackageManager pm = context.getPackageManager();
        // getPackageInfo throws NameNotFoundException when the package is absent, and that
        // exception reaches the caller unchanged.
        pm.getPackageInfo("com.android.vending", 0);
      } catch (Exception e) {
        throw e;
      }
      // Initialize the connection service for retrieving the advertising ID
      connection = new AdvertisingIdConnection();
      Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
      intent.setPackage("com.google.android.gms");
      boolean bindStatus = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
      if (!bindStatus) {
        throw new IOException("Google Play connection failed");
      }
      try {
        // getBinder blocks until onServiceConnected has queued the binder.
        AdvertisingIdBinderProxy binderProxy = new AdvertisingIdBinderProxy(connection.getBinder());
        // The ID is read before the flag, and both go through the same binder while the service is
        // still bound.
        return new AdvertisingIdInfo(binderProxy.getId(),
                binderProxy.isLimitAdTrackingEnabled(true));
      } catch (Exception exception) {
        throw exception;
      } finally {
        // Unbind from the service
        context.unbindService(connection);
      }
    }
  }

  /**
   * Immutable result holder; its package-private constructor lets only code in this package create
   * it.
   */
  public static final class AdvertisingIdInfo {
    private final String advertisingId;
    private final boolean limitAdTracking;

    AdvertisingIdInfo(String advertisingId, boolean limitAdTracking) {
      this.advertisingId = advertisingId;
      this.limitAdTracking = limitAdTracking;
    }

    public final String getId() {
      return advertisingId;
    }

    public final boolean isLimitAdTrackingEnabled() {
      return limitAdTracking;
    }

  }

  /**
   * Each call obtains a request and a reply Parcel, writes the interface token, transacts, and
   * recycles both Parcels in finally.
   */
  private static final class AdvertisingIdBinderProxy implements IInterface {

    private IBinder binder;

    public AdvertisingIdBinderProxy(IBinder binder) {
      this.binder = binder;
    }

    @Override
    public final IBinder asBinder() {
      return binder;
    }

    public final String getId() throws RemoteException {
      Parcel parcelObject = Parcel.obtain();
      Parcel replyObject = Parcel.obtain();
      try {
        // The token must match the descriptor the remote service checks before it accepts the
        // request.
        parcelObject.writeInterfaceToken("com.google.android.gms.ads.identifier.internal" +
                ".IAdvertisingIdService");
        // The reply to transaction code 1 is read as a single string.
        binder.transact(1, parcelObject, replyObject, 0);
        // If the service reported an exception, it is rethrown here before any payload is read.
        replyObject.readException();
        return replyObject.readString();
      } finally {
        replyObject.recycle();
        parcelObject.recycle();
      }
    }

    public final boolean isLimitAdTrackingEnabled(boolean enabled) throws RemoteException {
      boolean result = true;
      Parcel parcelObject = Parcel.obtain();
      Parcel replyObject = Parcel.obtain();
      try {
        parcelObject.writeInterfaceToken("com.google.android.gms.ads.identifier.internal" +
                ".IAdvertisingIdService");
        // The boolean argument is sent as the int 1 or 0.
        parcelObject.writeInt(enabled ? 1 : 0);
        binder.transact(2, parcelObject, replyObject, 0);
        replyObject.readException();
        // Only a reply of 0 gives false, and any other int gives true.
        if (replyObject.readInt() == 0)
          result = false;
        return result;
      } finally {
        replyObject.recycle();
        parcelObject.recycle();
      }
    }

  }

  /**
   * Turns the asynchronous bind callback into a blocking hand-off through a queue that holds one
   * binder.
   */
  private static final class AdvertisingIdConnection implements ServiceConnection {

    /**
     * Makes getBinder single-use, so a second call throws IllegalStateException.
     */
    boolean connectionUsed = false;

    private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      try {
        // put waits if an earlier binder is still queued and has not been taken.
        this.binderQueue.put(service);
      } catch (InterruptedException localInterruptedException) {

      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      //Not required in this implementation
    }

    public final IBinder getBinder() throws InterruptedException {
      if (this.connectionUsed) {
        throw new IllegalStateException();
      }
      this.connectionUsed = true;
      return this.binderQueue.take();
    }

  }

}
