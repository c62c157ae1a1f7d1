/*
 * Callback that receives accept or deny decisions for a list position.
 */
package com.calrofen.lovehunter.interfaces;

public interface OnListItemInteractionListener {
    void onDeny(int position);
    void onAccept(int position);
}
