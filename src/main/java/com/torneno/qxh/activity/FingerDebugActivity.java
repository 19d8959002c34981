/*
 * Debug screen for finger-point reading that shows what the SDK detects and lets a tester tune it.
 * It registers itself as the SDK's finger debug callback between resume and stop. It opens the
 * camera and starts recognition from onResume or when the preview surface is created, but only
 * while that surface exists. Recognition callbacks load a per-book JSON config, draw that page's
 * rectangular frames on the base image and record the image id. Finger callbacks draw the first
 * detected point on the uploaded frame, the preview circle and the base image, and write
 * coordinates and hit frame indexes to text views. When the save checkbox is ticked, images and
 * loc data are written to external storage.
 */
package com.torneno.qxh.activity;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.torneno.qxh.R;
import com.torneno.qxh.preview.VTCameraCtrl;
import com.torneno.qxh.preview.VTCameraPreview;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.ScreenUtil;
import com.torneno.qxh.view.ratio.AspectRatioFrameView;
import com.torneno.qxh.view.ratio.AspectRationCircleView;
import com.torneno.qxh.view.ratio.FingerDebugImageView;
import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.api.FingerDebugCallback;
import com.dravaren.basesdk.common.utils.BitmapUtils;
import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.basesdk.service.loc.impl.alg.Point2f;
import com.dravaren.vtbrsdk.model.audio.FingerAudioBean;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.dravaren.vtbrsdk.utils.ShapeUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.jessyan.autosize.AutoSizeConfig;

/**
 * <p>
 *     点读效果调试
 * </p>
 */
public class FingerDebugActivity extends BRBaseActivity implements FingerDebugCallback, View.OnClickListener {

    private static final String TAG = FingerDebugActivity.class.getSimpleName();
    /**
     * %s is filled with the recognised image id, so each page's base picture is looked up as
     * <imageId>.jpg in the previewimage folder.
     */
    private static final String PREVIEW_PICS_PATH = Environment.getExternalStorageDirectory().getPath() + "/previewimage/%s.jpg";
    /**
     * All debug captures, success and failure alike, go into this one folder, with file names that
     * start with the current time in milliseconds.
     */
    private static final String LOC_DEBUG_PATH = Environment.getExternalStorageDirectory().getPath() + "/loc-debug/";
    /**
     * Static and public, so the value is not tied to one instance; it mirrors the save checkbox,
     * is read in initView and on each click, and is checked by both debug-save paths before
     * anything is written.
     */
    public static boolean SAVE_DEBUG = false;

    private AspectRatioFrameView fvUpload;
    private FingerDebugImageView ivNormal;
    private TextView tvState;
    private TextView tvAbsolutePoint;
    private TextView tvRelativePoint;
    private TextView tvFrameIds;
    private AspectRationCircleView fvPreviewCircleImageView;
    private EditText etThresh;
    private EditText etDelay;
    private EditText etConfirmDelay;
    private Button btnChange;
    private CheckBox cbFingerSave;
    private Button btnChangeOffset;
    private EditText etXOffset;
    private EditText etYOffset;
    private VTCameraPreview svPreview;

    /**
     * -1 means no book or page has been shown yet, so the first recognition with any other id
     * loads a config and draws a page.
     */
    private int mBookId = -1;
    private int mPageId = -1;
    /**
     * Set on each successful recognition and used as the middle part of saved debug file names, as
     * in <millis>_<imageId>_brs.jpg.
     */
    private String mImageId = "";        // 用于保存文件区分

    /**
     * Serialises onRecognize so the book id, page id, image id and loaded config change together
     * when recognition callbacks overlap.
     */
    private final Object mRecognizeLock = new Object();
    private EditText mMode;
    private EditText mDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_finger_debug);
        // In landscape, AutoSize scales the layout by height instead of width.
        if (ScreenUtil.isLand(this)) {
            AutoSizeConfig.getInstance().setBaseOnWidth(false);
        }

        // 隐藏状态栏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and clearing in onStop means SDK debug callbacks reach this screen only
        // between resume and stop.
        VTBaseSDKManager.getInstance().setFingerDebugCb(this);

        // openCamera still needs the preview surface; if the surface is not ready yet, the
        // surface-created callback opens the camera instead.
        if (isInitSuccess()) {
            openCamera();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        VTBaseSDKManager.getInstance().setFingerDebugCb(null);
    }

    private void initView() {
        fvUpload = findViewById(R.id.fv_upload);
        ivNormal = findViewById(R.id.fv_normal);
        tvState = findViewById(R.id.tv_state);
        tvAbsolutePoint = findViewById(R.id.tv_point1);
        tvRelativePoint = findViewById(R.id.tv_point2);
        tvFrameIds = findViewById(R.id.tv_frameIds);

        // 实时预览
        svPreview = findViewById(R.id.sv_preview);
        svPreview.setSurfaceStateCallback(mSurfaceStateCallback);
        fvPreviewCircleImageView = findViewById(R.id.fv_preview_circle);

        etThresh = findViewById(R.id.et_thresh);
        etDelay = findViewById(R.id.et_delay);
        etConfirmDelay = findViewById(R.id.et_confirm_delay);

        //指尖模式和阈值设置
        mMode = findViewById(R.id.et_mode);
        mDistance = findViewById(R.id.et_dis);
        btnChange = findViewById(R.id.btn_change);
        // Blank or non-numeric fields fall back to mode 0 and threshold 0.01 through the convert
        // helpers.
        btnChange.setOnClickListener(v -> {
            int mode = FingerDebugActivity.this.convert2Int(mMode.getText().toString());
            float distance = FingerDebugActivity.this.convert2Float(mDistance.getText().toString());
            mVTBRSDKManager.setFingerDetectMode(mode);
            mVTBRSDKManager.setFingerDetectThre(distance);
        });

        cbFingerSave = findViewById(R.id.cb_save);
        cbFingerSave.setOnClickListener(this);
        SAVE_DEBUG = cbFingerSave.isChecked();

        // The surface callbacks pass their holder to this controller, and openCamera hands the
        // controller to the SDK.
        mCameraCtrl = new VTCameraCtrl(this);

        etXOffset = findViewById(R.id.et_x_offset);
        etYOffset = findViewById(R.id.et_y_offset);
        btnChangeOffset = findViewById(R.id.btn_change_offset);
        // Offsets are whole numbers; non-numeric input becomes 0, so x "5" with an empty y field
        // sends (5, 0).
        btnChangeOffset.setOnClickListener(v -> {
            int xOffset = FingerDebugActivity.this.convert2Int(etXOffset.getText().toString());
            int yOffset = FingerDebugActivity.this.convert2Int(etYOffset.getText().toString());
            VTBaseSDKManager.getInstance().setupFingerPointOffset(xOffset, yOffset);
        });

    }

    /**
     * Returns the parsed integer, or 0 when the text is empty or not a number, so the button
     * handlers do not throw on bad input.
     */
    private int convert2Int(String s) {
        int ret = 0;
        try {
            ret = Integer.valueOf(s);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    /**
     * Same pattern as convert2Int, but the fallback is 0.01 rather than 0, so an empty distance
     * field sends a threshold of 0.01.
     */
    private float convert2Float(String s) {
        float ret = 0.01f;
        try {
            ret = Float.valueOf(s);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    @Override
    public void onImageData(byte[] imageData) {
        // Shows the uploaded frame with no finger marker; onFingerPoint redraws the same view with
        // a point.
        fvUpload.drawFrame(imageData);
    }

    /**
     * On a new book the config is loaded first. If loading fails, the method returns before any
     * state changes, so the next callback for that book tries again. A successful load resets
     * mPageId to -1, so page 3 of book 5 followed by page 3 of book 6 still redraws.
     */
    @Override
    public void onRecognize(int bookId, int pageId, String imageId) {
        synchronized (mRecognizeLock) {
            if (mBookId != bookId) {
                if (!loadFingerAudioConfig(bookId)) {
                    return;
                }
                mBookId = bookId;
                mPageId = -1;
            }

            // The base image is rebuilt only when the page or the book changes. Repeat callbacks
            // for the same page keep the current bitmap.
            if (mPageId != pageId) {
                mPageId = pageId;

                /** 获取底图URL，该示例采用写好的本地文件，请接入方自行获取底图替换 */
                String fileName = String.format(PREVIEW_PICS_PATH, imageId);
                LogUtils.d(TAG, "fileName=" + fileName);
                Bitmap bitmap = BitmapUtils.drawBmpWithRectList(fileName, getPageFrames(pageId));
                // When no bitmap is produced, the view keeps its previous image.
                if (bitmap != null) {
                    ivNormal.setBitmap(bitmap);
                }
            }

            // Updated on every successful callback, even for the same page, so saved debug names
            // use the latest image id.
            mImageId = imageId;
        }
    }

    /**
     * Failure images are saved on the calling thread as <millis>_fail_<errCode>.jpg, and only
     * while saving is switched on.
     */
    @Override
    public void onRecognizeFail(int errCode, byte[] debugData) {
        if (!SAVE_DEBUG) {
            return;
        }
        FileUtils.saveFile(debugData, LOC_DEBUG_PATH, System.currentTimeMillis() + "_fail_" + errCode + ".jpg");
    }

    @Override
    public void onFingerPoint(byte[] imageData, int flag, byte[] locInfo, Point2f[] absolutePoint, Point2f[] relativePoint) {
        // Saving runs first but hands off to its own thread, so file writes do not hold up the
        // drawing below.
        saveDebugFile(imageData, flag, locInfo, absolutePoint, relativePoint);

        // Only the first point of each array is drawn; the absolute point goes to both the upload
        // view and the preview circle.
        if (absolutePoint != null) {   // brs成功+fds成功 , fds成功
            LogUtils.i(TAG, "absolutePoints[0]=" + absolutePoint[0]);
            fvUpload.drawFrame(imageData, absolutePoint[0].x, absolutePoint[0].y);
            fvPreviewCircleImageView.drawPoint(imageData, absolutePoint[0].x, absolutePoint[0].y);
        }

        if (relativePoint != null) {    // brs成功 + fds成功才会有该坐标
            LogUtils.i(TAG, "relativePoints[0]=" + relativePoint[0]);
            // The relative point is drawn over the page bitmap built in onRecognize.
            ivNormal.drawPoint(relativePoint[0].x, relativePoint[0].y);
        }
    }


    /**
     * Flag 2 gets a readable label; any other flag is shown as its number.
     */
    @Override
    public void onFingerFail(int flag) {
        String s;
        if (flag == 2) { // 多指
            s = "state: " + "多指";
        } else {    // 未检测到指尖
            s = "state: " + flag;
        }
        tvState.setText(s);
    }

    /**
     * Nothing is written unless SAVE_DEBUG is on. Each call starts a new thread, and the timestamp
     * and mImageId are read when that thread runs. For flag 2 with absolute point (10.0, 20.0) and
     * no relative point, the image is named <millis>_<imageId>_fds_sx_10.0_sy_20.0.jpg, with a
     * matching .loc file beside it. Flags other than 1, 2 and 3 save nothing.
     */
    private void saveDebugFile(byte[] imageData, int flag, byte[] locInfo, Point2f[] absolutePoint, Point2f[] relativePoint) {
        if (!SAVE_DEBUG) {
            return;
        }

        new Thread(() -> {
            String format = System.currentTimeMillis() + "_" + mImageId;
            if (flag == 1) {  // brs 成功
                FileUtils.saveFile(locInfo, LOC_DEBUG_PATH, format + "_brs.loc");
                FileUtils.saveFile(imageData, LOC_DEBUG_PATH, format + "_brs.jpg");
            } else if (flag == 3) {    // brs+fds成功
                FileUtils.saveFile(locInfo, LOC_DEBUG_PATH, format + "_brs&fds.loc");

                String postFix = "";
                if (absolutePoint != null) {    // 带红色指尖的图
                    postFix = "_sx_" + absolutePoint[0].x + "_sy_" + absolutePoint[0].y + "_dx_" + relativePoint[0].x + "_dy_" + relativePoint[0].y;
                }
                FileUtils.saveFile(imageData, LOC_DEBUG_PATH, format + "_brs&fds" + postFix + ".jpg");
            } else if (flag == 2) {   // fds成功
                FileUtils.saveFile(locInfo, LOC_DEBUG_PATH, format + "_fds.loc");
                String postFix = "_sx_" + absolutePoint[0].x + "_sy_" + absolutePoint[0].y;
                // 仅 fds 成功时可能没有相对坐标
                if (relativePoint != null) {
                    postFix += "_dx_" + relativePoint[0].x + "_dy_" + relativePoint[0].y;
                }
                FileUtils.saveFile(imageData, LOC_DEBUG_PATH, format + "_fds" + postFix + ".jpg");
            }
        }).start();
    }

    /**
     * Relative coordinates are cast to int for display, so 12.7 shows as 12, while normal points
     * keep their decimals. A null index array leaves only the label. The return value is whatever
     * the base class decides.
     */
    @Override
    public boolean onFingerDetectSuccess(Point2f[] normalPoints, Point2f[] relativePoints, @Nullable int[] frameIndexes, @Nullable String[] frameNames) {
        String frameIndex = "";
        if (frameIndexes != null) {
            LogUtils.d(TAG, "frameIndex=" + Arrays.toString(frameIndexes));
            frameIndex = Arrays.toString(frameIndexes);
        }
        tvFrameIds.setText("命中框:" + frameIndex);
        if (normalPoints != null) {
            String status = "p1:{x=" + normalPoints[0].x + ", y=" + normalPoints[0].y + "}";
            tvAbsolutePoint.setText(status);
        }

        if (relativePoints != null) {
            String status = "p2:{x=" + (int) relativePoints[0].x + ", y=" + (int) relativePoints[0].y + "}";
            tvRelativePoint.setText(status);
        }

        return super.onFingerDetectSuccess(normalPoints, relativePoints, frameIndexes, frameNames);
    }

    /**
     * The base class handles the failure first; the preview circle is then given no image and -1
     * coordinates. The null check covers a failure reported before the view is bound.
     */
    @Override
    public void onFingerDetectFail(int errCode, String errMsg) {
        super.onFingerDetectFail(errCode, errMsg);
        if (fvPreviewCircleImageView != null) {
            fvPreviewCircleImageView.drawPoint(null, -1, -1);
        }
    }

    /**
     * Config of the current book; it is set to null before each parse, so a read error leaves no
     * config rather than the previous book's.
     */
    @Nullable
    private FingerAudioBean mFingerAudioBean;

    /**
     * 加载音频json配置文件
     */
    public boolean loadFingerAudioConfig(int bookId) {
        // Returns false when no path is known or the file does not exist, which keeps the old
        // config, or when reading throws, which leaves no config; onRecognize then keeps the
        // previous book id.
        String jsonPath = PathUtils.getFingerAudioConfigPath(this, bookId);
        if (jsonPath == null) {
            return false;
        }

        File jsonFile = new File(jsonPath);
        if (!jsonFile.exists()) {
            return false;
        }

        LogUtils.d(TAG, "finger json path: " + jsonFile.getAbsolutePath());
        mFingerAudioBean = null;
        // try-with-resources closes the reader, and the FileReader under it, whether parsing
        // succeeds or throws.
        try (JsonReader reader = new JsonReader(new FileReader(jsonFile))) {
            mFingerAudioBean = new Gson().fromJson(reader, FingerAudioBean.class);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e(TAG, "exception: " + e.getMessage());

            return false;
        }

        return true;
    }

    /**
     * 获取底图框数据
     */
    private List<Rect> getPageFrames(int pageId) {
        // Returns the rectangles of the first page entry whose id matches, or null when no config
        // is loaded or no page matches.
        if (mFingerAudioBean == null) {
            return null;
        }

        for (FingerAudioBean.PagesBean pagesBean : mFingerAudioBean.getPages()) {
            if (pagesBean.getPageId() == pageId) {
                return getRectFromFrames(pagesBean.getFrames());
            }
        }

        return null;
    }

    /**
     * 解析指令集中的矩形框数据
     */
    private List<Rect> getRectFromFrames(List<FingerAudioBean.PagesBean.FramesBean> framesBeanList) {
        // Null or empty input gives null rather than an empty list.
        if (framesBeanList == null || framesBeanList.size() == 0) {
            return null;
        }

        List<Rect> rectList = new ArrayList<>();
        // 遍历解析全部框
        for (int i = 0; i < framesBeanList.size(); i++) {
            // A frame without a position stops the loop and returns null for the whole page,
            // dropping rectangles already collected.
            FingerAudioBean.PagesBean.FramesBean.PositionBean positionBean = framesBeanList.get(i).getPosition();
            if (positionBean == null) {
                return null;
            }

            List<FingerAudioBean.Shape> shape = positionBean.getShape();
            // Frames with no shape points are skipped and the loop goes on.
            if (shape == null || shape.size() == 0) {
                continue;
            }

            // 是否为矩形框，是则加入矩形框 list
            boolean isRect = ShapeUtils.isRect(shape.get(0), shape.get(1));
            // Shape points 0 and 1 are used as opposite corners, cast to int: (10.6, 20.2) and
            // (110.9, 80.0) become Rect(10, 20, 110, 80). Shapes that ShapeUtils does not judge
            // rectangular are left out.
            if (isRect) {
                rectList.add(new Rect((int) shape.get(0).getX(), (int) shape.get(0).getY(), (int) shape.get(1).getX(), (int) shape.get(1).getY()));
            }
        }

        return rectList;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cb_save) {
            LogUtils.d(TAG, "cb_save: " + cbFingerSave.isChecked());
            SAVE_DEBUG = cbFingerSave.isChecked();
        }
    }

    /**
     * camera view override, begin
     */
    private VTCameraPreview.SurfaceStateCallback mSurfaceStateCallback = new VTCameraPreview.SurfaceStateCallback() {
        // Marks the surface ready and gives its holder to the camera controller before opening,
        // since openCamera does nothing while the flag is false.
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            mSurfaceCreateFlag = true;
            mCameraCtrl.setSurfaceHolder(holder);
            openCamera();
        }

        @Override
        public void onSurfaceChanged() {

        }

        @Override
        public void onSurfaceDestroyed() {
            // The flag is cleared before closing, so a later onResume will not reopen the camera
            // until a new surface is created.
            mSurfaceCreateFlag = false;
            mCameraCtrl.setSurfaceHolder(null);
            closeCamera();
        }
    };

    /**
     * True only between surface creation and destruction; openCamera checks it.
     */
    private boolean mSurfaceCreateFlag = false;

    private void openCamera() {
        // After the camera opens, any playing audio is stopped, and then recognition starts. The
        // open result is only logged.
        if (mSurfaceCreateFlag) {
            boolean isOpenSuc = mVTBRSDKManager.openCamera(mCameraCtrl);
            LogUtils.d(TAG, "openCamera："+isOpenSuc);

            mVTBRSDKManager.stopAllAudio();

            // 开启点读识别，可根据业务场景自行设置时机
            mVTBRSDKManager.startRecognize();
        }
    }

    private void closeCamera() {
        mVTBRSDKManager.closeCamera();
    }

    /**
     * Built in initView; it receives the surface holder from the callbacks above.
     */
    private VTCameraCtrl mCameraCtrl;
    /**
     * camera view override, end
     */


    @Override
    protected void startApp() {

    }

    @Override
    public void showExpiredDialog(boolean b) {

    }

    @Override
    protected void changeUI(int status, int percent) {

    }
}
