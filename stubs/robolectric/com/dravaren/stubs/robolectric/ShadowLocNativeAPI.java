/*
 * Stand-in for the native "loc" library (libloc.so, not available) behind LocNativeAPI's natives,
 * as a Robolectric shadow (registered in robolectric.properties).
 * The localisation (nEdgeLocUnpack) is the ASCII text "a b c d e f": the affine map from frame
 * pixels to page-image pixels, px = a*x + b*y + c, py = d*x + e*y + f. Hot zones (nEdgeLocSetHotspot)
 * are in page-image pixels: type 0 a polygon x0,y0,x1,y1,..., type 1 a rectangle by two corners.
 */
package com.dravaren.stubs.robolectric;

import com.dravaren.basesdk.service.loc.impl.alg.HitResult;
import com.dravaren.basesdk.service.loc.impl.alg.LocNativeAPI;
import com.dravaren.basesdk.service.loc.impl.alg.Point2f;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(value = LocNativeAPI.class, isInAndroidSdk = false)
public class ShadowLocNativeAPI {
    private static final int MODE_HIT = 1;
    /**
     * Robolectric makes one shadow per LocNativeAPI object, so the localisation and zones kept
     * here belong to that object whatever loc handle a call passes.
     */
    private float[] mAffine;
    private float[][] mZones = new float[0][];
    private int[] mTypes = new int[0];

    /**
     * Robolectric runs this in place of LocNativeAPI's own static initializer, so nothing in that
     * initializer runs under these tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected long nEdgeLocInit(String locModel, String matchModel, int thread) {
        return 1;
    }

    @Implementation
    protected int nEdgeLocSetImagesize(long loc, int width, int height) {
        return 0;
    }

    @Implementation
    protected int nEdgeLocPackMaxsize(long loc) {
        return 0;
    }

    @Implementation
    protected int nEdgeLocUnpack(long loc, byte[] descriptor) {
        mAffine = null;
        String[] parts = new String(descriptor, StandardCharsets.US_ASCII).trim().split("\\s+");
        if (parts.length != 6) {
            return -1;
        }
        float[] affine = new float[6];
        try {
            for (int i = 0; i < 6; i++) {
                affine[i] = Float.parseFloat(parts[i]);
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        mAffine = affine;
        return 0;
    }

    /**
     * Fills each result with the point's page position; without a localisation results stay as
     * they are.
     */
    @Implementation
    protected void nEdgeLocPointsProject(long loc, Object[] points, Object[] poiResult) {
        if (mAffine == null) {
            return;
        }
        float[] m = mAffine;
        for (int i = 0; i < points.length && i < poiResult.length; i++) {
            Point2f p = (Point2f) points[i];
            Point2f r = (Point2f) poiResult[i];
            r.x = m[0] * p.x + m[1] * p.y + m[2];
            r.y = m[3] * p.x + m[4] * p.y + m[5];
        }
    }

    @Implementation
    protected void nEdgeLocSetHotspot(long loc, float[][] shapes, int[] types) {
        mZones = shapes == null ? new float[0][] : shapes;
        mTypes = types == null ? new int[mZones.length] : types;
    }

    /**
     * Indexes of the given zones that contain the point.
     */
    @Implementation
    protected int[] nEdgeLocPointIdMix(long loc, float[][] shapes, int[] types, float x, float y) {
        List<Integer> hits = new ArrayList<>();
        for (int i = 0; i < shapes.length; i++) {
            if (contains(polygon(shapes[i], types[i]), x, y)) {
                hits.add(i);
            }
        }
        int[] result = new int[hits.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = hits.get(i);
        }
        return result;
    }

    /**
     * HitId: the first zone containing the point. Outside Hit mode, HitIdseq lists the zones within
     * thre times the diagonal of all zones, with HitInnb 1 when inside and HitNbdist the distance.
     */
    @Implementation
    protected HitResult nEdgeLocPointIdNb(long loc, float x, float y, int detectMode, float thre) {
        HitResult result = new HitResult();
        for (int i = 0; i < mZones.length && result.HitId < 0; i++) {
            if (contains(polygon(mZones[i], mTypes[i]), x, y)) {
                result.HitId = i;
            }
        }
        if (detectMode == MODE_HIT) {
            return result;
        }
        float limit = thre * diagonal();
        List<Integer> near = new ArrayList<>();
        List<Float> dists = new ArrayList<>();
        for (int i = 0; i < mZones.length; i++) {
            float[] poly = polygon(mZones[i], mTypes[i]);
            float d = contains(poly, x, y) ? 0 : distance(poly, x, y);
            if (d <= limit) {
                near.add(i);
                dists.add(d);
            }
        }
        result.HitIdseq = new int[near.size()];
        result.HitInnb = new int[near.size()];
        result.HitNbdist = new float[near.size()];
        for (int i = 0; i < near.size(); i++) {
            result.HitIdseq[i] = near.get(i);
            result.HitNbdist[i] = dists.get(i);
            result.HitInnb[i] = dists.get(i) == 0 ? 1 : 0;
        }
        return result;
    }

    /**
     * HitId: the smallest zone containing the point (the innermost of nested zones).
     */
    @Implementation
    protected HitResult nEdgeLocPointIdNbUnique(long loc, float x, float y, int detectMode, float thre) {
        HitResult result = new HitResult();
        float best = Float.MAX_VALUE;
        for (int i = 0; i < mZones.length; i++) {
            float[] poly = polygon(mZones[i], mTypes[i]);
            float area = area(poly);
            if (contains(poly, x, y) && area < best) {
                best = area;
                result.HitId = i;
            }
        }
        return result;
    }

    private static float[] polygon(float[] shape, int type) {
        if (type == 1 && shape.length >= 4) {
            return new float[]{shape[0], shape[1], shape[2], shape[1], shape[2], shape[3], shape[0], shape[3]};
        }
        return shape;
    }

    private static boolean contains(float[] poly, float x, float y) {
        boolean inside = false;
        int n = poly.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = poly[2 * i], yi = poly[2 * i + 1], xj = poly[2 * j], yj = poly[2 * j + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static float distance(float[] poly, float x, float y) {
        float best = Float.MAX_VALUE;
        int n = poly.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float ax = poly[2 * j], ay = poly[2 * j + 1], bx = poly[2 * i], by = poly[2 * i + 1];
            float dx = bx - ax, dy = by - ay;
            float len = dx * dx + dy * dy;
            float t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / len));
            best = Math.min(best, (float) Math.hypot(x - (ax + t * dx), y - (ay + t * dy)));
        }
        return best;
    }

    private static float area(float[] poly) {
        float sum = 0;
        int n = poly.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            sum += poly[2 * j] * poly[2 * i + 1] - poly[2 * i] * poly[2 * j + 1];
        }
        return Math.abs(sum) / 2;
    }

    private float diagonal() {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < mZones.length; i++) {
            float[] poly = polygon(mZones[i], mTypes[i]);
            for (int k = 0; k + 1 < poly.length; k += 2) {
                minX = Math.min(minX, poly[k]);
                maxX = Math.max(maxX, poly[k]);
                minY = Math.min(minY, poly[k + 1]);
                maxY = Math.max(maxY, poly[k + 1]);
            }
        }
        return mZones.length == 0 ? 0 : (float) Math.hypot(maxX - minX, maxY - minY);
    }
}
