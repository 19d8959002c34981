/*
 * Wraps a VTStateDetector so that each camera frame yields an UploadInfo. The UploadInfo gives the
 * detected state, where results should be uploaded and the detector's context JSON, plus a
 * converted image when something is uploaded. initParams must run first because it builds the
 * detector; until then detectFrame returns an empty UploadInfo and the update methods dereference
 * a null detector. reInit and updateFingerSupportFlag only set flags, which detectFrame reads on
 * the next frame.
 */
package com.dravaren.basesdk.service.statedetect.impl;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.recognize.alg.VTStateDetector;
import com.dravaren.basesdk.service.statedetect.IAlgStateDetectService;
import com.dravaren.basesdk.service.statedetect.UploadInfo;

public class AlgStateDetectService implements IAlgStateDetectService {

    private static final String TAG = "AlgStateDetectService";

    private VTStateDetector vtStateDetector;

    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * When false, detectFrame strips the fingertip destination: UPLOAD_FDS becomes UPLOAD_NONE and
     * UPLOAD_BOTH becomes UPLOAD_BRS.
     */
    private boolean mFingerSupportFlag = true;
    /**
     * Set to 1 by reInit and passed to updateImgState on the next frame only, then reset to 0.
     */
    private int mDeviceState = 0;

    public AlgStateDetectService() {
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public void start(@Nullable Context context) {
    }

    @Override
    public void stop() {
    }

    @Override
    public UploadInfo detectFrame(byte[] i420Frame) {
        UploadInfo uploadInfo = new UploadInfo();
        // Without a detector the returned object keeps its defaults: dState 0, uploadDst 0, null
        // JSON and image, width and height 0.
        if (vtStateDetector != null) {
            uploadInfo.dState = vtStateDetector.detect(i420Frame);
            vtStateDetector.updateImgState(uploadInfo.dState, mDeviceState);
            if (mDeviceState == 1) {
                mDeviceState = 0;
            }
            // buildContext runs after the state update, so its destination reflects the frame just
            // detected.
            int buildState = vtStateDetector.buildContext();
            switch (buildState) {
                case VTStateDetector.UPLOAD_BRS:
                    break;
                case VTStateDetector.UPLOAD_FDS:
                    if (!mFingerSupportFlag) buildState = VTStateDetector.UPLOAD_NONE;
                    break;
                case VTStateDetector.UPLOAD_BOTH:
                    if (!mFingerSupportFlag) buildState = VTStateDetector.UPLOAD_BRS;
                    break;
            }
            uploadInfo.uploadDst = buildState;
            // The JSON is taken for every frame, even when nothing is uploaded.
            uploadInfo.algContextJson = vtStateDetector.getJson();
            if (buildState != VTStateDetector.UPLOAD_NONE) {
                // The image is converted only when there is a destination, and width and height
                // are copied from static fields of VTStateDetector after getImage, so this order
                // must stay.
                uploadInfo.imgData = vtStateDetector.getImage(i420Frame);
                uploadInfo.width = VTStateDetector.retWidth;
                uploadInfo.height = VTStateDetector.retHeight;

            }
        }
        return uploadInfo;
    }

    @Override
    public void initParams(int previewWidth, int previewHeight, int i_move, int i_quality, int i_align, int i_direct) {
        // The short form passes 0 for blur, face brightness, v_brightness and track_x, and 4000,
        // 4000 and 800 for w_x, w_y and y_x.
        initParams(previewWidth, previewHeight, i_move, i_quality, i_align, i_direct, 0, 0, 0, 0, 4000, 4000, 800);
    }

    @Override
    public void initParams(int previewWidth, int previewHeight,
                           int i_move, int i_quality, int i_align, int i_direct,
                           int image_blur_level, int face_brightness, int v_brightness,
                           int track_x, int w_x, int w_y, int y_x) {
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        // The detector is created only on the first call; later calls update the stored preview
        // size but leave the existing detector and its parameters unchanged.
        if (vtStateDetector == null) {
            vtStateDetector = new VTStateDetector(previewWidth, previewHeight, i_move, i_quality, i_align,
                    i_direct, image_blur_level, face_brightness, v_brightness, track_x, w_x, w_y, y_x);
        }
    }

    @Override
    public void updateBrsState(String imagePath, String recoResultJson) {
        // There is no null check, so calling any update method before initParams throws
        // NullPointerException.
        vtStateDetector.updateBrsState(imagePath, recoResultJson);
    }

    @Override
    public void updateBrsState(String imagePath, String recoResultJson, int fingerState) {
        vtStateDetector.updateBrsState(imagePath, recoResultJson, fingerState);
    }

    @Override
    public void updateFdsState(int fdState, int imgBrightState) {
        vtStateDetector.updateFdsState(fdState, imgBrightState);
    }

    @Override
    public void reInit() {
        mDeviceState = 1;
    }

    @Override
    public void updateFingerSupportFlag(boolean support) {
        mFingerSupportFlag = support;
    }
}
