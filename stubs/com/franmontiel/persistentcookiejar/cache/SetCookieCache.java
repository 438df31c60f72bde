/* Stand-in for SetCookieCache (com.franmontiel.persistentcookiejar.cache), which no registry
 * serves: an in-memory set of cookies where a new cookie replaces an older one with the same
 * name, domain, path, secure and host-only flags. */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.put(identity(cookie), cookie);
        }
    }

    /** The iterator supports remove(). */
    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }

    static String identity(Cookie cookie) {
        return cookie.name() + "|" + cookie.domain() + "|" + cookie.path()
                + "|" + cookie.secure() + "|" + cookie.hostOnly();
    }
}
