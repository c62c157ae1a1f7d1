package com.calrofen.lovehunter.otherLibraries.listview;

import android.widget.BaseAdapter;

import com.calrofen.lovehunter.models.HLMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over the loaded messages. ChatAdapter extends the raw type, so items keeps its
 * element type here.
 */
public abstract class PagingBaseAdapter extends BaseAdapter {

    /**
     * Starts empty rather than null; subclasses read and change it directly.
     */
    protected List<HLMessage> items = new ArrayList<>();
}
