// Replacement for Hawk 1.x: where the encoded values are kept.
package com.orhanobut.hawk;

public interface Storage {

    boolean put(String key, String value);

    String get(String key);

    boolean remove(String key);
}
