/*
 * Stand-in for the platform's native JPEG encoder behind YuvImage.compressToJpeg, which
 * Robolectric leaves unimplemented (it writes nothing), as a Robolectric shadow (registered in
 * robolectric.properties). It encodes the NV21 pixels of the given rectangle with javax.imageio,
 * at the given quality.
 */
package com.dravaren.stubs.robolectric;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage mReal;

    /**
     * NV21 only: the Y plane, then interleaved V and U at half resolution. Returns false for
     * another format, a rectangle outside the image or a stream that fails.
     */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        int width = mReal.getWidth();
        int height = mReal.getHeight();
        if (mReal.getYuvFormat() != ImageFormat.NV21 || rectangle.left < 0 || rectangle.top < 0
                || rectangle.right > width || rectangle.bottom > height || rectangle.isEmpty()) {
            return false;
        }
        if (quality < 0 || quality > 100) {
            throw new IllegalArgumentException("quality must be 0..100");
        }
        byte[] yuv = mReal.getYuvData();
        int[] strides = mReal.getStrides();
        int chroma = strides[0] * height;
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_3BYTE_BGR);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int lum = yuv[y * strides[0] + x] & 0xff;
                int uv = chroma + (y / 2) * strides[1] + (x & ~1);
                int v = (uv < yuv.length ? yuv[uv] & 0xff : 128) - 128;
                int u = (uv + 1 < yuv.length ? yuv[uv + 1] & 0xff : 128) - 128;
                int r = clamp(lum + 1.402 * v);
                int g = clamp(lum - 0.344 * u - 0.714 * v);
                int b = clamp(lum + 1.772 * u);
                image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
