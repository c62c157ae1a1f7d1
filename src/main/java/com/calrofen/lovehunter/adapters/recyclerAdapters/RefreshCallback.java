/*
 * Single no-argument hook; ListOfChatsAdapter calls it after toggling a conversation's banned
 * flag.
 */
package com.calrofen.lovehunter.adapters.recyclerAdapters;

public interface RefreshCallback  {

    void onRefresh();

}
