/*
 * Implements java.net.CookieStore over one SharedPreferences file, where each key is a host and
 * each value is a JSON array of that host's cookies. add and remove load a host's array into an
 * ordered map keyed by name, domain and path, change it and write it back; get, getCookies,
 * getURIs and getHttpCookie walk every stored host. Nothing is cached in memory, so each call
 * reads the current preferences, and synchronized orders calls only on the same instance. Expired
 * cookies are skipped on load but stay in storage until their host is saved again.
 */
package com.calrofen.lovehunter.network.retrofit.cookies;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookies by host, kept in SharedPreferences so the session outlives the process. Every instance
 * reads the preferences, so removeAll through one of them signs out all. Each host's cookies are
 * one JSON array; a cookie with a max age stores its expiry time.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String COOKIE_PREFS = "cookie_store";

    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The value of a Cookie header with every live cookie: "name=value; name2=value2".
     */
    public synchronized String getHttpCookie() {
        // This joins the cookies of every host, not just one, so two hosts that each store a
        // cookie with the same name both appear.
        StringBuilder header = new StringBuilder();
        for (HttpCookie cookie : getCookies()) {
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return header.toString();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // Cookies are filed under the URI's host, or under the cookie's own domain when the URI
        // has no host.
        String host = host(uri, cookie);
        Map<String, HttpCookie> hostCookies = load(host);
        // Removing first lets an expired cookie act as a deletion of the stored one, while a live
        // cookie replaces the old value.
        hostCookies.remove(key(cookie));
        if (!cookie.hasExpired()) {
            hostCookies.put(key(cookie), cookie);
        }
        // Saving an empty map deletes the host's key instead of storing "[]".
        save(host, hostCookies);
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        // A URI with no host, such as a relative one, gets no cookies.
        if (uri.getHost() == null) {
            return result;
        }
        for (String host : prefs.getAll().keySet()) {
            for (HttpCookie cookie : load(host).values()) {
                // A cookie without a domain matches only the host it was stored under.
                String domain = cookie.getDomain() != null ? cookie.getDomain() : host;
                // The exact check is needed because domainMatches rejects a domain with no
                // embedded dot: "localhost" against host "localhost" fails there but passes here.
                // Path and secure flags are not consulted.
                if (uri.getHost().equalsIgnoreCase(domain) || HttpCookie.domainMatches(domain, uri.getHost())) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<>();
        for (String host : prefs.getAll().keySet()) {
            result.addAll(load(host).values());
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<>();
        for (String host : prefs.getAll().keySet()) {
            result.add(URI.create("http://" + host));
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // remove uses the same host rule as add, so it looks under the same key.
        String host = host(uri, cookie);
        Map<String, HttpCookie> hostCookies = load(host);
        // When no cookie with that name, domain and path is stored, this returns false and writes
        // nothing.
        if (hostCookies.remove(key(cookie)) == null) {
            return false;
        }
        save(host, hostCookies);
        return true;
    }

    @Override
    public synchronized boolean removeAll() {
        // The result reports whether any host key existed, even if all its cookies had already
        // expired.
        boolean hadCookies = !prefs.getAll().isEmpty();
        prefs.edit().clear().apply();
        return hadCookies;
    }

    private static String host(URI uri, HttpCookie cookie) {
        if (uri != null && uri.getHost() != null) {
            return uri.getHost();
        }
        return cookie.getDomain();
    }

    private static String key(HttpCookie cookie) {
        // For example, cookie "sid" with domain "d" and path "/" gives "sid@d/"; a null domain and
        // path give "sid@nullnull".
        return cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
    }

    /**
     * The host's live cookies.
     */
    private Map<String, HttpCookie> load(String host) {
        // The LinkedHashMap keeps the stored order. Because add removes a cookie before putting it
        // back, a replaced cookie moves to the end.
        Map<String, HttpCookie> hostCookies = new LinkedHashMap<>();
        try {
            // A host with no stored value reads as an empty array. A malformed entry stops the
            // loop and keeps the cookies read before it; a malformed array yields none.
            JSONArray array = new JSONArray(prefs.getString(host, "[]"));
            for (int i = 0; i < array.length(); i++) {
                HttpCookie cookie = decode(array.getJSONObject(i));
                if (cookie != null) {
                    hostCookies.put(key(cookie), cookie);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hostCookies;
    }

    private void save(String host, Map<String, HttpCookie> hostCookies) {
        if (hostCookies.isEmpty()) {
            prefs.edit().remove(host).apply();
            return;
        }
        JSONArray array = new JSONArray();
        for (HttpCookie cookie : hostCookies.values()) {
            array.put(encode(cookie));
        }
        prefs.edit().putString(host, array.toString()).apply();
    }

    private static JSONObject encode(HttpCookie cookie) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("version", cookie.getVersion());
            if (cookie.getMaxAge() >= 0) {
                // Max age is in seconds, so 3600 stored at time T gives expires T + 3,600,000 ms.
                // A session cookie has a max age of -1, so it stores no expiry and is never
                // dropped as expired.
                json.put("expires", System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Null when the cookie has expired.
     */
    private static HttpCookie decode(JSONObject json) throws JSONException {
        // The name must be present, or the whole load stops. A missing value reads as "", while a
        // missing domain or path reads as null.
        HttpCookie cookie = new HttpCookie(json.getString("name"), json.optString("value"));
        cookie.setDomain(json.optString("domain", null));
        cookie.setPath(json.optString("path", null));
        cookie.setSecure(json.optBoolean("secure"));
        cookie.setVersion(json.optInt("version"));
        if (json.has("expires")) {
            // The remaining seconds are worked out again: 90,500 ms left gives a max age of 90,
            // and under 1000 ms left gives 0, so the cookie is dropped.
            long maxAge = (json.getLong("expires") - System.currentTimeMillis()) / 1000;
            if (maxAge <= 0) {
                return null;
            }
            cookie.setMaxAge(maxAge);
        }
        return cookie;
    }
}
