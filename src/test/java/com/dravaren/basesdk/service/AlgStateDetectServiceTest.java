/*
 * Feeds synthetic NV21 frames to AlgStateDetectService and checks when a frame is worth uploading.
 * A frame counts only once it has been seen still. A still scene is sent once and not again until
 * it changes or 30 more still frames pass. A black disk of finger size selects the finger upload,
 * and BRS state updates or reInit change what is asked for next.
 */
package com.dravaren.basesdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dravaren.basesdk.service.statedetect.UploadInfo;
import com.dravaren.basesdk.service.statedetect.impl.AlgStateDetectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * The upload decision (0 none, 1 book, 2 finger, 3 both) on NV21 frames of 1280x960; an uploaded
 * frame is a JPEG made with the platform's YuvImage, so this runs under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class AlgStateDetectServiceTest {
    private static final int W = 1280;
    private static final int H = 960;
    /**
     * A fresh service per test, since each upload decision depends on the frames seen before.
     */
    private AlgStateDetectService mService;

    @Before
    public void setUp() {
        mService = new AlgStateDetectService();
        mService.initParams(W, H, 1, 1, 1, 1);
    }

    /**
     * A page: random gray blocks of 32x32 between 60 and 230, then black disks at the given
     * centres (x, y, radius in frame pixels).
     */
    private static byte[] page(long seed, int... disks) {
        // NV21 is a luma plane of W*H bytes followed by chroma at half that size; only the luma is
        // drawn, and the chroma stays zero.
        byte[] frame = new byte[W * H * 3 / 2];
        Random random = new Random(seed);
        // One gray level per 32x32 block: 40 x 30 = 1200 blocks, each 60 + nextInt(170), so from
        // 60 to 229.
        int[] blocks = new int[(W / 32) * (H / 32)];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = 60 + random.nextInt(170);
        }
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int v = blocks[(y / 32) * (W / 32) + x / 32];
                // Disks come in triples of x, y and radius; d + 2 < length skips an incomplete
                // last one, and a pixel inside any disk turns black.
                for (int d = 0; d + 2 < disks.length; d += 3) {
                    int dx = x - disks[d], dy = y - disks[d + 1];
                    if (dx * dx + dy * dy <= disks[d + 2] * disks[d + 2]) {
                        v = 0;
                    }
                }
                frame[y * W + x] = (byte) v;
            }
        }
        return frame;
    }

    /**
     * Shows the frame twice (it is still only from the second time) and returns that decision.
     */
    private int hold(byte[] frame) {
        // Asserting 0 on the first sight also catches a decision made too early.
        assertEquals(0, mService.detectFrame(frame).uploadDst);
        return mService.detectFrame(frame).uploadDst;
    }

    @Test
    public void stillPageIsRecognisedOnceThenFingerThenNewPage() throws Exception {
        byte[] page = page(1);
        UploadInfo info = mService.detectFrame(page);
        // dState is 1 here, against 2 for an all-black frame and 3 for an all-white one below; no
        // JPEG exists before an upload.
        assertEquals(1, info.dState);
        assertNull(info.imgData);

        info = mService.detectFrame(page);
        assertEquals(1, info.uploadDst);
        // The upload is half the frame each way: 1280x960 becomes 640x480.
        assertEquals(640, info.width);
        assertEquals(480, info.height);
        // a gray JPEG of the downscaled frame
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(info.imgData));
        assertEquals(640, jpeg.getWidth());
        assertEquals(480, jpeg.getHeight());
        // JPEG pixel (8, 8) maps to frame pixel (16, 16), inside the first 32x32 block, so it
        // should keep page[0]'s gray within 3 levels of JPEG loss.
        assertEquals(page[0] & 0xff, jpeg.getRGB(8, 8) & 0xff, 3);
        // The same still scene is not sent a second time.
        assertEquals(0, mService.detectFrame(page).uploadDst);

        // A 12-pixel disk at (600, 400) is the fingertip. Held still it gives upload 2 once, then
        // 0, and taking it away gives 0, since the page was already sent.
        byte[] finger = page(1, 600, 400, 12);
        assertEquals(2, hold(finger));
        assertEquals(0, mService.detectFrame(finger).uploadDst);
        assertEquals(0, hold(page));

        // A 300-pixel disk blacks out much of the left half, so the scene counts as a new page
        // view and as a finger: 3. Seed 2 is a different page: 1.
        byte[] half = page(1, 320, 480, 300);
        assertEquals(3, hold(half));
        assertEquals(1, hold(page(2)));
    }

    @Test
    public void unchangedSceneIsRecognisedAgainAfter30StillFrames() {
        byte[] page = page(1);
        assertEquals(1, hold(page));
        // The uploading frame is followed by 29 repeats that give 0; the 30th repeat after the
        // upload gives 1 again.
        for (int i = 1; i < 30; i++) {
            assertEquals(0, mService.detectFrame(page).uploadDst);
        }
        assertEquals(1, mService.detectFrame(page).uploadDst);
    }

    @Test
    public void withoutFingerSupportFingerFramesAreNotUploaded() {
        mService.updateFingerSupportFlag(false);
        assertEquals(1, hold(page(1)));
        // With finger support off, the small disk is ignored (0), while the large disk still reads
        // as a changed page (1).
        assertEquals(0, hold(page(1, 600, 400, 12)));
        assertEquals(1, hold(page(1, 320, 480, 300)));
    }

    @Test
    public void failedRecognitionAndReInitAskForTheBookAgain() {
        assertEquals(1, hold(page(1)));
        // A null state with an empty answer counts as failed recognition, so the next still frame
        // asks for the book (1) even though it shows a finger.
        mService.updateBrsState(null, "");
        assertEquals(1, hold(page(1, 600, 400, 12)));

        // After an answer naming a book and a reInit, one call with the finger frame held just
        // before already gives 1, without a second still sight.
        mService.updateBrsState(null, "{\"bookId\":1}");
        mService.reInit();
        assertEquals(1, mService.detectFrame(page(1, 600, 400, 12)).uploadDst);
    }

    @Test
    public void darkOrBlownOutFramesAreNotUploaded() {
        // An all-zero frame gives dState 2 and an all-255 one dState 3, and neither is uploaded,
        // even on its second, still sight.
        byte[] dark = new byte[W * H * 3 / 2];
        assertEquals(2, mService.detectFrame(dark).dState);
        assertEquals(0, mService.detectFrame(dark).uploadDst);
        byte[] bright = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(bright, (byte) 255);
        assertEquals(3, mService.detectFrame(bright).dState);
        assertEquals(0, mService.detectFrame(bright).uploadDst);
    }
}
