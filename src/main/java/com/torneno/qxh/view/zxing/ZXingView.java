/*
 * Supplies QRCodeView's decoding step. A single MultiFormatReader, configured once in the
 * constructor, turns the luminance of each NV21 frame, whole or cropped to the scan box, into
 * text.
 */
package com.torneno.qxh.view.zxing;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.torneno.qxh.view.zxing.core.QRCodeView;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scanner that reads QR codes and EAN-13 (ISBN) bar codes from the camera's NV21 frames with ZXing.
 */
public class ZXingView extends QRCodeView {

    private final MultiFormatReader mMultiFormatReader = new MultiFormatReader();

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limiting the reader to these two formats keeps it from trying every other barcode type
        // on each frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        mMultiFormatReader.setHints(hints);
    }

    @Override
    protected String processData(byte[] data, int width, int height, Rect scanBox) {
        // NV21 begins with the full-size Y plane, so the source reads only grey values. With a
        // scan box it crops to that rectangle, which must lie inside the frame.
        PlanarYUVLuminanceSource source = scanBox == null
                ? new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
                : new PlanarYUVLuminanceSource(data, width, height, scanBox.left, scanBox.top,
                scanBox.width(), scanBox.height(), false);
        try {
            return mMultiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // A frame with no readable code gives null, which QRCodeView treats as a miss and asks
            // for the next frame.
            return null;
        } finally {
            // Reset runs after both success and failure, so state from one decode does not carry
            // into the next frame.
            mMultiFormatReader.reset();
        }
    }
}
