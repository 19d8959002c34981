package com.dravaren.basesdk.network.urlswitch;

/**
 * Hosts of the SDK cloud, from the system property vt.sdk.host (one or more base URLs ending in
 * "/", comma separated); every service key uses the current one.
 */
public class UrlGenerator {
    private static final String DEFAULT_HOST = "https://sdk.readserver.example/";
    private static int sIndex = 0;

    private static String[] hosts() {
        return System.getProperty("vt.sdk.host", DEFAULT_HOST).split(",");
    }

    public static String getServiceHost(String key) {
        String[] hosts = hosts();
        return hosts[sIndex % hosts.length].trim();
    }

    /**
     * Switches to the next host.
     */
    public static void setIndex() {
        String[] hosts = hosts();
        if (hosts.length < 2) {
            throw new IllegalStateException("no other host");
        }
        sIndex = (sIndex + 1) % hosts.length;
    }
}
