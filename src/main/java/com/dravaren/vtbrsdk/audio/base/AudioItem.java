/*
 * Holds one playable sound as an immutable value: the private constructor copies every field from
 * a Builder, and afterwards there are only getters. Callers chain Builder setters and call build;
 * a Builder can keep being changed and built again, and each build takes the values it holds at
 * that moment.
 */
package com.dravaren.vtbrsdk.audio.base;

import androidx.annotation.NonNull;

/**
 * One audio to play. type picks the channel (1 voice, 2 bgm, 3 effect, 4 click), srcType the source
 * (1 asset, 2 file, 3 URL); an item that sets neither is a voice played from the assets.
 */
public class AudioItem {
    private final String url;
    private final int type;
    private final int priority;
    private final int id;
    private final boolean loop;
    private final float startTime;
    private final int srcType;

    private AudioItem(Builder builder) {
        url = builder.url;
        type = builder.type;
        priority = builder.priority;
        id = builder.id;
        loop = builder.loop;
        startTime = builder.startTime;
        srcType = builder.srcType;
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public int getId() {
        return id;
    }

    public boolean isLoop() {
        return loop;
    }

    /**
     * in seconds
     */
    public float getStartTime() {
        return startTime;
    }

    public int getSrcType() {
        return srcType;
    }

    /**
     * Lists all seven fields; an unset url prints as null.
     */
    @NonNull
    @Override
    public String toString() {
        return "AudioItem{url=" + url + ", type=" + type + ", priority=" + priority + ", id=" + id
                + ", loop=" + loop + ", startTime=" + startTime + ", srcType=" + srcType + "}";
    }

    public static class Builder {
        private String url;
        /**
         * Type and srcType default to 1 while every other field keeps its Java default, so new
         * Builder().build() gives a non-looping voice asset item with priority 0, id 0, startTime
         * 0 and url null.
         */
        private int type = 1;
        private int priority;
        private int id;
        private boolean loop;
        private float startTime;
        private int srcType = 1;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setLoop(boolean loop) {
            this.loop = loop;
            return this;
        }

        public Builder setStartTime(float startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setSrcType(int srcType) {
            this.srcType = srcType;
            return this;
        }

        /**
         * Each call returns a new item, so items built earlier are unaffected by later setter
         * calls on the same Builder.
         */
        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
