/*
 * Gathers every AudioItem held in the public static fields of three classes, including arrays of
 * them, and opens each item's URL with AssetManager.openFd.
 */
package com.torneno.qxh.constant;

import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.recognize.LocalBookDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Every system sound the SDK names is an asset that the players open with openFd; a missing one
 * fails the play, and flows waiting for its completion stall.
 */
@RunWith(RobolectricTestRunner.class)
public class SysAudioConstantTest {

    @Test
    public void everySystemSoundOpensAsAnUncompressedAsset() throws Exception {
        List<AudioItem> items = new ArrayList<>();
        for (Class<?> c : new Class<?>[]{SysAudioConstant.class,
                Class.forName("com.dravaren.vtbrsdk.recognize.FingerAudioWrapper"), LocalBookDataHelper.class}) {
            for (Field f : c.getFields()) {
                f.setAccessible(true);
                // Read with a null receiver, so the fields are taken as static.
                Object v = f.get(null);
                if (v instanceof AudioItem) {
                    items.add((AudioItem) v);
                } else if (v instanceof AudioItem[]) {
                    for (AudioItem item : (AudioItem[]) v) {
                        items.add(item);
                    }
                }
            }
        }
        // Guards against the reflection finding nothing and the loop below passing without
        // checking anything.
        assertTrue(items.size() > 30);
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        for (AudioItem item : items) {
            // openFd throws for a missing asset and also for one stored compressed; the URL is the
            // failure message.
            AssetFileDescriptor fd = assets.openFd(item.getUrl());
            assertTrue(item.getUrl(), fd.getLength() > 0);
        }
    }
}
