package com.dravaren.basesdk.service.base.book;

/**
 * One audio of a page or hot zone in a book pack's config.
 */
public class VTAudioBean {
    private String fileName;
    /**
     * 1: loop.
     */
    private int loop;
    /**
     * Start offset in seconds.
     */
    private float startAt;

    public String getFileName() {
        return fileName;
    }

    public int getLoop() {
        return loop;
    }

    public float getStartAt() {
        return startAt;
    }
}
