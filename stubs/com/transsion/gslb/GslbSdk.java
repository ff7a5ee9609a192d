/*
 * Stand-in for the maker's domain-balancing SDK, which no registry serves: one region, always
 * ready, and each domain resolves to itself.
 */
package com.transsion.gslb;

public class GslbSdk {

    public static boolean isInitSuccess(String domain) {
        return true;
    }

    public static String getDomain(String domain, boolean useCache) {
        return domain;
    }
}
