package com.dravaren.vtbrsdk.utils;

import com.dravaren.vtbrsdk.model.audio.FingerAudioBean;

public class ShapeUtils {

    /**
     * True when the two points are the top-left and bottom-right corners of a rectangle.
     */
    public static boolean isRect(FingerAudioBean.Shape leftTop, FingerAudioBean.Shape rightBottom) {
        return leftTop.getX() < rightBottom.getX() && leftTop.getY() < rightBottom.getY();
    }
}
