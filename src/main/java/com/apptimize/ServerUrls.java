/*
 * A static-only holder, closed to instances by its private constructor, for the live link's
 * fallback server address.
 */
package com.apptimize;

/**
 * Addresses of the dashboard's servers.
 */
final class ServerUrls {
    private ServerUrls() {
    }

    /**
     * The live link's address when the start is given none. The maker's own server is not part of this
     * code, so there is no such address: the link then has nowhere to connect.
     */
    static String defaultUrl() {
        return "";
    }
}
