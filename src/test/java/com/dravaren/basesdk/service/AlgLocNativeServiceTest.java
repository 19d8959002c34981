/*
 * Checks AlgLocNativeService's two geometric jobs. locUnpack loads a Base64 map that locPoint uses
 * to move frame points onto page coordinates, and setLocHotSpot loads zones that the hit test
 * methods search for a point.
 */
package com.dravaren.basesdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Base64;

import com.dravaren.basesdk.service.loc.impl.AlgLocNativeService;
import com.dravaren.basesdk.service.loc.impl.alg.HitResult;
import com.dravaren.basesdk.service.loc.impl.alg.Point2f;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * Projection and hit test through LocNativeAPI, whose natives are the loc stand-in shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlgLocNativeServiceTest {
    /**
     * Query modes for getAvailableFDHitResult: NEAR_BY reports zones close to the point, HIT the
     * zone containing it.
     */
    private static final int NEAR_BY = 0;
    private static final int HIT = 1;

    @Test
    public void projectsFramePointsOntoThePage() {
        AlgLocNativeService service = new AlgLocNativeService();
        // The six numbers fit the affine map x' = 2x + 0y + 10, y' = 0.5x + 3y - 20: (5, 10) gives
        // (20, 12.5) and (0, 0) gives (10, -20).
        service.locUnpack(Base64.encodeToString("2 0 10 0.5 3 -20".getBytes(StandardCharsets.US_ASCII), Base64.DEFAULT));
        Point2f[] result = service.locPoint(new Point2f[]{new Point2f(5, 10), new Point2f(0, 0)});
        assertEquals(20f, result[0].x, 1e-4);
        assertEquals(12.5f, result[0].y, 1e-4);
        assertEquals(10f, result[1].x, 1e-4);
        assertEquals(-20f, result[1].y, 1e-4);

        // Once loaded, a map that does not parse makes locPoint give (-1, -1) for the point.
        service.locUnpack(Base64.encodeToString("not a map".getBytes(StandardCharsets.US_ASCII), Base64.DEFAULT));
        result = service.locPoint(new Point2f[]{new Point2f(5, 10)});
        assertEquals(-1f, result[0].x, 0);
        assertEquals(-1f, result[0].y, 0);
    }

    @Test
    public void hitTestFindsTheInnermostZoneOrTheNearOnes() {
        AlgLocNativeService service = new AlgLocNativeService();
        float[][] zones = {
                {0, 0, 100, 100},                      // rectangle by corners
                {20, 20, 60, 20, 60, 60, 20, 60},      // square polygon inside it
                {200, 0, 300, 0, 250, 100}};           // triangle
        // Type 1 reads its four numbers as two corners; type 0 reads its numbers as polygon vertex
        // pairs.
        int[] types = {1, 0, 0};
        service.setLocHotSpot(zones, types);

        // (30, 30) lies in zones 0 and 1, and the inner square 1 wins. (80, 80) lies only in the
        // rectangle, and (250, 50) in the triangle, whose width at y = 50 runs from 225 to 275.
        // (150, 50) lies in none, which gives -1.
        assertEquals(1, service.getAvailableFDHitResult(30, 30, HIT, 0.01f).HitId);
        assertEquals(0, service.getAvailableFDHitResult(80, 80, HIT, 0.01f).HitId);
        assertEquals(2, service.getAvailableFDHitResult(250, 50, HIT, 0.01f).HitId);
        assertEquals(-1, service.getAvailableFDHitResult(150, 50, HIT, 0.01f).HitId);

        // (105, 50) is outside every zone, 5 units right of the rectangle's edge at x = 100, so
        // there is no hit, but zone 0 is listed as a neighbour at distance 5.
        HitResult near = service.getAvailableFDHitResult(105, 50, NEAR_BY, 0.05f);
        assertEquals(-1, near.HitId);
        assertArrayEquals(new int[]{0}, near.HitIdseq);
        assertArrayEquals(new int[]{0}, near.HitInnb);
        assertEquals(5f, near.HitNbdist[0], 1e-4);

        // Gives both containing zones, 0 and 1, where the hit test keeps one; a point in no zone
        // gives an empty array.
        assertArrayEquals(new int[]{0, 1}, service.getAvailableFDFrameIndexes(zones, types, 30, 30));
        assertArrayEquals(new int[0], service.getAvailableFDFrameIndexes(zones, types, 150, 50));
    }
}
