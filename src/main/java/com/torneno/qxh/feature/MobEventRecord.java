/*
 * Sends Umeng analytics events for clicks and page views. EVENT_ID_MAP links view resource IDs and
 * the local page and audio constants to event names. recordEvent looks up the given ID and fires
 * MobclickAgent.onEvent with a single state parameter. IDs absent from the map, and a null
 * context, send nothing. Calls into the agent are serialized on one lock.
 */
package com.torneno.qxh.feature;

import android.content.Context;
import android.util.ArrayMap;

import androidx.annotation.Nullable;

import com.torneno.qxh.R;
import com.torneno.qxh.utils.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class MobEventRecord {
    private static final String TAG = MobEventRecord.class.getSimpleName();
    /**
     * The page constants match ViewPager positions, so MainFragment passes a page index straight
     * in: 0 for the preview page and 1 for the second page.
     */
    public static final int VIEW_ID_PREVIEW_PAGE = 0;
    public static final int VIEW_ID_MIN_PAGE = 1;
    public static final int VIEW_ID_PUASE_AUDIO = 1001;
    public static final int VIEW_ID_RESUME_AUDIO = 1002;
    private static final Object lock = new Object();
    private static final ArrayMap<Integer, String> EVENT_ID_MAP = new ArrayMap<>();
    static {
        EVENT_ID_MAP.put(R.id.iv_no_need_book, "click_minpage_btn_freebook");
        EVENT_ID_MAP.put(R.id.iv_readRecord, "click_minpage_btn_bookreport");
        EVENT_ID_MAP.put(R.id.switch_eye, "click_btn_burgermenu_protectioneyemode");
        EVENT_ID_MAP.put(R.id.iv_setting, "click_btn_burgermenu");
        EVENT_ID_MAP.put(R.id.ll_feedback, "click_btn_burgermenu_feedback");
        EVENT_ID_MAP.put(R.id.ll_copyright, "click_btn_burgermenu_copyright");
        EVENT_ID_MAP.put(MobEventRecord.VIEW_ID_MIN_PAGE, "exposure_minpage");
        EVENT_ID_MAP.put(MobEventRecord.VIEW_ID_PREVIEW_PAGE, "exposure_previewpage");
        EVENT_ID_MAP.put(R.id.iv_replay, "click_btn_previewpage_rereading");
        EVENT_ID_MAP.put(MobEventRecord.VIEW_ID_PUASE_AUDIO, "click_btn_previewpage_pause");
        EVENT_ID_MAP.put(MobEventRecord.VIEW_ID_RESUME_AUDIO, "click_btn_previewpage_play");
    }

    public static void recordEvent(@Nullable Context context, int viewId, MobEventState mobState) {
        if (context == null) {
            return;
        }
        Map<String, String> valueMap = new ArrayMap<>();
        // The state goes in as its enum name, e.g. OPEN becomes "OPEN".
        valueMap.put("state", String.valueOf(mobState));
        if (EVENT_ID_MAP.containsKey(viewId)) {
            LogUtils.d(TAG, "eventID=" + EVENT_ID_MAP.get(viewId) + ", state=" + mobState);
            synchronized (lock) {
                MobclickAgent.onEvent(context, EVENT_ID_MAP.get(viewId), valueMap);
            }
        }
    }

    public enum MobEventState {
        CLICK,
        OPEN,
        CLOSE,
    }
}
