/*
 * Drives VTBRSDKManager end to end under Robolectric. Each test feeds camera preview frames built
 * from a catalogue page image, with or without a fingertip, and records every listener callback in
 * the inner App as text events. setUp must run in this order: the udid type is set, the manager is
 * built and initialised, listeners are registered, the camera is opened, and only then does
 * recognition start. tearDown undoes these steps in reverse. The helpers showUntil and waitUntil
 * advance the main looper in small steps against a 15 s real-time deadline, so the asynchronous
 * recognition, download, unzip and audio callbacks get a chance to run.
 */
package com.dravaren.vtbrsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.dravaren.basesdk.common.UdidType;
import com.dravaren.basesdk.service.basecloud.entity.BookInfoEntity;
import com.dravaren.basesdk.service.loc.impl.alg.Point2f;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.download.DownloadMgr;
import com.dravaren.vtbrsdk.download.NewDownloader;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IInitializeListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.preview.VTCameraCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


/**
 * The reading pipeline through VTBRSDKManager, called as BRBaseActivity calls it, with camera
 * frames of catalogue pages and the stub cloud behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class VTBRSDKManagerTest {
    private static final String PAGE = "stubs/catalogue/201/page1.png";
    /**
     * Page 2011 is 320 x 240 and fills the 640 x 480 frame: zone 0 is the page's rectangle
     * (230,20)-(290,80); (200,200) is in no zone.
     */
    private static final int[] ON_ZONE = {520, 100};
    private static final int[] OFF_ZONES = {400, 400};

    private VTBRSDKManager mManager;
    private VTCameraCtrl mCameraCtrl;
    private final App mApp = new App();

    /**
     * ScreenDump's server is started once for the whole class, before any setUp, so every test's
     * manager reaches it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ScreenDump.startServer();
    }

    @Before
    public void setUp() {
        // A fully set-up activity is needed because both the manager and the camera control are
        // built from it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VTBRConfigure.setUdidType(UdidType.valueOf("DRAVAREN_ID"));
        mManager = new VTBRSDKManager(activity);
        mManager.init();
        mManager.setDownloadListener(mApp);
        mManager.setFingerDetectListener(mApp);
        mManager.setRecognizeListener(mApp);
        mManager.setAudioStateListener(mApp);
        mCameraCtrl = new VTCameraCtrl(activity);
        // Recognition is started only after the camera has opened successfully, since frames reach
        // the manager through this camera's preview callback.
        assertTrue(mManager.openCamera(mCameraCtrl));
        mManager.startRecognize();
    }

    @After
    public void tearDown() {
        mManager.stopRecognize();
        mManager.closeCamera();
        mManager.exit();
    }

    @Test
    public void aPageIsRecognizedItsPackDownloadedAndItsAudioPlayedOnce() throws Exception {
        // A null tip renders the page with no fingertip.
        byte[] page = frame(null);
        // Waiting for the foreground unzip covers the whole chain: recognition, book info,
        // download and unzip.
        showUntil(page, () -> mApp.has("unzipComplete 201 true"));
        VTBRBookDataModel model = mApp.mRecognized.get(0);
        assertEquals(201, model.bookId);
        assertEquals(2011, model.pageId);
        assertTrue(mApp.mEvents.contains("bookInfo 201 false"));
        assertTrue(mApp.mProgress.size() > 0);
        // The last progress report of a finished download is 100.
        assertEquals(100, (int) mApp.mProgress.get(mApp.mProgress.size() - 1));
        assertTrue(mManager.checkBookResExists(201));

        // The prefix "complete 2" matches a completion of any audio of type 2, which is the type
        // the page audio started in onUnzipComplete reports.
        waitUntil(() -> mApp.has("complete 2"));
        assertEquals(1, mApp.count("start 2"));

        // Showing the same page again until it is recognised once more, then letting 1 s of looper
        // time pass, checks that recognising an already-read page starts no second type-2 audio.
        int recognized = mApp.mRecognized.size();
        showUntil(page, () -> mApp.mRecognized.size() > recognized);
        idle(1000);
        assertEquals(1, mApp.count("start 2"));
    }

    @Test
    public void aFingertipOnAHotZonePlaysTheZoneAudio() throws Exception {
        readPage();
        // Reading the page first makes the manager know the page, so a fingertip frame is checked
        // against its zones.
        showUntil(frame(ON_ZONE), () -> mApp.mFingerIndexes.size() > 0);
        // The first detection reports zone index 0 only.
        assertArrayEquals(new int[]{0}, mApp.mFingerIndexes.get(0));
        waitUntil(() -> mApp.has("start 3"));
    }

    @Test
    public void aFingertipOffTheZonesPlaysTheNoHotZoneEffect() throws Exception {
        readPage();
        // With no zone under the tip, App records null frame indexes as {-1}.
        showUntil(frame(OFF_ZONES), () -> mApp.mFingerIndexes.size() > 0);
        assertArrayEquals(new int[]{-1}, mApp.mFingerIndexes.get(0));
        // A sound other than background music is still active, which is the no-hot-zone effect
        // rather than zone audio of type 3.
        assertFalse(VTAudioCtrl.getInstance().isAllStopButBgm());
        assertEquals(0, mApp.count("start 3"));
    }

    @Test
    public void aFrameNotRecognizedIsAskedForTheBookAgainNotForAFinger() throws Exception {
        // a bare table, then a finger on it: no page is known, so no finger is asked for
        byte[] table = frame(null);
        // Every byte is set to the same value, giving a uniform frame with no page in it.
        Arrays.fill(table, (byte) 128);
        showUntil(table, () -> mApp.has("recognizeFail 10007"));
        byte[] finger = table.clone();
        // This darkens a 24 x 24 square, rows 100 to 123 and columns 300 to 323, within the first
        // 640-byte-per-row plane of the frame, to look like a fingertip.
        for (int y = 100; y < 124; y++) {
            Arrays.fill(finger, y * 640 + 300, y * 640 + 324, (byte) 0);
        }
        // The loop stops either when the failure is reported again or when a finger is reported,
        // so the assertion below can tell the two outcomes apart.
        showUntil(finger, () -> mApp.count("recognizeFail 10007") > 1 || !mApp.mFingerIndexes.isEmpty());
        assertTrue(mApp.mFingerIndexes.isEmpty());
    }

    @Test
    public void aDownloadThatFailsIsReported() throws Exception {
        // the pack's temporary file cannot be written where a folder of that name stands
        File filesDir = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        // mkdirs returns true only if it created the folder, so the assertion also proves the
        // folder was not there before.
        assertTrue(new File(filesDir, "201.zip.tmp").mkdirs());
        showUntil(frame(null), () -> mApp.has("downloadFail 201 true"));
        // A failed download leaves no resources for book 201 behind.
        assertFalse(mManager.checkBookResExists(201));
    }

    @Test
    public void aDownloaderFinishingAfterANewStartClearedTheListIsIgnored() {
        // A fresh manager with no downloaders is used, so onComplete finds nothing for book 201.
        DownloadMgr mgr = new DownloadMgr(RuntimeEnvironment.getApplication(), null);
        // After the list is cleared, onComplete(201) must return without throwing; reaching the
        // end of the method is the whole check.
        mgr.stopDownloadAll(false);
        mgr.onComplete(201);
    }

    @Test
    public void aPackUnzippedAfterAnotherBookStartedIsMarkedInItsOwnFolder() throws Exception {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        DownloadMgr mgr = new DownloadMgr(RuntimeEnvironment.getApplication(), null);
        // Starting book 202 makes it the most recently started download before book 201's
        // completion is handled.
        mgr.startDownload("http://127.0.0.1:1/202.zip", DownloadMgr.TAG_FW, filesDir.getPath(), 202);
        // book 201's pack, downloaded before book 202 was started, unzips now
        mgr.mDownloaderList.put(201, new NewDownloader(201, "", filesDir.getPath(), "201.zip"));
        // The zip holds a single empty entry inside folder 201, which is enough for the unzip to
        // create that folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(filesDir, "201.zip")))) {
            zip.putNextEntry(new ZipEntry("201/page.txt"));
        }
        // The unzip marker must be written under the completed book's own id (201) and not under
        // the most recently started book (202).
        mgr.onComplete(201);
        assertTrue(new File(filesDir, "201/unzip.txt").exists());
        assertFalse(new File(filesDir, "202/unzip.txt").exists());
    }

    @Test
    public void initializeReportsTheLicenceRefusal() {
        List<String> results = new ArrayList<>();
        // An empty key is passed to initialize, and the callback may arrive later, so the result
        // is polled with waitUntil.
        mManager.initialize("", new IInitializeListener() {
            @Override
            public void onInitSuccess() {
                results.add("success");
            }

            @Override
            public void onInitFail(int retCode, String errMsg) {
                results.add("fail " + retCode);
            }
        });
        waitUntil(() -> !results.isEmpty());
        // Exactly one callback is expected: a failure with code 311 and no success.
        assertEquals(Arrays.asList("fail 311"), results);
    }

    /**
     * Shows the plain page until its audio of type 2 completes, leaving the page recognised,
     * downloaded and read before any fingertip is shown.
     */
    private void readPage() throws Exception {
        showUntil(frame(null), () -> mApp.has("complete 2"));
    }

    /**
     * Builds a preview frame for this test's camera from the page image, with a fingertip at tip
     * when tip is not null.
     */
    private byte[] frame(int[] tip) throws Exception {
        return ScreenDump.pageFrame(PAGE, tip, camera());
    }

    /**
     * Reads VTCameraCtrl's private mCamera by reflection to get the Camera whose Robolectric
     * shadow can fire preview callbacks.
     */
    private Camera camera() throws Exception {
        Field field = VTCameraCtrl.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(mCameraCtrl);
    }

    /**
     * Shows the frame to the camera until the condition holds, the clock running meanwhile.
     */
    private void showUntil(byte[] frame, BooleanSupplier condition) throws Exception {
        // The deadline is in real time, not looper time, and the failure message includes every
        // event recorded so far.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; events: " + mApp.mEvents, System.currentTimeMillis() < end);
            // Each pass feeds the same frame again, because the manager may need several frames
            // before a callback fires.
            shadowOf(camera()).invokePreviewCallback(frame);
            step();
        }
    }

    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
        }
    }

    /**
     * One step sleeps 5 ms of real time, so work on other threads can make progress, then advances
     * the main looper by 20 ms so that posted callbacks and timers run.
     */
    private static void step() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(20);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Answers as BRBaseActivity does on the plain path: never takes over, and plays the page
     * itself once the pack of the book in front of the camera is unzipped.
     */
    private class App implements IRecognizeListener, IFingerDetectListener, IAudioStateListener, IDownloadListener {
        /**
         * All four lists are filled from callbacks delivered while the looper is idled, and the
         * test methods read them in between steps.
         */
        final List<String> mEvents = new ArrayList<>();
        final List<VTBRBookDataModel> mRecognized = new ArrayList<>();
        final List<Integer> mProgress = new ArrayList<>();
        final List<int[]> mFingerIndexes = new ArrayList<>();

        /**
         * Matches either an exact event or any event that starts with the given text, so "complete
         * 2" finds "complete 2 <id>".
         */
        boolean has(String event) {
            return mEvents.contains(event) || count(event) > 0;
        }

        int count(String prefix) {
            int n = 0;
            for (String event : mEvents) {
                if (event.startsWith(prefix)) {
                    n++;
                }
            }
            return n;
        }

        @Override
        public boolean onRecognizeSuccess(VTBRBookDataModel data) {
            mRecognized.add(data);
            // Returning false here and in the other boolean callbacks leaves the manager to carry
            // on with its own handling.
            return false;
        }

        @Override
        public void onRecognizeFail(int retCode, String errMsg) {
            mEvents.add("recognizeFail " + retCode);
        }

        @Override
        public boolean onGetBookInfoSuccess(BookInfoEntity data, boolean fromCache) {
            mEvents.add("bookInfo " + data.getBookId() + " " + fromCache);
            return false;
        }

        @Override
        public void onGetBookInfoFail(int retCode, String errMsg) {
            mEvents.add("bookInfoFail " + retCode);
        }

        @Override
        public boolean onFingerDetectSuccess(Point2f[] points, Point2f[] relativePoints, int[] frameIndexes, String[] frameNames) {
            // Null frame indexes are stored as {-1}, so the tests can assert on an array in every
            // case.
            mFingerIndexes.add(frameIndexes == null ? new int[]{-1} : frameIndexes);
            return false;
        }

        @Override
        public void onFingerDetectFail(int errCode, String errMsg) {
        }

        @Override
        public void onAudioStart(int audioType, int id) {
            mEvents.add("start " + audioType + " " + id);
        }

        @Override
        public void onAudioComplete(int audioType, int id) {
            mEvents.add("complete " + audioType + " " + id);
        }

        @Override
        public void onDownloadPrepare(int bookId, boolean isForeground) {
        }

        @Override
        public void onDownloadStart(int bookId, boolean isForeground) {
            mEvents.add("downloadStart " + bookId + " " + isForeground);
        }

        @Override
        public void onDownloading(int bookId, int progress, boolean isForeground) {
            mProgress.add(progress);
        }

        @Override
        public void onDownloadEnd(int bookId, boolean isForeground) {
            mEvents.add("downloadEnd " + bookId + " " + isForeground);
        }

        @Override
        public void onDownloadFail(int bookId, boolean isForeground) {
            mEvents.add("downloadFail " + bookId + " " + isForeground);
        }

        @Override
        public void onUnzipStart(int bookId, boolean isForeground) {
        }

        @Override
        public boolean onUnzipComplete(int bookId, boolean isForeground) {
            mEvents.add("unzipComplete " + bookId + " " + isForeground);
            // Only a foreground unzip plays the page: the page from the latest recognition is
            // played, so mRecognized must already hold at least one entry by then.
            if (isForeground) {
                VTBRBookDataModel last = mRecognized.get(mRecognized.size() - 1);
                mManager.playPageAudio(last.bookId, last.pageId, last.pageType);
            }
            return false;
        }

        @Override
        public void onUnzipError(int bookId, String error, boolean isForeground) {
            mEvents.add("unzipError " + bookId);
        }
    }
}
