/*
 * Checks VTAudioCtrl, VTAudioPlayer and VTMediaPlayer under Robolectric with short silent MP3
 * files written to a temporary folder. Each test advances the main looper by fixed amounts with
 * idle and then compares the recorded "start type id" and "complete type id" events with exact
 * lists. The VTMediaPlayer tests instead watch the states of shadow media players, which change on
 * the player's own thread. The shared singleton controller is set up before every test and
 * released after it, so no state carries over between tests.
 */
package com.dravaren.vtbrsdk.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.PageAudio;
import com.dravaren.vtbrsdk.audio.base.VTMediaPlayer;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * VTAudioCtrl's rules: voice priority, all-or-nothing groups, queued items with start times, one
 * completion per list, none after an error.
 */
@RunWith(RobolectricTestRunner.class)
public class VTAudioCtrlTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final List<String> mEvents = new ArrayList<>();
    /**
     * This is a process-wide singleton, so every test relies on release() in tearDown to reset it.
     */
    private final VTAudioCtrl mCtrl = VTAudioCtrl.getInstance();

    @Before
    public void setUp() {
        // A new listener is registered for every test; events go into this instance's own list.
        mCtrl.init(RuntimeEnvironment.getApplication());
        mCtrl.registerAudioStateListener(new IAudioStateListener() {
            @Override
            public void onAudioStart(int audioType, int id) {
                mEvents.add("start " + audioType + " " + id);
            }

            @Override
            public void onAudioComplete(int audioType, int id) {
                mEvents.add("complete " + audioType + " " + id);
            }
        });
    }

    @After
    public void tearDown() {
        mCtrl.release();
    }

    @Test
    public void pageVoicesPlayInTurnAtTheirStartTimesAndCompleteOnce() throws IOException {
        PageAudio page = new PageAudio();
        page.type = VTAudioCtrl.TYPE_PAGE_READING_AUDIO;
        page.priority = 600;
        // The last argument of mp3 is the start time in seconds: a plays at once for 300 ms, and b
        // is due at 1 s and lasts 200 ms.
        page.voiceItems = new AudioItem[]{mp3("a", 300, 600, 1, 0), mp3("b", 200, 600, 2, 1)};
        mCtrl.playPageAudio(page);

        // At 100 ms only a has started.
        idle(100);
        assertEquals(Arrays.asList("start 2 1"), mEvents);
        // a ends at 300 ms; b waits for its start time of 1 s
        idle(800);
        assertEquals(Arrays.asList("start 2 1"), mEvents);
        // At 1100 ms b has started.
        idle(200);
        assertEquals(Arrays.asList("start 2 1", "start 2 2"), mEvents);
        idle(300);
        // At 1400 ms b has ended at about 1200 ms. The list reports a single completion, carrying
        // the id of its last item, and none for a.
        assertEquals(Arrays.asList("start 2 1", "start 2 2", "complete 2 2"), mEvents);
    }

    @Test
    public void voiceBelowTheCurrentPriorityIsRefusedUntilTheVoiceEnds() throws IOException {
        PageAudio page = new PageAudio();
        page.type = VTAudioCtrl.TYPE_PAGE_READING_AUDIO;
        page.priority = 600;
        page.voiceItems = new AudioItem[]{mp3("page", 400, 600, 1, 0)};
        mCtrl.playPageAudio(page);
        idle(50);

        // A tip at priority 100 is refused while the priority-600 page voice is playing.
        mCtrl.playSysAudio(mp3("tip", 100, 100, 7, 0));
        // a group is refused whole when one voice of it is below the current priority
        mCtrl.playSysAudios(new AudioItem[]{mp3("prompt", 100, 900, 8, 0), mp3("tip2", 100, 100, 9, 0)});
        idle(50);
        assertEquals(Arrays.asList("start 2 1"), mEvents);

        // A prompt at 700 outranks the page's 600 and is played as a sys audio of type 1.
        mCtrl.playSysAudio(mp3("prompt", 100, 700, 8, 0));
        idle(200);
        assertEquals(Arrays.asList("start 2 1", "start 1 8", "complete 1 8"), mEvents);

        // Once the prompt has completed, a tip at 100 is accepted, which shows that the current
        // priority has dropped.
        mCtrl.playSysAudio(mp3("tip", 100, 100, 7, 0));
        idle(200);
        assertEquals(Arrays.asList("start 1 7", "complete 1 7"), mEvents.subList(3, 5));
    }

    @Test
    public void anItemThatFailsReportsNoCompletionAndFreesThePriority() throws IOException {
        // The file does not exist, so playback fails.
        mCtrl.playSysAudio(new AudioItem.Builder().setUrl(new File(mFolder.getRoot(), "missing.mp3").getPath())
                .setSrcType(2).setPriority(900).setId(5).build());
        idle(500);
        // A failed item reports neither a start nor a completion.
        assertEquals(new ArrayList<String>(), mEvents);

        // A tip at 100 plays right after the failure, so the 900 priority of the failed item was
        // not kept.
        mCtrl.playSysAudio(mp3("tip", 100, 100, 7, 0));
        idle(200);
        assertEquals(Arrays.asList("start 1 7", "complete 1 7"), mEvents);
    }

    @Test
    public void aReleasedPlayerDoesNotStartAnItemStillWaitingOnItsStartTime() throws IOException {
        VTAudioPlayer player = new VTAudioPlayer();
        player.init(RuntimeEnvironment.getApplication());
        // The item is due at 1 s, and the player is released before then.
        player.playAudios(new AudioItem[]{mp3("late", 100, 600, 3, 1)});
        player.release();
        idle(1500);
        // After 1.5 s of looper time nothing has raised the priority from 0, so the waiting item
        // never started.
        assertEquals(0, player.getPriority());
    }

    @Test
    public void aNewItemOnTheMediaPlayerReleasesTheOneStillPlaying() throws Exception {
        // Only the players created after this call are captured, in creation order: index 0 is for
        // "a" and index 1 is for "b".
        List<ShadowMediaPlayer> players = mediaPlayers("a", "b");
        VTMediaPlayer player = new VTMediaPlayer();
        player.init(RuntimeEnvironment.getApplication());
        player.playAudio(new AudioItem.Builder().setUrl("a").setSrcType(2).build());
        waitFor(players, 0, ShadowMediaPlayer.State.STARTED);
        // the player's thread is held until both calls are made
        Field field = VTMediaPlayer.class.getDeclaredField("mAudioHandler");
        field.setAccessible(true);
        ShadowLooper looper = shadowOf(((Handler) field.get(player)).getLooper());
        looper.pause();
        player.playAudio(new AudioItem.Builder().setUrl("b").setSrcType(2).build());
        looper.unPause();
        // The first player ends up released before the second one starts.
        waitFor(players, 0, ShadowMediaPlayer.State.END);
        waitFor(players, 1, ShadowMediaPlayer.State.STARTED);
        player.release();
    }

    @Test
    public void releasingTheMediaPlayerReleasesThePlayingItem() {
        List<ShadowMediaPlayer> players = mediaPlayers("a");
        VTMediaPlayer player = new VTMediaPlayer();
        player.init(RuntimeEnvironment.getApplication());
        player.playAudio(new AudioItem.Builder().setUrl("a").setSrcType(2).build());
        waitFor(players, 0, ShadowMediaPlayer.State.STARTED);
        player.release();
        waitFor(players, 0, ShadowMediaPlayer.State.END);
    }

    /**
     * Sources of a minute each; the players made from now on, in order.
     */
    private static List<ShadowMediaPlayer> mediaPlayers(String... urls) {
        // Each URL gets media info with a 60000 ms duration and no preparation delay, so playback
        // never ends during a test.
        for (String url : urls) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // The listener adds from whichever thread creates the player, which is why the list is
        // copy-on-write.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        return players;
    }

    private static void waitFor(List<ShadowMediaPlayer> players, int index, ShadowMediaPlayer.State state) {
        // This loop polls with Thread.yield against a 3 s real-time deadline instead of idling the
        // main looper, because these state changes come through the player's own handler looper.
        long end = System.currentTimeMillis() + 3000;
        while (players.size() <= index || players.get(index).getState() != state) {
            assertTrue("player " + index + " not " + state, System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    /**
     * A constant 128 kbit/s MP3 of about ms milliseconds: one frame header, then silence.
     */
    private AudioItem mp3(String name, int ms, int priority, int id, float startTime) throws IOException {
        File file = new File(mFolder.getRoot(), name + ".mp3");
        // At 128 kbit/s, 16000 bytes play per second, which is 16 bytes per millisecond; for
        // example, 300 ms gives 4800 bytes.
        byte[] data = new byte[ms * 16];
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0xFB;
        data[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // The file path is used as the URL with source type 2, the same setting the missing-file
        // test uses for a local path.
        return new AudioItem.Builder().setUrl(file.getPath()).setSrcType(2).setPriority(priority).setId(id)
                .setStartTime(startTime).build();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
