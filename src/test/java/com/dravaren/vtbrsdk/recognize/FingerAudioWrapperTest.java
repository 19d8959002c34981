/*
 * Checks that loadFingerAudioConfig returns false for a book whose config file is empty, even
 * right after the same wrapper loaded a valid config for another book, so one book's loaded state
 * does not carry over to the next.
 */
package com.dravaren.vtbrsdk.recognize;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravaren.vtbrsdk.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FingerAudioWrapperTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void anEmptyConfigAfterAnotherBookIsNotTakenAsLoaded() throws IOException {
        FingerAudioWrapper wrapper = new FingerAudioWrapper(mContext);
        write(201, "{\"timestamp\":5,\"pages\":[]}");
        assertTrue(wrapper.loadFingerAudioConfig(201));
        // An empty file at book 202's path; the earlier true for book 201 must not make this load
        // report success.
        write(202, "");
        assertFalse(wrapper.loadFingerAudioConfig(202));
    }

    private void write(int bookId, String json) throws IOException {
        File file = new File(PathUtils.getFingerAudioConfigPath(mContext, bookId));
        // Parent directories are created first because FileWriter cannot create missing
        // directories.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json);
        }
    }
}
