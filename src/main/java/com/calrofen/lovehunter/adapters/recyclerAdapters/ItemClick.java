/*
 * Single no-argument callback method for reporting an item click.
 */
package com.calrofen.lovehunter.adapters.recyclerAdapters;

public interface ItemClick {

    void itemClickCallback();

}
