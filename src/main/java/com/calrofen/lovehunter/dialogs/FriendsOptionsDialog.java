/*
 * Dialog offering to block or unblock one user id. The banned state is read from UsersLocalData
 * once, in the constructor, and sets the label to unblock_user when the id was already banned.
 * Tapping the action first calls the optional BlockUserListener, then adds the id to or removes it
 * from the stored banned list, then dismisses.
 */
package com.calrofen.lovehunter.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.preferences.UsersLocalData;

public class FriendsOptionsDialog extends Dialog {

    private String id;
    private boolean isBanned;
    private TextView blockUser;
    public BlockUserListener blockUserListener;

    public FriendsOptionsDialog(Context context, String id) {
        super(context);
        this.id = id;
        setCancelable(true);
        // Snapshot taken at construction; later changes to the stored list do not affect this
        // dialog instance.
        isBanned = UsersLocalData.getBanned(context).contains(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_friends_options);
        blockUser = (TextView) findViewById(R.id.block_user);
        blockUser.setOnClickListener(view -> {
            // The listener is optional; without one the stored list is still updated.
            if(blockUserListener != null){
                blockUserListener.onBlockClick();
            }
            if(isBanned){
                UsersLocalData.removeFromBanned(getContext(), id);
            }else{
                UsersLocalData.addToBanned(getContext(), id);
            }
            dismiss();
        });
        if(isBanned){
            blockUser.setText(R.string.unblock_user);
        }
    }

    public void setOnBlockListener(BlockUserListener listener){
        blockUserListener = listener;
    }

    public interface BlockUserListener {
        void onBlockClick();
    }
}
