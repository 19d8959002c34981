/*
 * Defines the integer codes 0 to 6 for book-feedback states and turns any code into its Chinese
 * display label.
 */
package com.torneno.qxh.entity;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BookFeedbackState {
    public static final int STATE_ALL = 0;
    public static final int STATE_WAIT_HANDLE = 1;
    public static final int STATE_REVIEWING = 2;
    public static final int STATE_BUYING = 3;
    public static final int STATE_MAKING = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_NO_MAKE = 6;

    /**
     * Source-retained, so lint flags plain ints passed where the annotation is used, and nothing
     * of it remains at runtime.
     */
    @IntDef({STATE_ALL,
             STATE_WAIT_HANDLE,
            STATE_REVIEWING,
            STATE_BUYING,
            STATE_MAKING,
            STATE_COMPLETED,
            STATE_NO_MAKE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface BookFeedbackStatus {}

    /**
     * Each defined code maps to exactly one label, e.g. STATE_COMPLETED (5) gives 已完成; any other
     * int falls through to the fallback label 未知.
     */
    public static String getState(@BookFeedbackStatus int state) {
        switch (state) {
            case STATE_ALL:
                return "全部";
            case STATE_WAIT_HANDLE:
                return "待处理";
            case STATE_REVIEWING:
                return "审核中";
            case STATE_BUYING:
                return "采购中";
            case STATE_MAKING:
                return "制作中";
            case STATE_COMPLETED:
                return "已完成";
            case STATE_NO_MAKE:
                return "不制作";
            default:
                return "未知";
        }
    }
}
