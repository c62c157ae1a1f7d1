/*
 * Callbacks for a finished registration, which passes the new user, or a finished login.
 */
package com.calrofen.lovehunter.fragments.listeners;

import com.calrofen.lovehunter.models.HLUser;

public interface OnAuthCompletedListener {
    void onRegistrationCompleted(HLUser user);

    void onLoggedIn();
}
