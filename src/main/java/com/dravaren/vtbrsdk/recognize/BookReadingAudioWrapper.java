/*
 * Turns a book's unzipped audio pack into playable audio. playPageAudio gets the parsed audio
 * config from LocalBookDataHelper, finds the entry for one page, converts its background, voice
 * and effect lists with toItems into a PageAudio, and hands it to the VTAudioCtrl singleton.
 * getFingerFrame parses the finger config in the book's folder with Gson and returns one hot zone
 * of a page by its position. The class keeps no state beyond constants, so the bookId passed in
 * alone decides which folder is read.
 */
package com.dravaren.vtbrsdk.recognize;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.dravaren.basesdk.service.base.book.VTAudioBean;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.PageAudio;
import com.dravaren.vtbrsdk.model.audio.BookAudioBean;
import com.dravaren.vtbrsdk.model.audio.FingerAudioBean;
import com.dravaren.vtbrsdk.utils.LogUtils;
import com.dravaren.vtbrsdk.utils.PathUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Reads a book's audio pack: the reading audio of a page and the audio of a hot zone.
 */
public class BookReadingAudioWrapper {
    private static final String TAG = BookReadingAudioWrapper.class.getSimpleName();
    /**
     * Priority of the PageAudio and of its voice items; background and effect items are built with
     * priority 0.
     */
    private static final int PRIORITY_PAGE_AUDIO = 600;

    public BookReadingAudioWrapper() {
    }

    /**
     * Plays the page's reading audio from the pack (a cover without effects of its own gets the
     * cover effect); false when the pack holds none for the page.
     */
    boolean playPageAudio(Context context, int bookId, int pageId, int pageType) {
        BookAudioBean bookAudio;
        try {
            // A malformed config ends here with false, so RecognizeImpl.playPageAudio goes on to
            // its third-party fallback instead of failing.
            bookAudio = LocalBookDataHelper.loadBookAudioJson(context, bookId);
        } catch (JsonParseException e) {
            LogUtils.e(TAG, "bookId=" + bookId + ": " + e.getMessage());
            return false;
        }
        if (bookAudio == null || bookAudio.getPages() == null) {
            return false;
        }
        String bookDir = PathUtils.getBookFilesPath(context, bookId);
        // The first page entry with this id and non-null audios wins; any later entry with the
        // same id is never reached.
        for (BookAudioBean.PagesBean page : bookAudio.getPages()) {
            if (page.getPageId() != pageId || page.getAudios() == null) {
                continue;
            }
            BookAudioBean.PagesBean.AudiosBean audios = page.getAudios();
            PageAudio pageAudio = new PageAudio();
            pageAudio.type = VTAudioCtrl.TYPE_PAGE_READING_AUDIO;
            pageAudio.priority = PRIORITY_PAGE_AUDIO;
            // toItems gives null for an absent or empty list, so any of the three item arrays may
            // be null in the PageAudio.
            pageAudio.bgmItems = toItems(bookDir, audios.getBgMusic(), 0);
            pageAudio.voiceItems = toItems(bookDir, audios.getVoice(), PRIORITY_PAGE_AUDIO);
            pageAudio.effectItems = toItems(bookDir, audios.getEffectSound(), 0);
            // Only a page of type 1 with no effects of its own gets the cover effect; a page of
            // type 1 that lists one effect keeps that one effect and no cover sound.
            if (pageType == 1 && pageAudio.effectItems == null) {
                pageAudio.effectItems = new AudioItem[]{LocalBookDataHelper.SYS_BR_EF_COVER};
            }
            VTAudioCtrl.getInstance().playPageAudio(pageAudio);
            // True once the PageAudio is handed over, even when every item array is null.
            return true;
        }
        return false;
    }

    /**
     * The hot zone at index of the page's frames in the pack's finger config, or null.
     */
    @Nullable
    FingerAudioBean.PagesBean.FramesBean getFingerFrame(Context context, int bookId, int pageId, int index) {
        String path = PathUtils.getFingerAudioConfigPath(context, bookId);
        // A missing config returns null without trying to parse, so a book without a finger pack
        // has no zone audio.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        FingerAudioBean fingerAudio;
        // The try-with-resources closes the reader, and with it the FileReader, on every path,
        // including a parse error.
        try (JsonReader reader = new JsonReader(new FileReader(path))) {
            fingerAudio = new Gson().fromJson(reader, FingerAudioBean.class);
        } catch (IOException | JsonParseException e) {
            LogUtils.e(TAG, "bookId=" + bookId + ": " + e.getMessage());
            return null;
        }
        if (fingerAudio == null || fingerAudio.getPages() == null) {
            return null;
        }
        for (FingerAudioBean.PagesBean page : fingerAudio.getPages()) {
            List<FingerAudioBean.PagesBean.FramesBean> frames = page.getFrames();
            // An index that is negative or past the frame list is skipped, and the loop goes on to
            // any later page entry with the same id.
            if (page.getPageId() == pageId && frames != null && index >= 0 && index < frames.size()) {
                // The position is written into the frame before returning, so the caller's frame
                // carries the index it was looked up by.
                frames.get(index).setIndex(index);
                return frames.get(index);
            }
        }
        return null;
    }

    @Nullable
    private static AudioItem[] toItems(String bookDir, @Nullable List<VTAudioBean> beans, int priority) {
        if (beans == null || beans.isEmpty()) {
            return null;
        }
        AudioItem[] items = new AudioItem[beans.size()];
        for (int i = 0; i < beans.size(); i++) {
            VTAudioBean bean = beans.get(i);
            items[i] = new AudioItem.Builder()
                    .setUrl(bookDir + File.separator + bean.getFileName())
                    .setLoop(bean.getLoop() == 1)
                    .setStartTime(bean.getStartAt())
                    .setPriority(priority)
                    .setSrcType(2)
                    .build();
        }
        return items;
    }
}
