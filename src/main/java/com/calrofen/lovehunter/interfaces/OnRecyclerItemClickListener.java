/*
 * Callback for short and long clicks on an item, identified by position.
 */
package com.calrofen.lovehunter.interfaces;

public interface OnRecyclerItemClickListener {
    void onItemClick(int position);

    void onItemLongClick(int position);
}
