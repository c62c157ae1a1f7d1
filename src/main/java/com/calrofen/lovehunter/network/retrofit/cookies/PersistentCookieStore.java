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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookies by host, kept in SharedPreferences so the session outlives the process. Each host's
 * cookies are one JSON array; a cookie with a max age stores its expiry time.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String COOKIE_PREFS = "cookie_store";

    private final SharedPreferences prefs;
    private final Map<String, Map<String, HttpCookie>> cookies = new LinkedHashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                JSONArray array = new JSONArray(String.valueOf(entry.getValue()));
                Map<String, HttpCookie> hostCookies = new LinkedHashMap<>();
                for (int i = 0; i < array.length(); i++) {
                    HttpCookie cookie = decode(array.getJSONObject(i));
                    if (cookie != null) {
                        hostCookies.put(key(cookie), cookie);
                    }
                }
                cookies.put(entry.getKey(), hostCookies);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The value of a Cookie header with every live cookie: "name=value; name2=value2".
     */
    public synchronized String getHttpCookie() {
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
        String host = host(uri, cookie);
        Map<String, HttpCookie> hostCookies = cookies.get(host);
        if (hostCookies == null) {
            hostCookies = new LinkedHashMap<>();
            cookies.put(host, hostCookies);
        }
        hostCookies.remove(key(cookie));
        if (!cookie.hasExpired()) {
            hostCookies.put(key(cookie), cookie);
        }
        save(host);
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, HttpCookie>> entry : cookies.entrySet()) {
            for (HttpCookie cookie : entry.getValue().values()) {
                String domain = cookie.getDomain() != null ? cookie.getDomain() : entry.getKey();
                if (!cookie.hasExpired() && uri.getHost() != null
                        && (uri.getHost().equalsIgnoreCase(domain) || HttpCookie.domainMatches(domain, uri.getHost()))) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<>();
        for (Map<String, HttpCookie> hostCookies : cookies.values()) {
            for (HttpCookie cookie : hostCookies.values()) {
                if (!cookie.hasExpired()) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<>();
        for (String host : cookies.keySet()) {
            result.add(URI.create("http://" + host));
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        String host = host(uri, cookie);
        Map<String, HttpCookie> hostCookies = cookies.get(host);
        if (hostCookies == null || hostCookies.remove(key(cookie)) == null) {
            return false;
        }
        save(host);
        return true;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean hadCookies = !cookies.isEmpty();
        cookies.clear();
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
        return cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
    }

    private void save(String host) {
        JSONArray array = new JSONArray();
        Map<String, HttpCookie> hostCookies = cookies.get(host);
        for (Iterator<HttpCookie> it = hostCookies.values().iterator(); it.hasNext(); ) {
            HttpCookie cookie = it.next();
            if (cookie.hasExpired()) {
                it.remove();
            } else {
                array.put(encode(cookie));
            }
        }
        if (array.length() == 0) {
            prefs.edit().remove(host).apply();
        } else {
            prefs.edit().putString(host, array.toString()).apply();
        }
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
                json.put("expires", System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static HttpCookie decode(JSONObject json) throws JSONException {
        HttpCookie cookie = new HttpCookie(json.getString("name"), json.optString("value"));
        cookie.setDomain(json.optString("domain", null));
        cookie.setPath(json.optString("path", null));
        cookie.setSecure(json.optBoolean("secure"));
        cookie.setVersion(json.optInt("version"));
        if (json.has("expires")) {
            long maxAge = (json.getLong("expires") - System.currentTimeMillis()) / 1000;
            if (maxAge <= 0) {
                return null;
            }
            cookie.setMaxAge(maxAge);
        }
        return cookie;
    }
}
