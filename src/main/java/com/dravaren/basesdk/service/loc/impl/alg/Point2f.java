package com.dravaren.basesdk.service.loc.impl.alg;

/**
 * A point; the loc natives read and fill x and y.
 */
public class Point2f {
    public float x;
    public float y;

    public Point2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Point2f{x=" + x + ", y=" + y + "}";
    }
}
