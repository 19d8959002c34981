/*
 * Gson model of the recognize answer's payload, inside the usual code/msg envelope. brs and fds
 * each carry a code and msg of their own, so the envelope can succeed while either part fails, and
 * BaseCloudService passes the entity on without checking them; a part absent from the JSON is left
 * null. brs names the matched book and page plus similar books and locInfo; fds lists fingertips
 * using the same Shape type as the hot zones in BookFingerData.
 */
package com.dravaren.basesdk.service.basecloud.entity;

import com.dravaren.basesdk.service.base.book.BookFingerData;

import java.util.List;

/**
 * Answer of one frame upload: brs (book recognition) when asked for, fds (finger detection) when
 * asked for, each with its own code (0 = success).
 */
public class RecognizeEntity {
    private BrsBean brs;
    private FdsBean fds;

    public BrsBean getBrs() {
        return brs;
    }

    public FdsBean getFds() {
        return fds;
    }

    public static class BrsBean {
        /**
         * 0 means success for book recognition alone, independent of the envelope code and of fds.
         */
        private int code;
        private String msg;
        private DataBean data;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public DataBean getData() {
            return data;
        }

        public static class DataBean {
            private BookBean book;
            private PageBean page;
            /**
             * Candidates carry only a bookId and no securityId, unlike BookBean.
             */
            private List<SimilarBooksBean> similarBooks;
            /**
             * Base64 of the page localisation, for IAlgLocNativeService.locUnpack.
             */
            private String locInfo;

            public BookBean getBook() {
                return book;
            }

            public PageBean getPage() {
                return page;
            }

            public List<SimilarBooksBean> getSimilarBooks() {
                return similarBooks;
            }

            public String getLocInfo() {
                return locInfo;
            }

            public static class BookBean {
                /**
                 * bookId together with securityId is the pair that getBookInfo and
                 * getBookFingerData take for this book.
                 */
                private int bookId;
                private int securityId;
                private String bookName;
                private String author;
                private String publisher;
                private String thumbnailCoverImage;
                private String extraData;
                private int resourceType;
                /**
                 * Same type that getListBookRepoPriority returns in its list.
                 */
                private BookResourceLibraryInfoEntity currentRepo;

                public int getBookId() {
                    return bookId;
                }

                public int getSecurityId() {
                    return securityId;
                }

                public String getBookName() {
                    return bookName;
                }

                public String getAuthor() {
                    return author;
                }

                public String getPublisher() {
                    return publisher;
                }

                public String getThumbnailCoverImage() {
                    return thumbnailCoverImage;
                }

                public String getExtraData() {
                    return extraData;
                }

                public int getResourceType() {
                    return resourceType;
                }

                public BookResourceLibraryInfoEntity getCurrentRepo() {
                    return currentRepo;
                }
            }

            public static class PageBean {
                private int pageId;
                private int type;
                private int physicalIndex;

                public int getPageId() {
                    return pageId;
                }

                public int getType() {
                    return type;
                }

                public int getPhysicalIndex() {
                    return physicalIndex;
                }
            }

            public static class SimilarBooksBean {
                private int bookId;

                public int getBookId() {
                    return bookId;
                }

                @Override
                public String toString() {
                    // Prints the class's only field, bookId.
                    return "SimilarBooksBean{bookId=" + bookId + "}";
                }
            }
        }
    }

    public static class FdsBean {
        /**
         * Own result code of finger detection; 0 means success whatever brs reports.
         */
        private int code;
        private String msg;
        private DataBean data;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public DataBean getData() {
            return data;
        }

        public static class DataBean {
            /**
             * Fingertips in frame pixels.
             */
            private List<BookFingerData.Shape> points;

            public List<BookFingerData.Shape> getPoints() {
                return points;
            }
        }
    }
}
