package com.dravaren.basesdk.service.loc.impl.alg;

import java.util.Arrays;

/**
 * Hit test of the last projected point: HitId is the zone hit (-1 none); HitIdseq, HitInnb and
 * HitNbdist list nearby zones, whether the point is inside each (1) and its distance.
 */
public class HitResult {
    public int HitId = -1;
    public int[] HitIdseq = new int[0];
    public int[] HitInnb = new int[0];
    public float[] HitNbdist = new float[0];

    /**
     * Merges the unique-match result: its hit, when there is one, wins.
     */
    public void setHitResult(HitResult hitResult) {
        if (hitResult != null && hitResult.HitId >= 0) {
            HitId = hitResult.HitId;
        }
    }

    @Override
    public String toString() {
        return "HitResult{HitId=" + HitId + ", HitIdseq=" + Arrays.toString(HitIdseq)
                + ", HitInnb=" + Arrays.toString(HitInnb) + ", HitNbdist=" + Arrays.toString(HitNbdist) + "}";
    }
}
