/*
 * Reads a storage volume's path by calling its public no-argument getPath method through
 * reflection, so the argument can be any object that exposes one. Any failure is printed, and path
 * keeps its initial value as the result.
 */
package com.sybelia.network.powerApp;

import java.lang.reflect.InvocationTargetException;

public final class StoragePathUtils {

    public static String getStorageVolumePath(Object volumeObject) {
        String path = "";
        try {
            path = (String) volumeObject.getClass().getMethod("getPath").invoke(volumeObject);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

}
