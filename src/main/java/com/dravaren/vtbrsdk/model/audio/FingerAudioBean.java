/*
 * Read-only tree of a book pack's finger-reading zones: a timestamp, pages keyed by pageId, and
 * per page a list of frames, each with an outline and its own background, effect and voice lists.
 * Only index can change after loading, through setIndex; the other fields have no setters, so they
 * must be set directly and stay null or 0 when absent.
 */
package com.dravaren.vtbrsdk.model.audio;

import com.dravaren.basesdk.service.base.book.VTAudioBean;

import java.util.List;

/**
 * The finger config of a book pack (PathUtils.getFingerAudioConfigPath): per page, the hot zones
 * in page-image pixels and the audio of each.
 */
public class FingerAudioBean {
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
        /**
         * Unset means null rather than an empty list, so code walking the pages has to check
         * before iterating.
         */
        private List<FramesBean> frames;

        public int getPageId() {
            return pageId;
        }

        public List<FramesBean> getFrames() {
            return frames;
        }

        public static class FramesBean {
            /**
             * -1: the zone has no audio.
             */
            private int frameId;
            /**
             * The only field in the file with a setter and without a getter.
             */
            private int index;
            private PositionBean position;
            private AudiosBean audios;

            public int getFrameId() {
                return frameId;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            public PositionBean getPosition() {
                return position;
            }

            public AudiosBean getAudios() {
                return audios;
            }

            public static class PositionBean {
                /**
                 * 0 polygon, 1 rectangle given by two corners.
                 */
                private int shapeType;
                /**
                 * Points in page-image pixels: the vertices of the polygon for shapeType 0, the
                 * two corners for shapeType 1.
                 */
                private List<Shape> shape;

                public int getShapeType() {
                    return shapeType;
                }

                public List<Shape> getShape() {
                    return shape;
                }
            }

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

    /**
     * Shared point type, declared at the top level of FingerAudioBean so it is not tied to
     * PositionBean.
     */
    public static class Shape {
        private float x;
        private float y;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }
}
