package com.dravaren.vtbrsdk.model;

import java.util.List;

/**
 * A book's extra data: which third-party provider reads it and the book's id at each provider.
 */
public class BookExtraData {
    private String useProvider;
    private List<ProvidersBean> providers;
    /**
     * Not from the JSON: the bookId of the provider named by useProvider.
     */
    public transient String providerBookId;

    public String getUseProvider() {
        return useProvider;
    }

    public List<ProvidersBean> getProviders() {
        return providers;
    }

    public static class ProvidersBean {
        private String name;
        private String bookId;

        public String getName() {
            return name;
        }

        public String getBookId() {
            return bookId;
        }
    }
}
