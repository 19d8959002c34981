/*
 * Encodes text as a QR code with ZXing's QRCodeWriter and copies the resulting bit matrix pixel by
 * pixel into a black-and-white ARGB_8888 bitmap. Any encoding failure is logged and gives null.
 */
package com.torneno.qxh.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR code bitmaps of a given width and height.
 */
public class QRCodeUtils {
    private static final String TAG = "QRCodeUtils";

    /**
     * Black on white, null when the content cannot be encoded.
     */
    public static Bitmap generateBitmap(Context context, String content, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // A quiet zone of one module rather than ZXing's default of four, so the code fills
            // more of the bitmap.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // The matrix can be larger than the requested size when the content needs more modules
            // than width and height allow, so its own size is used.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Row-major index: with w = 200, the pixel at x = 3, y = 2 goes to 2 * 200 + 3
                    // = 403.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            LogUtils.e(TAG, "generateBitmap: " + e.getMessage());
            return null;
        }
    }
}
