/*
 * Read-only tree of a page's third-party media: each provider has a name and a list of media
 * entries that carry only a tag. There are no setters, so whatever fills it must set the private
 * fields directly; unset lists are null.
 */
package com.dravaren.vtbrsdk.model;

import java.util.List;

/**
 * A page's extra data: the provider media tags of the page.
 */
public class PageExtraData {
    private List<ProvidersBean> providers;

    public List<ProvidersBean> getProviders() {
        return providers;
    }

    public static class ProvidersBean {
        private String name;
        private List<MediasBean> medias;

        public String getName() {
            return name;
        }

        public List<MediasBean> getMedias() {
            return medias;
        }

        public static class MediasBean {
            private String tag;

            public String getTag() {
                return tag;
            }
        }
    }
}
