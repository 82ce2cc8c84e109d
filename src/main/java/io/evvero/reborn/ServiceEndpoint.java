package io.evvero.reborn;

import java.net.URI;

/** Checks the configured proxy URL and gives the base that request paths are appended to. */
final class ServiceEndpoint {
    private ServiceEndpoint() {}

    /**
     * The https base of url without a trailing slash, e.g. "https://proxy.example/api/" gives
     * "https://proxy.example/api". Anything but an https URL with a host, and any query, fragment
     * or user info, is refused.
     */
    static String proxyBase(String url) {
        URI uri = URI.create(url.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("Invalid proxy URL");
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return "https://" + uri.getRawAuthority() + path;
    }
}
