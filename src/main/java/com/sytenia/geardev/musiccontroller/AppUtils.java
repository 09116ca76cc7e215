/*
 * Static helpers for the message format and cover images: createJson wraps a type and a data
 * string into a two-field JSON object, and encodeBase64Image turns a bitmap into base64 PNG text.
 */
package com.sytenia.geardev.musiccontroller;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * The data is stored as a string, so nested JSON arrives as escaped text. For example,
     * ("volume", "7") gives {"type":"volume","data":"7"}.
     */
    public static String createJson(String type, String data) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", type);
        object.put("data", data);
        return object.toString();
    }

    public static String encodeBase64Image(Bitmap largeBitmap) {
        // Scale bitmap
        int width = 128;
        int height = 128;
        // The image is scaled to 128×128 whatever its aspect ratio. Because PNG is lossless, the
        // quality value 80 has no effect.
        Bitmap bitmap = Bitmap.createScaledBitmap(largeBitmap, width, height, true);

        // Compress bitmap to PNG format
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        // Base64 encode the byte array
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

        return encoded;
    }
}
