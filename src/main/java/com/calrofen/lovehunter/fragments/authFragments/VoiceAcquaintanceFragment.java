/*
 * Builds a screen for one voice meeting from the arguments that newInstance writes once: the
 * session id, the origin and, for a joined meeting, the owner's name, age and full photo URL taken
 * from the meeting list. onCreateView reads only those arguments, so it shows the owner when a
 * name was stored and a waiting status otherwise. The leave button asks HLSocketManager to delete
 * the meeting only when the user created it and a session id exists, then goes back through the
 * activity.
 */
package com.calrofen.lovehunter.fragments.authFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrofen.lovehunter.BuildConfig;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.VideoChatListModel;
import com.calrofen.lovehunter.helpers.HLSocketManager;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The voice meeting the user created or joined. The call audio has no host here: the screen shows
 * the meeting and its participant, and leaving it ends a meeting the user created.
 */
public class VoiceAcquaintanceFragment extends Fragment {

    /**
     * These argument keys are shared by newInstance and onCreateView, so renaming a key on one
     * side only makes the screen fall back to the waiting state.
     */
    private static final String SESSION_ID = "sessionId";
    private static final String ORIGIN = "origin";
    private static final String NAME = "name";
    private static final String AGE = "age";
    private static final String PHOTO = "photo";

    /**
     * The empty constructor lets the system recreate the fragment; its data then comes back from
     * the saved arguments bundle, since the fragment keeps no fields.
     */
    public VoiceAcquaintanceFragment() {
    }

    /**
     * origin is "create" for the user's own meeting, "list" for one joined from the list; list and
     * openChatId then name the joined meeting, whose owner is the participant.
     */
    public static Fragment newInstance(String token, String sessionId, String origin,
                                       List<VideoChatListModel> list, String openChatId) {
        Bundle args = new Bundle();
        args.putString(SESSION_ID, sessionId);
        args.putString(ORIGIN, origin);
        // A created meeting skips the lookup, so NAME stays unset and onCreateView shows the
        // waiting status.
        if (!"create".equals(origin) && list != null) {
            for (VideoChatListModel model : list) {
                // A row matches when its id equals openChatId or its session id equals sessionId.
                // For example, with openChatId null, a row whose session id equals sessionId still
                // matches.
                if ((model.getId() != null && model.getId().equals(openChatId))
                        || (model.getSessionId() != null && model.getSessionId().equals(sessionId))) {
                    if (model.getOwnerData() != null) {
                        args.putString(NAME, model.getOwnerData().getName());
                        // The age is stored as text and is parsed back to an int in onCreateView.
                        args.putString(AGE, String.valueOf(model.getOwnerData().getAge()));
                        if (model.getOwnerData().getPhoto() != null) {
                            // The stored photo path is relative, so prefixing
                            // BuildConfig.PHOTOS_URL turns it into a full URL that Picasso can
                            // load.
                            args.putString(PHOTO, BuildConfig.PHOTOS_URL + model.getOwnerData().getPhoto().getProfile().getUrl());
                        }
                    }
                    // The loop stops at the first matching row, even when that row has no owner
                    // data and so leaves the name unset.
                    break;
                }
            }
        }
        VoiceAcquaintanceFragment fragment = new VoiceAcquaintanceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_voice_acquaintance, container, false);
        // With no arguments, an empty bundle makes every read below return null, so the waiting
        // branch runs.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        TextView name = (TextView) v.findViewById(R.id.voice_name);
        TextView status = (TextView) v.findViewById(R.id.voice_status);
        ImageView photo = (ImageView) v.findViewById(R.id.voice_photo);

        String participant = args.getString(NAME);
        if (participant != null) {
            // A missing age reads as "0". The number is passed both as the plural quantity and as
            // the format argument, so 25 picks the form for 25 and fills in "25".
            int age = Integer.parseInt(args.getString(AGE, "0"));
            name.setText(participant + ", " + getResources().getQuantityString(R.plurals.plurel_old, age, age));
            status.setText(R.string.voice_meeting_joined);
        } else {
            name.setVisibility(View.GONE);
            status.setText(R.string.voice_meeting_waiting);
        }
        // fit() waits until the ImageView has been measured, then scales the photo to its size and
        // centre-crops it.
        Picasso.with(getActivity()).load(args.getString(PHOTO)).fit().centerCrop()
                .placeholder(R.drawable.placeholder).into(photo);

        // The listener captures args, so a click reads the same bundle that was read when the view
        // was built.
        v.findViewById(R.id.voice_leave).setOnClickListener(view -> {
            // Only the creator deletes the meeting. A participant who joined from the list just
            // leaves the screen.
            if ("create".equals(args.getString(ORIGIN)) && args.getString(SESSION_ID) != null) {
                HLSocketManager.deleteVideoChat(args.getString(SESSION_ID));
            }
            getActivity().onBackPressed();
        });
        return v;
    }
}
