package com.dravaren.basesdk.recognize.alg;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Frame state of the camera preview (NV21 or I420: the luma plane comes first). It works on the
 * luma downscaled by an integer factor so the longer side is at most 640, split into 16x16 cells;
 * a cell has changed between two frames when at least 6 of its pixels differ by more than 48.
 * <p>
 * detect: 0 still, 1 moving (at least i_move cells changed since the last frame), 2 too dark,
 * 3 too bright (mean luma, checked when i_quality is not 0).
 * buildContext (still frames only, and only when something changed since the last upload),
 * against the page reference (the frame last sent for book recognition):
 * 0 nothing new; 1 book recognition (no page known, or more than 40% of the cells changed);
 * 2 finger detection (up to 10% changed on a known page); 3 both (in between). A scene that stays
 * unchanged is sent for book recognition again after 30 still frames without an upload.
 * The other constructor values tune the native detector and are not used here.
 */
public class VTStateDetector {
    public static final int STATE_STILL = 0;
    public static final int STATE_MOVING = 1;
    public static final int STATE_DARK = 2;
    public static final int STATE_BRIGHT = 3;

    public static final int UPLOAD_NONE = 0;
    public static final int UPLOAD_BRS = 1;
    public static final int UPLOAD_FDS = 2;
    public static final int UPLOAD_BOTH = 3;

    private static final int MAX_SIDE = 640;
    private static final int CELL = 16;
    private static final int PIXEL_DIFF = 48;
    private static final int CELL_PIXELS = 6;
    private static final int DARK = 16;
    private static final int BRIGHT = 250;
    private static final float FINGER_MAX = 0.10f;
    private static final float PAGE_MIN = 0.40f;
    private static final int RECHECK_FRAMES = 30;
    private static final int JPEG_QUALITY = 90;

    /**
     * Size of the last image getImage made.
     */
    public static int retWidth;
    public static int retHeight;

    private final int mWidth;
    private final int mHeight;
    private final int mScale;
    private final int mMove;
    private final boolean mQuality;

    private byte[] mCurrent;
    private byte[] mPrevious;
    private byte[] mLastSent;
    private byte[] mPageRef;
    private boolean mPageKnown;
    private int mIdleFrames;
    private int mState = STATE_MOVING;
    private int mBrightness;
    private int mDecision;
    private float mChanged;
    private int mBrsState = -1;
    private int mFdsState = -1;

    public VTStateDetector(int w, int h, int i_move, int i_quality, int i_align, int i_direct,
                           int image_blur_level, int face_brightness, int v_brightness,
                           int track_x, int w_x, int w_y, int y_x) {
        mWidth = w;
        mHeight = h;
        mScale = (Math.max(w, h) + MAX_SIDE - 1) / MAX_SIDE;
        mMove = Math.max(1, i_move);
        mQuality = i_quality != 0;
    }

    /**
     * Takes a frame and returns its state (STATE_*).
     */
    public int detect(byte[] frame) {
        mPrevious = mCurrent;
        mCurrent = downscale(frame, mWidth / mScale * (mHeight / mScale));
        long sum = 0;
        for (byte b : mCurrent) {
            sum += b & 0xff;
        }
        mBrightness = (int) (sum / mCurrent.length);
        if (mQuality && mBrightness < DARK) {
            return STATE_DARK;
        }
        if (mQuality && mBrightness > BRIGHT) {
            return STATE_BRIGHT;
        }
        return mPrevious == null || changedCells(mCurrent, mPrevious) >= mMove ? STATE_MOVING : STATE_STILL;
    }

    /**
     * Records the frame state; a deviceState of 1 (re-init) forgets the page and the last upload.
     */
    public void updateImgState(int dState, int deviceState) {
        mState = dState;
        if (deviceState == 1) {
            mPageRef = null;
            mLastSent = null;
            mPageKnown = false;
        }
    }

    /**
     * The upload decision for the last detected frame (UPLOAD_*).
     */
    public int buildContext() {
        mDecision = decide();
        if (mDecision == UPLOAD_NONE && mState == STATE_STILL && ++mIdleFrames >= RECHECK_FRAMES) {
            mDecision = UPLOAD_BRS;
        }
        if (mDecision != UPLOAD_NONE) {
            mLastSent = mCurrent;
            mIdleFrames = 0;
        }
        if (mDecision == UPLOAD_BRS || mDecision == UPLOAD_BOTH) {
            mPageRef = mCurrent;
            mPageKnown = true;
        }
        return mDecision;
    }

    private int decide() {
        mChanged = 0;
        if (mState != STATE_STILL || mCurrent == null) {
            return UPLOAD_NONE;
        }
        if (mLastSent != null && changedCells(mCurrent, mLastSent) < mMove) {
            return UPLOAD_NONE;
        }
        if (mPageRef == null || !mPageKnown) {
            return UPLOAD_BRS;
        }
        int changed = changedCells(mCurrent, mPageRef);
        mChanged = changed / (float) cellCount();
        if (changed < mMove) {
            // back to the page as it was recognised: nothing to ask
            mLastSent = mCurrent;
            return UPLOAD_NONE;
        }
        if (mChanged > PAGE_MIN) {
            return UPLOAD_BRS;
        }
        return mChanged <= FINGER_MAX ? UPLOAD_FDS : UPLOAD_BOTH;
    }

    /**
     * Context of the last decision, sent with the upload.
     */
    public String getJson() {
        return "{\"dState\":" + mState + ",\"uploadDst\":" + mDecision + ",\"brightness\":" + mBrightness
                + ",\"changed\":" + mChanged + ",\"brsState\":" + mBrsState + ",\"fdsState\":" + mFdsState + "}";
    }

    /**
     * The frame's luma, downscaled, as a gray JPEG of retWidth x retHeight.
     */
    public byte[] getImage(byte[] frame) {
        retWidth = mWidth / mScale;
        retHeight = mHeight / mScale;
        byte[] nv21 = downscale(frame, retWidth * retHeight * 3 / 2);
        Arrays.fill(nv21, retWidth * retHeight, nv21.length, (byte) 128);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, retWidth, retHeight, null)
                .compressToJpeg(new Rect(0, 0, retWidth, retHeight), JPEG_QUALITY, jpeg);
        return jpeg.toByteArray();
    }

    /**
     * Result of a book recognition: an empty result means no page was recognised, so the next
     * upload asks for the book again.
     */
    public void updateBrsState(String imagePath, String recoResultJson) {
        mPageKnown = recoResultJson != null && !recoResultJson.isEmpty();
        mBrsState = mPageKnown ? 0 : 1;
    }

    public void updateBrsState(String imagePath, String recoResultJson, int fingerState) {
        updateBrsState(imagePath, recoResultJson);
        mFdsState = fingerState;
    }

    /**
     * Result of a finger detection, reported in the next context.
     */
    public void updateFdsState(int fdState, int imgBrightState) {
        mFdsState = fdState;
    }

    /**
     * The downscaled luma, at the start of an array of the given length.
     */
    private byte[] downscale(byte[] frame, int length) {
        int w = mWidth / mScale;
        int h = mHeight / mScale;
        byte[] out = new byte[length];
        int area = mScale * mScale;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sum = 0;
                for (int dy = 0; dy < mScale; dy++) {
                    int row = (y * mScale + dy) * mWidth + x * mScale;
                    for (int dx = 0; dx < mScale; dx++) {
                        sum += frame[row + dx] & 0xff;
                    }
                }
                out[y * w + x] = (byte) (sum / area);
            }
        }
        return out;
    }

    private int cellCount() {
        int w = mWidth / mScale;
        int h = mHeight / mScale;
        return ((w + CELL - 1) / CELL) * ((h + CELL - 1) / CELL);
    }

    private int changedCells(byte[] a, byte[] b) {
        int w = mWidth / mScale;
        int h = mHeight / mScale;
        int changed = 0;
        for (int cy = 0; cy < h; cy += CELL) {
            for (int cx = 0; cx < w; cx += CELL) {
                int count = 0;
                for (int y = cy; y < Math.min(cy + CELL, h); y++) {
                    for (int x = cx; x < Math.min(cx + CELL, w); x++) {
                        int i = y * w + x;
                        if (Math.abs((a[i] & 0xff) - (b[i] & 0xff)) > PIXEL_DIFF) {
                            count++;
                        }
                    }
                }
                if (count >= CELL_PIXELS) {
                    changed++;
                }
            }
        }
        return changed;
    }
}
