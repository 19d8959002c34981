/*
 * Debug hooks of the camera pipeline: raw frames, book recognition results or failures, and
 * fingertip points with absolute and relative coordinates, or finger failures.
 */
package com.dravaren.basesdk.api;

import com.dravaren.basesdk.service.loc.impl.alg.Point2f;

public interface FingerDebugCallback {
    void onImageData(byte[] jpeg);

    void onRecognize(int bookId, int pageId, String imageId);

    void onRecognizeFail(int errCode, byte[] jpeg);

    /**
     * @param flag 1 brs, 2 fds, 3 both
     */
    void onFingerPoint(byte[] jpeg, int flag, byte[] locInfo, Point2f[] abs, Point2f[] rel);

    /**
     * @param flag 2: several fingers
     */
    void onFingerFail(int flag);
}
