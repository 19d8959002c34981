/*
 * Read-only tree of a book pack's audio: a timestamp, then pages keyed by pageId, each with three
 * VTAudioBean lists for background music, effect sounds and voice. Nothing has a setter, so the
 * fields are set directly by whatever builds the object, and any list left unset is null.
 */
package com.dravaren.vtbrsdk.model.audio;

import com.dravaren.basesdk.service.base.book.VTAudioBean;

import java.util.List;

/**
 * The audio config of a book pack (PathUtils.getBookAudioConfigPath): the reading audio of each
 * page, with the pack's version timestamp.
 */
public class BookAudioBean {
    private long timestamp;
    private List<PagesBean> pages;

    public long getTimestamp() {
        return timestamp;
    }

    public List<PagesBean> getPages() {
        return pages;
    }

    public static class PagesBean {
        private int pageId;
        private AudiosBean audios;

        public int getPageId() {
            return pageId;
        }

        public AudiosBean getAudios() {
            return audios;
        }

        /**
         * The same three lists as a finger zone's audio in FingerAudioBean, but declared as a
         * separate class.
         */
        public static class AudiosBean {
            private List<VTAudioBean> bgMusic;
            private List<VTAudioBean> effectSound;
            private List<VTAudioBean> voice;

            public List<VTAudioBean> getBgMusic() {
                return bgMusic;
            }

            public List<VTAudioBean> getEffectSound() {
                return effectSound;
            }

            public List<VTAudioBean> getVoice() {
                return voice;
            }
        }
    }
}
