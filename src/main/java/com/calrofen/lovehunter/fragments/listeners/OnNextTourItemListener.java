/*
 * Callback asking the host to advance to the next tour item.
 */
package com.calrofen.lovehunter.fragments.listeners;

public interface OnNextTourItemListener {

    void onNextTourItem();
}
