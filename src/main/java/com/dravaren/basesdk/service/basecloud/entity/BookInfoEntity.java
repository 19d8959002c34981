/*
 * Gson model of getBookInfo's payload: the book's display fields, plus where to download its audio
 * pack, its checksum and its version.
 */
package com.dravaren.basesdk.service.basecloud.entity;

/**
 * Book info with its audio pack: resUrl is the zip's absolute URL, resMd5 its MD5, timestamp the
 * pack's version.
 */
public class BookInfoEntity {
    private int bookId;
    private String name;
    private String author;
    private String publisher;
    private String thumbnailCoverImage;
    private long timestamp;
    private String resUrl;
    private String resMd5;

    public int getBookId() {
        return bookId;
    }

    public String getName() {
        return name;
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

    public long getTimestamp() {
        return timestamp;
    }

    public String getResUrl() {
        return resUrl;
    }

    public String getResMd5() {
        return resMd5;
    }

    @Override
    public String toString() {
        // Leaves out author, publisher, cover and resMd5, so a log line shows only identity, pack
        // version and URL.
        return "BookInfoEntity{bookId=" + bookId + ", name='" + name + "', timestamp=" + timestamp
                + ", resUrl='" + resUrl + "'}";
    }
}
