/*
 * Bitmap helpers for debug images: red rectangle outlines or dots drawn onto pictures, and frames
 * turned by a rotation followed by an optional mirror flip.
 */
package com.dravaren.basesdk.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.Nullable;

import java.util.List;

public class BitmapUtils {
    /**
     * Flip codes for rotateAndFlipBitmap. Any value other than 1 or 2 adds no mirror.
     */
    public static final int FLIP_NONE = 0;
    public static final int FLIP_HORIZONTAL = 1;
    public static final int FLIP_VERTICAL = 2;

    /**
     * The image at path with the rectangles drawn on it (red outlines); null when it can't be read.
     */
    @Nullable
    public static Bitmap drawBmpWithRectList(String path, @Nullable List<Rect> rects) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return null;
        }
        // decodeFile can return an immutable bitmap, and a Canvas needs a mutable one, so a
        // mutable ARGB_8888 copy is drawn on and returned instead.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (rects != null) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            for (Rect rect : rects) {
                canvas.drawRect(rect, paint);
            }
        }
        return bitmap;
    }

    /**
     * Draws a filled red dot into the mutable bitmap.
     */
    public static void drawPoint(Bitmap bitmap, float x, float y, int radius) {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        new Canvas(bitmap).drawCircle(x, y, radius, paint);
    }

    /**
     * Rotates by degrees (clockwise), then flips (FLIP_HORIZONTAL, FLIP_VERTICAL); null stays null.
     */
    public static Bitmap rotateAndFlipBitmap(Bitmap bitmap, int degrees, int flipType) {
        // When nothing needs doing, the same object comes back, not a copy. For example, 360 or
        // -720 degrees with FLIP_NONE returns the input itself.
        if (bitmap == null || (degrees % 360 == 0 && flipType == FLIP_NONE)) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // The scale is post-applied after the rotation, so the mirror acts on the already turned
        // picture. With 90 degrees and FLIP_HORIZONTAL, the rotated image is swapped left to
        // right.
        matrix.postRotate(degrees);
        if (flipType == FLIP_HORIZONTAL) {
            matrix.postScale(-1, 1);
        } else if (flipType == FLIP_VERTICAL) {
            matrix.postScale(1, -1);
        }
        // createBitmap sizes and offsets the result to fit the transformed bounds, so a 90-degree
        // turn of a 640x480 frame gives 480x640. Filtering smooths angles that are not right
        // angles.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
