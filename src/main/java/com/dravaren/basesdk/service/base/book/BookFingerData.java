/*
 * Gson model of a book's hot zones: a timestamp and a list of pages, each page holding frames,
 * each frame an index and a position whose shape is a list of points. Shape is shared with
 * RecognizeEntity's fingertip list, so both sides of a hit test use the same float x, y type. Only
 * a frame's index can be changed after parsing.
 */
package com.dravaren.basesdk.service.base.book;

import java.util.List;

/**
 * Hot zones of a book, per page; shapes are in page-image pixels. Same JSON as the pack's finger
 * config (vtbrsdk FingerAudioBean).
 */
public class BookFingerData {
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
        private List<FramesBean> frames;

        public int getPageId() {
            return pageId;
        }

        public List<FramesBean> getFrames() {
            return frames;
        }

        public static class FramesBean {
            private int frameId;
            private int index;
            private PositionBean position;

            public int getFrameId() {
                return frameId;
            }

            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            public PositionBean getPosition() {
                return position;
            }

            /**
             * shapeType picks how shape is read: with 0 each point is a polygon vertex in list
             * order; with 1 the list holds two corners, e.g. (10,20) and (110,220) bound a 100 by
             * 200 box.
             */
            public static class PositionBean {
                /**
                 * 0 polygon, 1 rectangle given by two corners.
                 */
                private int shapeType;
                private List<Shape> shape;

                public int getShapeType() {
                    return shapeType;
                }

                public List<Shape> getShape() {
                    return shape;
                }
            }
        }
    }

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
