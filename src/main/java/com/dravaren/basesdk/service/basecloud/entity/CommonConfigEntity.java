/*
 * Plain data holder of an image URL and a video URL with read-only getters.
 */
package com.dravaren.basesdk.service.basecloud.entity;

public class CommonConfigEntity {
    private String imageURL;
    private String videoURL;

    public String getImageURL() {
        return imageURL;
    }

    public String getVideoURL() {
        return videoURL;
    }
}
