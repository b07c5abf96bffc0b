package com.privorix.courier;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;

/**
 * A cookie whose value was URL-encoded (US-ASCII) when it was built.
 */
public class IBCCookie extends Cookie {

    public IBCCookie(String name, String value) {
        super(name, value);
    }

    public IBCCookie(Cookie cookie) {
        this(cookie.getName(), cookie.getValue());
    }

    /**
     * The value URL-decoded, or null when there is none.
     */
    public String getDecodedValue() {
        return (getValue() == null) ? null : URLDecoder.decode(getValue(), StandardCharsets.US_ASCII);
    }
}
