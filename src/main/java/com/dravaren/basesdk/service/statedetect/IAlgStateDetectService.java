/*
 * Declares per-frame state detection over preview frames: initParams takes the preview size and
 * tuning values, detectFrame answers each frame with an UploadInfo, and the update methods feed
 * recognition and finger results back in.
 */
package com.dravaren.basesdk.service.statedetect;

import com.dravaren.basesdk.service.base.IBaseService;

/**
 * Frame state: decides per preview frame whether and what to upload.
 */
public interface IAlgStateDetectService extends IBaseService {
    UploadInfo detectFrame(byte[] i420Frame);

    void initParams(int previewWidth, int previewHeight, int i_move, int i_quality, int i_align, int i_direct);

    /**
     * Extended overload taking the settings below along with the six of the shorter one.
     */
    void initParams(int previewWidth, int previewHeight,
                    int i_move, int i_quality, int i_align, int i_direct,
                    int image_blur_level, int face_brightness, int v_brightness,
                    int track_x, int w_x, int w_y, int y_x);

    void updateBrsState(String imagePath, String recoResultJson);

    void updateBrsState(String imagePath, String recoResultJson, int fingerState);

    void updateFdsState(int fdState, int imgBrightState);

    void reInit();

    void updateFingerSupportFlag(boolean support);
}
