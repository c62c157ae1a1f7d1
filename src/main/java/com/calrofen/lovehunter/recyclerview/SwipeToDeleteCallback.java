/*
 * Gives a RecyclerView swipe callback that accepts left and right swipes but no dragging, and
 * paints a solid colour under the row while it slides. What a finished swipe does is left to the
 * subclass's onSwiped.
 */
package com.calrofen.lovehunter.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.calrofen.lovehunter.R;

/**
 * Swipe a row left or right to delete it; the subclass does the deleting in onSwiped. The row's
 * uncovered part shows the delete colour while it moves.
 */
public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private final ColorDrawable background;

    public SwipeToDeleteCallback(Context context) {
        // Zero drag flags turn drag-and-drop off, and both horizontal directions count as swipes.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        background = new ColorDrawable(ContextCompat.getColor(context, R.color.swipe_delete_background));
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View item = viewHolder.itemView;
        // A positive dX means the row moved right, so the colour fills dX pixels from its left
        // edge. Otherwise it fills inward from the right edge: dX = -120 on a row ending at 1080
        // paints 960 to 1080, and dX = 0 paints nothing.
        if (dX > 0) {
            background.setBounds(item.getLeft(), item.getTop(), item.getLeft() + (int) dX, item.getBottom());
        } else {
            background.setBounds(item.getRight() + (int) dX, item.getTop(), item.getRight(), item.getBottom());
        }
        background.draw(c);
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
