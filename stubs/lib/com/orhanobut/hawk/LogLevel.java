// Replacement for Hawk 1.x: FULL logs each read and write, NONE logs nothing.
package com.orhanobut.hawk;

public enum LogLevel {
    FULL,
    NONE
}
