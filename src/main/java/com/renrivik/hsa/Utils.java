/*
 * Keeps one random UUID per install in private preferences and turns byte arrays into hex text.
 */
package com.renrivik.hsa;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Device id and hex helpers.
 */
public class Utils {
    private static final String PREFS_NAME = "device";
    private static final String UUID_KEY = "uuid";

    //本次安装的唯一标识，首次调用时生成并保存
    public static synchronized String getUniqueID(Context context) {
        // The method is synchronized on the class, so two concurrent first calls cannot each
        // create and store a different id; commit writes before returning.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = sp.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(UUID_KEY, uuid).commit();
        }
        return uuid;
    }

    //字节数组转小写十六进制
    public static String byte2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff maps a negative byte into 0 to 255, so -1 gives ff, and %02x pads,
            // so every byte gives exactly two digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
