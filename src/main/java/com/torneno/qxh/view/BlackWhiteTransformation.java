/*
 * A Glide BitmapTransformation that turns the source image grey and crops it. The pixels are read
 * into an int array, and each is replaced by an opaque grey taken from a weighted sum of its red,
 * green and blue. The result is written to a new RGB_565 bitmap, and ThumbnailUtils crops it to a
 * fixed 380×460. The outWidth and outHeight that Glide passes in are not used.
 */
package com.torneno.qxh.view;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class BlackWhiteTransformation extends BitmapTransformation {
    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {

        return convertToBlackWhite(toTransform);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

    }


    // 转为黑白
    private Bitmap convertToBlackWhite(Bitmap bmp) {
        int pixR = 0;
        int pixG = 0;
        int pixB = 0;

        // These weights sum to 1.0, so pure white stays at 255.
        double alpha = 0.3;
        double beta = 0.59;
        double gema = 0.11;

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];

        bmp.getPixels(pixels, 0, width, 0, 0, width, height);

        int gray = 0;

        for (int i = 0; i < height; i++) {
            for (int k = 0; k < width; k++) {
                int grey = pixels[width * i + k];

                // 分离三原色
                pixR = ((grey & 0xFF0000) >> 16);
                pixG = ((grey & 0xFF00) >> 8);
                pixB = (grey & 0xFF);

                // Example: pure red 0xFFFF0000 gives R 255, G 0 and B 0, so gray = (int) 76.5 =
                // 76.
                gray = (int) (pixR * alpha + pixG * beta + pixB
                        * gema);
                // Alpha is forced to 255 and the grey is copied into all three channels, so gray
                // 76 becomes 0xFF4C4C4C and any transparency in the source is lost.
                gray = (255 << 24) | (gray << 16) | (gray << 8) | gray;
                pixels[width * i + k] = gray;
            }
        }

        // RGB_565 stores no alpha channel.
        Bitmap newBmp = Bitmap.createBitmap(width, height,
                Bitmap.Config.RGB_565);
        newBmp.setPixels(pixels, 0, width, 0, 0, width, height);
        // 裁剪为缩略图
        return ThumbnailUtils.extractThumbnail(newBmp, 380, 460);
    }

}
