/*
 * Drives the reading screen end to end against the stub server: tests create the camera surface,
 * let the refused start-up licence settle, call onInitSuccess as the SDK would, then feed NV21
 * frames made from catalogue page images into the camera's preview callback. An audio listener
 * logs each start and completion, with starts also carrying the voice channel's current URL read
 * by reflection, and has and count search that log. Screen state is read from views, fragments by
 * tag, shown dialogs and the face text in the UnityPlayer. The helpers step the main looper in
 * small slices with short real sleeps so replies from server threads land between them, and every
 * wait fails after 20 s of real time.
 */
package com.torneno.qxh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.stubserver.StubServer;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.torneno.qxh.R;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.constant.PayConstants;
import com.torneno.qxh.fragment.PreviewFragment;
import com.torneno.qxh.fragment.dialog.ExpiredDialog;
import com.torneno.qxh.preview.VTCameraCtrl;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;


/**
 * The main reading screen behind the licence: started by intent, then onInitSuccess() as the SDK
 * calls it; camera frames of the catalogue's pages go through the preview callback the app set.
 */
@RunWith(RobolectricTestRunner.class)
public class BRMainU3dReadingTest {
    /**
     * Paths relative to the working directory; ScreenDump.pageFrame reads them with ImageIO.
     */
    private static final String PAGE1 = "stubs/catalogue/201/page1.png";
    private static final String PAGE2 = "stubs/catalogue/201/page2.png";
    /** A fingertip on zone 0 of page 2011 in the 640 x 480 frame. */
    private static final int[] ON_ZONE = {520, 100};

    /**
     * Kept so the logout test can make the next recognize request fail.
     */
    private StubServer mServer;
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<?> mController;
    private BRMainU3dActivity mActivity;
    /** "start|complete type id url", url = the voice channel's source at that moment. */
    private final List<String> mAudio = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = ScreenDump.startServer();
        ScreenDump.grantPermissions();
        mController = ScreenDump.start(new Intent(RuntimeEnvironment.getApplication(), BRMainU3dActivity.class));
        mActivity = (BRMainU3dActivity) mController.get();
        // Registered after the activity starts; a start entry ends with the voice URL, so a test
        // can tell which book's pack a page sound came from.
        VTAudioCtrl.getInstance().registerAudioStateListener(new IAudioStateListener() {
            @Override
            public void onAudioStart(int type, int id) {
                mAudio.add("start " + type + " " + id + " " + voiceUrl());
            }

            @Override
            public void onAudioComplete(int type, int id) {
                mAudio.add("complete " + type + " " + id);
            }
        });
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    @Test
    public void startAppOpensTheCameraOnTheSurfaceShowsTheGuideAndRecognisesAfterTheWelcome() throws Exception {
        SurfaceHolder holder = createSurface();
        settle();
        // The surface exists and the licence was refused: no camera is open until onInitSuccess.
        assertNull(camera());
        mActivity.onInitSuccess();
        idle(50);
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(holder, shadowOf(camera()).getPreviewDisplay());
        assertTrue(added(mActivity.getSupportFragmentManager(), "GuideDialogFragment"));
        // While the type 1 sound 1002 plays, a page frame shown for 300 ms leaves the no-book
        // state visible, so the page is not taken during it.
        waitUntil(() -> has("start 1 1002 sys_bs_legal_book.mp3"));
        showFor(frame(PAGE1, null), 300);
        assertEquals(View.VISIBLE, view(R.id.ll_no_book_state).getVisibility());
        waitUntil(() -> has("complete 1 1002"));
        // Once it completes, a further welcome file has started, and only then does the same page
        // bring up the book card.
        assertTrue(has("welcome_audios2.mp3"));
        showUntil(frame(PAGE1, null), () -> view(R.id.ll_book_info).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPageShowsTheBookCardDownloadsItsPackAndPlaysThePageAudioOnce() throws Exception {
        begin();
        Set<String> faces = new LinkedHashSet<>();
        Set<Integer> downloadState = new LinkedHashSet<>();
        // Faces and the download bar are sampled on every frame until the first type 2 sound
        // completes, since both change only for a while.
        showUntil(frame(PAGE1, null), () -> {
            faces.add(unityFace());
            downloadState.add(view(R.id.ll_download_state).getVisibility());
            return has("complete 2");
        });
        assertTrue(((TextView) view(R.id.tv_bookName)).getText().toString().contains("小树和太阳"));
        assertTrue(((TextView) view(R.id.tv_author)).getText().toString().contains("林一"));
        assertTrue(((TextView) view(R.id.tv_publisher)).getText().toString().contains("绘本出版社"));
        // The download bar was visible at some point and ended at 100.
        assertTrue(downloadState.contains(View.VISIBLE));
        assertEquals(100, ((ProgressBar) view(R.id.pb_download_progress)).getProgress());
        assertTrue(faces.toString(), faces.contains("Canvas.ChangeFace 3"));
        assertTrue(has("start 1 1004 sys_finger_tangible_book.mp3"));
        // A further second on the same page: the page sound still started only once, and the face
        // is back to 2.
        idle(1000);
        assertEquals(mAudio.toString(), 1, count("start 2"));
        assertEquals("Canvas.ChangeFace 2", unityFace());
    }

    @Test
    public void playCtrlPausesAndResumesAndReplayPlaysThePageAgain() throws Exception {
        readPage();
        view(R.id.iv_replay).performClick();
        waitUntil(() -> count("start 2") == 2);
        // Pausing sets the label to 播放, the face to 2 and stops the voice; a tap a second later
        // resumes with 暂停 and face 3, and the sound then completes.
        view(R.id.iv_play_ctrl).performClick();
        idle(400);
        assertEquals("播放", ((TextView) view(R.id.tv_play_ctrl)).getText().toString());
        assertEquals("Canvas.ChangeFace 2", unityFace());
        assertTrue(!VTAudioCtrl.getInstance().isVoicePlaying());
        Thread.sleep(1000); // AntiShakeUtils takes a second tap on a view only a second later
        view(R.id.iv_play_ctrl).performClick();
        idle(50);
        assertEquals("暂停", ((TextView) view(R.id.tv_play_ctrl)).getText().toString());
        assertEquals("Canvas.ChangeFace 3", unityFace());
        waitUntil(() -> count("complete 2") == 2);
    }

    @Test
    public void aFingertipOnAHotZonePlaysTheZoneAudio() throws Exception {
        readPage();
        // The same page with the black fingertip disk on the zone: a type 3 sound starts with
        // zone1.mp3.
        showUntil(frame(PAGE1, ON_ZONE), () -> has("start 3"));
        assertTrue(has("zone1.mp3"));
    }

    @Test
    public void aSlowRecognitionOfANewPagePlaysTheWeakNetworkPromptInsteadOfThePage() throws Exception {
        readPage();
        // Page 2012 with an elapsed time of 6000, given straight to onRecognizeSuccess, which
        // accepts it.
        VTBRBookDataModel slow = model(201, 2012, 6000);
        mAudio.clear();
        assertTrue(mActivity.onRecognizeSuccess(slow));
        waitUntil(() -> has("sys_network_timeout.mp3") && has("complete 1"));
        // The slow result plays the timeout prompt but keeps mCurPageId at 2011; showing page 2
        // for real then moves it to 2012 with its page sound.
        assertEquals(2011, mActivity.mCurPageId);
        showUntil(frame(PAGE2, null), () -> has("start 2 "));
        assertEquals(2012, mActivity.mCurPageId);
    }

    @Test
    public void theSignalIndicatorFollowsTheRoundTripTime() throws Exception {
        // Only the start-up licence has to settle; no page is needed for the indicator.
        settle();
        TextView time = (TextView) view(R.id.tv_signal_transmission_time);
        int[] colors = new int[3];
        // After each of 200, 700 and 9000 the text color is taken; the last, 9000, is shown as
        // "8000ms", and the colors go green, yellow, red.
        long[] rtts = {200, 700, 9000};
        for (int i = 0; i < rtts.length; i++) {
            VTBaseSDKManager.getInstance().notifyHttpRtt(rtts[i]);
            idle(50);
            colors[i] = time.getCurrentTextColor();
        }
        assertEquals("8000ms", time.getText().toString());
        Context c = mActivity;
        assertEquals(Arrays.toString(new int[]{c.getColor(R.color.tv_signal_value_green),
                c.getColor(R.color.tv_signal_value_yellow), c.getColor(R.color.tv_signal_value_red)}),
                Arrays.toString(colors));
    }

    @Test
    public void choosingAnotherBookResourcePlaysThePageFromItsOwnPack() throws Exception {
        readPage();
        TextView resource = (TextView) view(R.id.tv_book_resource);
        assertEquals("标准版", resource.getText().toString());
        RecyclerView list = resourceList();
        // The first row, the standard resource, starts selected.
        assertTrue(list.getChildAt(0).isSelected());
        list.getChildAt(1).performClick();
        dialogView(mActivity.getSupportFragmentManager(), "BookResourceDialogFragment").findViewById(R.id.tv_ok).performClick();
        waitUntil(() -> "方言版".equals(resource.getText().toString()));
        // the dialect resource is book 203: its pack downloads and its page audio plays
        showUntil(frame(PAGE1, null), () -> has("start 2 ") && mAudio.get(mAudio.size() - 1).contains("/203/page1.mp3"));
        waitUntil(() -> has("complete 2"));
        Thread.sleep(1000); // AntiShakeUtils takes a second tap on a view only a second later

        list = resourceList();
        assertTrue(list.getChildAt(1).isSelected());
        // back to the standard resource, which the server keeps for the rest of the run
        list.getChildAt(0).performClick();
        dialogView(mActivity.getSupportFragmentManager(), "BookResourceDialogFragment").findViewById(R.id.tv_ok).performClick();
        waitUntil(() -> "标准版".equals(resource.getText().toString()));
    }

    /** Opens the resource dialog and lays out its list. */
    private RecyclerView resourceList() throws InterruptedException {
        // The list is measured and laid out by hand at 600 x 800 so its rows exist as child views
        // that can be clicked; exactly two are expected.
        view(R.id.ll_select_book_resource).performClick();
        waitUntil(() -> added(mActivity.getSupportFragmentManager(), "BookResourceDialogFragment"));
        RecyclerView list = dialogView(mActivity.getSupportFragmentManager(), "BookResourceDialogFragment")
                .findViewById(R.id.rv_book_resource);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 800);
        assertEquals(2, list.getChildCount());
        return list;
    }

    @Test
    public void theRenewalTipOpensTheExpiredDialogWithItsDate() throws Exception {
        begin();
        // Any expiry dialog still showing is hidden first, so expiredDialog() finds the one the
        // click opens, whose title carries the date.
        waitUntil(() -> view(R.id.iv_activation).getVisibility() == View.VISIBLE);
        mActivity.hideExpiredDialog();
        view(R.id.iv_activation).performClick();
        waitUntil(() -> expiredDialog() != null);
        TextView title = expiredDialog().findViewById(R.id.tv_title);
        assertEquals("您的激活码2024年07月30日到期", title.getText().toString());
    }

    @Test
    public void theReadRecordButtonShowsTheRecordQrCode() throws Exception {
        // No licence success or page is needed; the read-record dialog is added to the
        // PreviewFragment's child manager, not the activity's, and the button stays enabled.
        view(R.id.iv_readRecord).performClick();
        idle(100);
        FragmentManager fm = preview().getChildFragmentManager();
        assertTrue(added(fm, "ReadRecordDialogFragment"));
        assertTrue(view(R.id.iv_readRecord).isEnabled());
    }

    @Test
    public void anotherDeviceLoginOpensTheLogoutDialogWhoseButtonsReInitOrExit() throws Exception {
        readPage();
        // lets a re-check of the page still on its way come back first, so the failure goes to page 2
        for (int i = 0; i < 100; i++) {
            // About 1 s of real time and 100 ms of app time, in small slices.
            Thread.sleep(10);
            idle(10);
        }
        // The stub server answers the next recognize request with the other-device-login code.
        mServer.failNext("/sdk/recognize", PayConstants.ERROR_CODE_OTHER_DEVICE_LOGIN);
        FragmentManager fm = mActivity.getSupportFragmentManager();
        showUntil(frame(PAGE2, null), () -> added(fm, "DeviceLogoutDialogFragment"));
        waitUntil(() -> has("sys_logout_tips.mp3"));
        // The start-up expiry dialog is hidden; continuing re-initialises, and the refused licence
        // opens a new expiry dialog.
        mActivity.hideExpiredDialog();
        dialogView(fm, "DeviceLogoutDialogFragment").findViewById(R.id.btn_continue_read).performClick();
        waitUntil(() -> expiredDialog() != null);
        TextView title = expiredDialog().findViewById(R.id.tv_title);
        assertEquals("您的激活码已经到期了~", title.getText().toString());

        // Called directly to bring the logout dialog back so its exit button can be tried.
        mActivity.deviceLogout();
        idle(100);
        dialogView(fm, "DeviceLogoutDialogFragment").findViewById(R.id.btn_exit_app).performClick();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void theUnityPageIsPausedAndResumedWithItsVisibility() throws Exception {
        List<String> calls = new ArrayList<>();
        // A player that only records pause and resume, so calls from page changes and the
        // lifecycle can be compared in order.
        mActivity.mUnityPlayer = new UnityPlayer(mActivity) {
            @Override
            public void pause() {
                calls.add("pause");
            }

            @Override
            public void resume() {
                calls.add("resume");
            }
        };
        ViewPager pager = (ViewPager) view(R.id.vp);
        // Item 1 is the Unity page: leaving it pauses, coming back resumes, and pausing the
        // activity pauses once more.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        mController.pause();
        assertEquals(Arrays.asList("pause", "resume", "pause"), calls);
    }

    // ---- the way in: surface, licence success, welcome, a read page

    private SurfaceHolder createSurface() throws Exception {
        // sv_preview is a container whose first child is the SurfaceView; every registered holder
        // callback is told surfaceCreated by hand.
        SurfaceView surface = (SurfaceView) ((android.view.ViewGroup) view(R.id.sv_preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return surface.getHolder();
    }

    /** The start's own licence login is refused (expiry dialog and its prompt); the dialog is closed. */
    private void settle() throws Exception {
        // Both the expiry dialog and the completion of a type 1 prompt must be seen before the
        // dialog is hidden.
        waitUntil(() -> expiredDialog() != null && has("complete 1"));
        mActivity.hideExpiredDialog();
    }

    private void begin() throws Exception {
        createSurface();
        settle();
        mActivity.onInitSuccess();
        // Ends when the type 1 sound 1002 has completed, after which pages are recognised.
        waitUntil(() -> has("complete 1 1002"));
    }

    private void readPage() throws Exception {
        begin();
        // Ends when the first page sound completes.
        showUntil(frame(PAGE1, null), () -> has("complete 2"));
    }

    private static VTBRBookDataModel model(int bookId, int pageId, long elapsed) {
        VTBRBookDataModel model = new VTBRBookDataModel();
        model.bookId = bookId;
        model.pageId = pageId;
        // Only these fields are set; the others keep their defaults.
        model.pageType = 2;
        model.elapsedTime = elapsed;
        return model;
    }

    // ---- what the screen shows

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private String unityFace() {
        // The player's first child is the TextView holding the face text.
        TextView text = (TextView) mActivity.getUnityPlayer().getChildAt(0);
        return text.getText().toString();
    }

    private static Dialog expiredDialog() {
        // Searches every shown dialog, not just the latest, since other dialogs may open after the
        // expiry dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ExpiredDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private PreviewFragment preview() {
        // Only one level down is searched: a child fragment of a top-level fragment.
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof PreviewFragment) {
                    return (PreviewFragment) child;
                }
            }
        }
        throw new AssertionError("no PreviewFragment");
    }

    private static boolean added(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        return f != null && f.isAdded();
    }

    private static View dialogView(FragmentManager fm, String tag) {
        // The tag must name a DialogFragment with a dialog; otherwise this throws.
        Dialog dialog = ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
        return dialog.getWindow().getDecorView();
    }

    private boolean has(String part) {
        // Iterates over a copy so an event added during the loop cannot break the iteration.
        for (String event : new ArrayList<>(mAudio)) {
            if (event.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private int count(String prefix) {
        int n = 0;
        // A prefix match, so "start 2" counts every type 2 start.
        for (String event : new ArrayList<>(mAudio)) {
            if (event.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    private static String voiceUrl() {
        try {
            Object o = VTAudioCtrl.getInstance();
            // Walks private fields one by one: the audio wrapper, its voice player, the player
            // inside it, then its URL; a missing field fails the test.
            for (String name : new String[]{"mAudioWrapper", "mVoicePlayer", "mPlayer", "mUrl"}) {
                Field f = o.getClass().getDeclaredField(name);
                f.setAccessible(true);
                o = f.get(o);
            }
            // String.valueOf turns a null URL into "null" rather than throwing.
            return String.valueOf(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ---- camera frames and the clock

    private Camera camera() throws Exception {
        // Reads the activity's camera controller and its private camera; the camera is null while
        // none is open.
        Field ctrl = BRMainU3dActivity.class.getDeclaredField("mCameraCtrl");
        ctrl.setAccessible(true);
        Field camera = VTCameraCtrl.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        return (Camera) camera.get(ctrl.get(mActivity));
    }

    private byte[] frame(String png, int[] tip) throws Exception {
        // Built at the camera's current preview size, so an open camera is needed; ON_ZONE assumes
        // 640 x 480.
        return ScreenDump.pageFrame(png, tip, camera());
    }

    private void showUntil(byte[] frame, BooleanSupplier condition) throws Exception {
        // Each round feeds the frame once, sleeps 5 ms of real time and runs 10 ms of app time,
        // for up to 20 s of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; audio: " + mAudio, System.currentTimeMillis() < end);
            shadowOf(camera()).invokePreviewCallback(frame);
            Thread.sleep(5);
            idle(10);
        }
    }

    private void showFor(byte[] frame, long ms) throws Exception {
        // One frame per 20 ms of app time, e.g. 300 ms gives 15 frames.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(camera()).invokePreviewCallback(frame);
            idle(20);
        }
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Like showUntil but with no frames: 50 ms of app time per round.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; audio: " + mAudio, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    private static void idle(long ms) throws InterruptedException {
        // The real sleep comes first, so work posted from other threads is already queued when the
        // looper runs.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
