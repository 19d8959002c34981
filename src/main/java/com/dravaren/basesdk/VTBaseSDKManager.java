package com.dravaren.basesdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.api.FingerDebugCallback;
import com.dravaren.basesdk.network.urlswitch.UrlGenerator;
import com.dravaren.basesdk.service.loc.IAlgLocNativeService;
import com.dravaren.basesdk.service.loc.impl.alg.HitResult;
import com.dravaren.basesdk.utils.DeviceUtils;

import java.lang.ref.WeakReference;

/**
 * SDK calls of the reading side: device id, hot-zone hit test, finger debugging, network RTT.
 */
public class VTBaseSDKManager {

    /**
     * Round-trip time of each SDK cloud answer; may be called off the main thread.
     */
    public interface HttpRttListener {
        void onHttpRtt(long rttMs);
    }

    private static final class Holder {
        private static final VTBaseSDKManager INSTANCE = new VTBaseSDKManager();
    }

    public static VTBaseSDKManager getInstance() {
        return Holder.INSTANCE;
    }

    private Context mContext;
    @Nullable
    private WeakReference<Activity> mActivity;
    @Nullable
    private FingerDebugCallback mFingerDebugCb;
    private final Point mFingerPointOffset = new Point();
    @Nullable
    private volatile HttpRttListener mHttpRttListener;

    private VTBaseSDKManager() {
    }

    void setContext(Context context) {
        mContext = context;
    }

    public String getDeviceID() {
        return DeviceUtils.getDeviceId(mContext);
    }

    /**
     * Indexes of the zones (shapes in page-image pixels, types 0 polygon / 1 rectangle) that contain
     * the point.
     */
    public int[] getAvailableFDFrameIndexes(float[][] shapes, int[] types, float x, float y) {
        IAlgLocNativeService service = VTServiceManager.getService(IAlgLocNativeService.class);
        return service == null ? new int[0] : service.getAvailableFDFrameIndexes(shapes, types, x, y);
    }

    /**
     * Hit test of the point against the zones of setLocHotSpot; never null.
     */
    public HitResult getAvailableFDHitResult(float x, float y, int detectMode, float thre) {
        IAlgLocNativeService service = VTServiceManager.getService(IAlgLocNativeService.class);
        HitResult result = service == null ? null : service.getAvailableFDHitResult(x, y, detectMode, thre);
        return result == null ? new HitResult() : result;
    }

    public void setLocHotSpot(float[][] shapes, int[] types) {
        IAlgLocNativeService service = VTServiceManager.getService(IAlgLocNativeService.class);
        if (service != null) {
            service.setLocHotSpot(shapes, types);
        }
    }

    /**
     * The pay screen now showing.
     */
    public void attach(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public void detach() {
        mActivity = null;
    }

    public void setFingerDebugCb(@Nullable FingerDebugCallback callback) {
        mFingerDebugCb = callback;
    }

    @Nullable
    public FingerDebugCallback getFingerDebugCb() {
        return mFingerDebugCb;
    }

    /**
     * Offset in frame pixels added to each detected fingertip.
     */
    public void setupFingerPointOffset(int x, int y) {
        mFingerPointOffset.set(x, y);
    }

    public Point getFingerPointOffset() {
        return new Point(mFingerPointOffset);
    }

    public void setHttpRttListener(@Nullable HttpRttListener listener) {
        mHttpRttListener = listener;
    }

    /**
     * Called with the round-trip time of every SDK cloud answer.
     */
    public void notifyHttpRtt(long rttMs) {
        HttpRttListener listener = mHttpRttListener;
        if (listener != null) {
            listener.onHttpRtt(rttMs);
        }
    }

    /**
     * Address of this device's reading report, shown as a QR code.
     */
    @Nullable
    public String getReadRecordQRUrl() {
        return UrlGenerator.getServiceHost("cloud") + "sdk/readrecord?deviceId=" + getDeviceID();
    }
}
