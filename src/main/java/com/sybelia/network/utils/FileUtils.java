/*
 * Reads a whole file into a byte array by copying 4 KB chunks into an in-memory stream.
 */
package com.sybelia.network.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public final class FileUtils
{
    final static public byte[] readFile(String filePath) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 4);
        FileInputStream in = new FileInputStream(filePath);

        byte[] buffer = new byte[1024 * 4];
        int h = 0;

        // A read can return fewer than 4096 bytes, so only the first h bytes are written each
        // time, until read returns -1.
        while ((h = in.read(buffer)) != -1) {
            bos.write(buffer, 0, h);
        }

        in.close();

        byte[] content = bos.toByteArray();

        bos.close();

        return content;
    }
}
