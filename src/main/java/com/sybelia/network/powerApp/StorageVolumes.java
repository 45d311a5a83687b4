/*
 * Gets the system StorageManager and resolves its getVolumeList method by reflection once, in the
 * constructor. It then invokes that method on demand and returns the volume objects as an untyped
 * array, which StoragePathUtils.getStorageVolumePath can turn into paths.
 */
package com.sybelia.network.powerApp;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class StorageVolumes {

    private StorageManager storageManager;
    private Method volumeMethod;
    private Context context;


    public StorageVolumes(Context context) {
        this.context = context;
        if (this.context != null) {
            storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                volumeMethod = storageManager.getClass().getMethod("getVolumeList");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns null when the invocation fails. That includes a null context or a failed lookup in
     * the constructor: volumeMethod is then still null, and the resulting NullPointerException is
     * caught here.
     */
    public final Object[] getVolumeList() {
        Object[] volumeList = null;
        try {
            volumeList = (Object[]) volumeMethod.invoke(storageManager);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return volumeList;
    }
}
