package com.calrofen.lovehunter.otherLibraries.drawer;

/**
 * What a click on a drawer section does.
 */
public interface MaterialSectionListener {

    /**
     * By the time this is called, the row has already marked itself selected.
     */
    void onClick(MaterialSection section);
}
