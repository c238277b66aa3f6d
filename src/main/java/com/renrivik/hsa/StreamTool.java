/*
 * Reads a stream to its end in 4096-byte chunks and returns all the bytes; an empty stream gives
 * an empty array.
 */
package com.renrivik.hsa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class StreamTool {
    //读取整个输入流
    public static byte[] read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // The stream is left open, so closing it stays with the caller.
        while ((len = inputStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        return outStream.toByteArray();
    }
}
