/*
 * Keeps a book's per-page finger-reading frames, loaded from a local JSON file or fetched from the
 * cloud service. It sends the shapes of one page to the base SDK as hot spots, and resolves touch
 * points into frames through the SDK hit test. Each load replaces the stored frames and
 * immediately sends hot spots for the requested page. getHitFrames passes only the point,
 * detection mode and threshold to the SDK, while shapes reach it only through sendHotSpots. The
 * returned indexes are looked up in the frame list of the page given to getHitFrames, so both
 * calls should use the same page.
 */
package com.dravaren.vtbrsdk.recognize;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.VTServiceManager;
import com.dravaren.basesdk.service.base.book.BookFingerData;
import com.dravaren.basesdk.service.basecloud.IBaseCloudService;
import com.dravaren.basesdk.service.basecloud.callback.GetBookFingerDataCallback;
import com.dravaren.basesdk.service.basecloud.entity.RecognizeEntity;
import com.dravaren.basesdk.service.loc.impl.alg.HitResult;
import com.dravaren.vtbrsdk.utils.LogUtils;

import java.util.List;

public class FingerDataHelper {

    private static final String TAG = FingerDataHelper.class.getSimpleName();


    /**
     * Detection mode and threshold are passed unchanged to the SDK hit test. The mode also decides
     * whether near-by results are sorted by distance.
     */
    private int detectMode = FingerDetectMode.NearByVertical.getCode();
    private float thre = 0.01f;

    public void setThre(float thre) {
        this.thre = thre;
    }

    public void setDetectMode(int detectMode) {
        this.detectMode = detectMode;
    }

    public FingerDataHelper(int detectMode, float thre) {
        this.detectMode = detectMode;
        this.thre = thre;
    }

    public FingerDataHelper() {
    }

    /**
     * Maps page id to frames. It is null until the first successful load and reused, after
     * clearing, on later loads.
     */
    @Nullable
    private SparseArray<List<BookFingerData.PagesBean.FramesBean>> mFingerFrames;
    


    /**
     * Returns false when the local finger JSON can't be read, leaving previously loaded frames
     * untouched.
     */
    public boolean loadLocalFingerData(Context context, int bookId, int pageId) {
        BookFingerData gsonData = LocalBookDataHelper.loadBookFingerJson(context, bookId);
        return loadFingerFrames(gsonData, pageId);
    }

    //get book data from server,then send to sdk
    boolean loadOnlineFingerData(@Nullable RecognizeEntity.BrsBean.DataBean.BookBean bookBean, int pageId) {
        if (bookBean == null) {
            return false;
        }
        IBaseCloudService baseCloudService = VTServiceManager.getService(IBaseCloudService.class);
        baseCloudService.getBookFingerData(bookBean.getBookId(), bookBean.getSecurityId(), new GetBookFingerDataCallback() {
            @Override
            public void onGetBookFingerDataSuccess(BookFingerData bookFingerData) {
                loadFingerFrames(bookFingerData, pageId);
            }

            @Override
            public void onGetBookFingerDataFail(int code, String msg) {
                LogUtils.w(TAG, "code=" + code + ", msg=" + msg);
            }
        });
        return true;
    }

    private boolean loadFingerFrames(BookFingerData bookFingerData, int pageId) {
        if (bookFingerData == null) {
            return false;
        }
        // The map is cleared and reused, so pages from a previously loaded book are removed.
        // Duplicate page ids keep the last page's frames.
        if (mFingerFrames != null) {
            mFingerFrames.clear();
        }else{
            mFingerFrames = new SparseArray<>();
        }
        for (BookFingerData.PagesBean pageBean: bookFingerData.getPages()) {
            mFingerFrames.put(pageBean.getPageId(), pageBean.getFrames());
        }
        //send book data
        sendHotSpots(pageId);
        return true;
    }

    /***
     * send for book data
     * @param pageId
     */
    public void sendHotSpots(int pageId) {
        if (mFingerFrames == null) {
            return;
        }

        List<BookFingerData.PagesBean.FramesBean> framesBeanList = mFingerFrames.get(pageId);
        if (framesBeanList == null) {
            return;
        }

        PointFrame pointFrame = getPointFrame(framesBeanList);
        if (pointFrame == null) {
            return;
        }
        //send book data!!!
        float[][] shapes = pointFrame.getShapes();
        if (shapes == null || shapes.length == 0) {
            LogUtils.e(TAG, "shapes is invalid");
        } else {
            LogUtils.e(TAG, "setLocHotSpotshapesize = " + shapes.length + "typesize = " + pointFrame.getTypes().length);
            VTBaseSDKManager.getInstance().setLocHotSpot(shapes, pointFrame.getTypes());
            LogUtils.e(TAG,"setLocHotSpotEnd");
        }
    }


    @Nullable
    BookFingerData.PagesBean.FramesBean[] getHitFrames(float x, float y, int pageId) {
        LogUtils.d(TAG, "x=" + x + ", y=" + y + ", pageId=" + pageId);

        if (mFingerFrames == null || mFingerFrames.size() == 0) {
            return null;
        }

        List<BookFingerData.PagesBean.FramesBean> framesBeanList = mFingerFrames.get(pageId);
        if (framesBeanList == null || framesBeanList.size() == 0) {
            return null;
        }
        PointFrame pointFrame = getPointFrame(framesBeanList);
        //触点数据处理
        int[] index = getAvailableFDFrameIDs(x, y);
        if (index == null || index.length == 0) {
            return null;
        }

        LogUtils.d(TAG, "index.length=" + index.length);
        BookFingerData.PagesBean.FramesBean[] framesBeans = new BookFingerData.PagesBean.FramesBean[index.length];
        for (int i = 0; i < index.length; i++) {
            // The beans are the stored objects, so setIndex records the position in mFingerFrames
            // too.
            BookFingerData.PagesBean.FramesBean framesBean = framesBeanList.get(index[i]);
            framesBeans[i] = framesBean;
            //把当前查找的有声读物音频的索引复制给音频列表
            framesBeans[i].setIndex(index[i]);
        }
        return framesBeans;
    }

    @Nullable
    private PointFrame getPointFrame(List<BookFingerData.PagesBean.FramesBean> framesBeanList) {
        if (framesBeanList == null || framesBeanList.size() == 0) {
            return null;
        }

        PointFrame pointFrame = new PointFrame();
        float[][] shapes = new float[framesBeanList.size()][];
        int[] types = new int[framesBeanList.size()];
        for (int i = 0; i < framesBeanList.size(); i++) {
            BookFingerData.PagesBean.FramesBean.PositionBean positionBean = framesBeanList.get(i).getPosition();
            if (positionBean == null) {
                return null;
            }
            List<BookFingerData.Shape> shapeList = positionBean.getShape();

            if (shapeList == null || shapeList.size() == 0) {
                return null;
            }
            shapes[i] = new float[shapeList.size() * 2];
            for (int j = 0; j < shapeList.size(); j++) {
                shapes[i][2 * j] = shapeList.get(j).getX();
                shapes[i][2 * j + 1] = shapeList.get(j).getY();
            }
            types[i] = positionBean.getShapeType();
        }
        pointFrame.setShapes(shapes);
        pointFrame.setTypes(types);

        return pointFrame;
    }

    private int[] getAvailableFDFrameIDs(PointFrame pointFrame, float x, float y) {
        if (pointFrame == null) {
            return new int[0];
        }
        float[][] shapes = pointFrame.getShapes();
        if (shapes == null || shapes.length == 0) {
            LogUtils.e(TAG, "shapes is invalid");
            return new int[0];
        }
        return VTBaseSDKManager.getInstance().getAvailableFDFrameIndexes(shapes, pointFrame.getTypes(), x, y);
    }



    //获取x,y命中的热区；未直接命中时按距离升序返回附近的热区
    private int[] getAvailableFDFrameIDs(float x, float y) {
        HitResult hitResult = VTBaseSDKManager.getInstance().getAvailableFDHitResult(x, y, detectMode, thre);

        int hitID = hitResult.HitId;

        //if have hot area,just return
        if (hitID >= 0) {
            return new int[] { hitID };
        }

        if (detectMode != FingerDetectMode.Hit.getCode()) {
            int[] hitIdseq = hitResult.HitIdseq;
            int[] hitInnb = hitResult.HitInnb;
            float[] hitNbdist = hitResult.HitNbdist;

            //排序,这里是冒泡排序，按距离升序
            int size = hitNbdist.length;
            // Bubble sort on distance, carrying ids and in-neighbour flags along. Example:
            // distances [0.3,0.1,0.2] with ids [4,7,9] end as [0.1,0.2,0.3] and [7,9,4].
            for (int i = 0; i < size - 1; i++) {
                for (int j = 0; j < size - i - 1; j++) {
                    if (hitNbdist[j] > hitNbdist[j + 1]) {
                        float temp = hitNbdist[j];
                        hitNbdist[j] = hitNbdist[j + 1];
                        hitNbdist[j + 1] = temp;
                        // Swaps in the id and flag arrays happen only while j+1 is within their
                        // length, since they may be shorter than the distance array.
                        if (j + 1 < hitIdseq.length) {
                            int tmpId = hitIdseq[j];
                            hitIdseq[j] = hitIdseq[j + 1];
                            hitIdseq[j + 1] = tmpId;
                        }

                        if (j + 1 < hitInnb.length) {
                            int tmpInnb = hitInnb[j];
                            hitInnb[j] = hitInnb[j + 1];
                            hitInnb[j + 1] = tmpInnb;
                        }
                    }
                }
            }
            for (int i=0;i<hitIdseq.length;i++){
                LogUtils.d(TAG,"i：" + i + " hitIdseq = " + hitIdseq[i] + "  hitInnb = " + hitInnb[i] + "  hitNbdist = " + hitNbdist[i] + "\n");
            }
        }

        if (null == hitResult) {
            return null;
        }

        return hitResult.HitIdseq;
    }

    /**
     * Parallel arrays in frame-list order: shapes[i] holds frame i's x,y pairs and types[i] its
     * shape type.
     */
    private static class PointFrame {
        private float[][] shapes;
        private int[] types;

        public float[][] getShapes() {
            return shapes;
        }

        public void setShapes(float[][] shapes) {
            this.shapes = shapes;
        }

        public int[] getTypes() {
            return types;
        }

        public void setTypes(int[] types) {
            this.types = types;
        }
    }



}
