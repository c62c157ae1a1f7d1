/*
 * Callback receiving an event name plus any number of argument objects.
 */
package com.calrofen.lovehunter.interfaces;

public interface SocketListener {
    void onSocketEvent(String event, Object... args);
}
