package com.dravaren.vtbrsdk.recognize;

/**
 * How a fingertip picks its hot zone: NearByVertical also takes the zones near the point when it
 * hits none, Hit only the zone it is in. The code goes to the hit test as its match type.
 */
public enum FingerDetectMode {
    NearByVertical(0),
    Hit(1);

    private final int code;

    FingerDetectMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
