// Replacement for Hawk 1.x: turns values into text and back.
package com.orhanobut.hawk;

import java.lang.reflect.Type;

public interface Parser {

    <T> T fromJson(String content, Type type) throws Exception;

    String toJson(Object body);
}
