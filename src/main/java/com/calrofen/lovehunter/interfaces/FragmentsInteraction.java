/*
 * Callback that hands a single event name string to its implementer.
 */
package com.calrofen.lovehunter.interfaces;

public interface FragmentsInteraction {
    void onFragmentInteractionEvent(String eventName);
}
