/*
 * Returns a URL's host: empty when parsing fails, null when it parses without a host, such as a
 * relative path.
 */
package com.raldenor.andmob5.util;

import java.net.URI;
import java.net.URISyntaxException;

public class UrlUtils {

    public static String domain(String url) {
        String domain;
        try {
            URI uri = new URI(url);
            domain = uri.getHost();
            return domain;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return "";
    }
}
