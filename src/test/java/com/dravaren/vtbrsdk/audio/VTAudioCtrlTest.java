package com.dravaren.vtbrsdk.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.PageAudio;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * VTAudioCtrl's rules: voice priority, all-or-nothing groups, queued items with start times, one
 * completion per list, none after an error.
 */
@RunWith(RobolectricTestRunner.class)
public class VTAudioCtrlTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final List<String> mEvents = new ArrayList<>();
    private final VTAudioCtrl mCtrl = VTAudioCtrl.getInstance();

    @Before
    public void setUp() {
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
        page.voiceItems = new AudioItem[]{mp3("a", 300, 600, 1, 0), mp3("b", 200, 600, 2, 1)};
        mCtrl.playPageAudio(page);

        idle(100);
        assertEquals(Arrays.asList("start 2 1"), mEvents);
        // a ends at 300 ms; b waits for its start time of 1 s
        idle(800);
        assertEquals(Arrays.asList("start 2 1"), mEvents);
        idle(200);
        assertEquals(Arrays.asList("start 2 1", "start 2 2"), mEvents);
        idle(300);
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

        mCtrl.playSysAudio(mp3("tip", 100, 100, 7, 0));
        // a group is refused whole when one voice of it is below the current priority
        mCtrl.playSysAudios(new AudioItem[]{mp3("prompt", 100, 900, 8, 0), mp3("tip2", 100, 100, 9, 0)});
        idle(50);
        assertEquals(Arrays.asList("start 2 1"), mEvents);

        mCtrl.playSysAudio(mp3("prompt", 100, 700, 8, 0));
        idle(200);
        assertEquals(Arrays.asList("start 2 1", "start 1 8", "complete 1 8"), mEvents);

        mCtrl.playSysAudio(mp3("tip", 100, 100, 7, 0));
        idle(200);
        assertEquals(Arrays.asList("start 1 7", "complete 1 7"), mEvents.subList(3, 5));
    }

    @Test
    public void anItemThatFailsReportsNoCompletionAndFreesThePriority() throws IOException {
        mCtrl.playSysAudio(new AudioItem.Builder().setUrl(new File(mFolder.getRoot(), "missing.mp3").getPath())
                .setSrcType(2).setPriority(900).setId(5).build());
        idle(500);
        assertEquals(new ArrayList<String>(), mEvents);

        mCtrl.playSysAudio(mp3("tip", 100, 100, 7, 0));
        idle(200);
        assertEquals(Arrays.asList("start 1 7", "complete 1 7"), mEvents);
    }

    /**
     * A constant 128 kbit/s MP3 of about ms milliseconds: one frame header, then silence.
     */
    private AudioItem mp3(String name, int ms, int priority, int id, float startTime) throws IOException {
        File file = new File(mFolder.getRoot(), name + ".mp3");
        byte[] data = new byte[ms * 16];
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0xFB;
        data[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return new AudioItem.Builder().setUrl(file.getPath()).setSrcType(2).setPriority(priority).setId(id)
                .setStartTime(startTime).build();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
