/*
 * Runs the chat screen. It restores the user, partner and conversation thread from shared
 * preferences, embeds a CaldavioMessagesFragment as the message list, and drives a send box and a
 * coloured status label. Each onResume starts a chain of asynchronous callbacks: user registration
 * when no id is stored, partner api-key validation, thread creation or history loading, and then
 * the websocket connection. A failure at any step shows a red status and a
 * RetryConnectionSuggestion whose yes button reruns the chain. Socket state changes reach the
 * fragment through propertyChange, and onPause saves partner and thread and closes the socket.
 */
package me.caldavio.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.UUID;

import me.caldavio.R;
import me.caldavio.model.AvatarManager;
import me.caldavio.model.Message;
import me.caldavio.model.Partner;
import me.caldavio.model.Thread;
import me.caldavio.model.User;
import me.caldavio.model.utils.CallbackCaldavio;

import org.java_websocket.WebSocket;

/**
 * Thread throughout is the me.caldavio.model.Thread singleton, which holds the conversation and
 * its websocket client, not java.lang.Thread.
 */
@SuppressWarnings("deprecation")
public class CaldavioFragment extends Fragment implements PropertyChangeListener {

    /**
     * Set in onCreateView, then read by the registration chain and by onPause to load and save
     * user, partner and thread state.
     */
    private SharedPreferences sp;

    private EditText msgTextBox;
    private Button sentBtn;
    private TextView status;
    /**
     * Holds the most recent retry dialog; each showRetry replaces it and onPause dismisses it.
     */
    private RetryConnectionSuggestion rcs;

    public CaldavioFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_caldavio, container, false);

        sp = getActivity().getSharedPreferences(
                "com.caldavio.caldavioLib", Activity.MODE_PRIVATE);
        // The fragment instance is kept across configuration changes, so onCreateView runs again
        // on the same object and reassigns the view fields.
        setRetainInstance(true);
        //Инициализируем данные диалога и партнера
        Thread.getInstance().loadFromPhone(sp);
        Partner part = Partner.getInstance();
        // The api key is read from preferences only when it is empty, so a key already set in
        // memory is kept.
        if (part.getApikey() == null || part.getApikey().equals("")) {
            part.loadFromPhone(sp);
        }

        // A retained fragment's rebuilt view keeps the messages fragment its child manager restored.
        CaldavioMessagesFragment tmf = (CaldavioMessagesFragment) getChildFragmentManager().findFragmentById(R.id.messages_frg);
        // Registering lets socket state changes update the send button and status label through
        // propertyChange.
        Thread.getInstance().addPropertyChangeListener(this);

        // commit() is asynchronous, but the new instance is handed to Thread and AvatarManager
        // right away, before it is attached.
        if (tmf == null) {
            tmf = new CaldavioMessagesFragment();
            getChildFragmentManager().beginTransaction().add(R.id.messages_frg, tmf).commit();
        }
        Thread.getInstance().setTmf(tmf);
        // The messages fragment implements AvatarLoadListener, so it redraws its rows when an
        // avatar arrives.
        AvatarManager.getInstance().setDelegate(tmf);

        msgTextBox = (EditText) view.findViewById(R.id.editText);
        sentBtn = (Button) view.findViewById(R.id.send);
        status = (TextView) view.findViewById(R.id.caldavio_status);
        msgTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The button gets the active drawable only when there is text and the socket is
                // open. setConnected runs in both branches, so a keystroke while the socket is
                // closed starts a reconnect.
                if (charSequence.length() > 0 && Thread.getInstance().isSocketOpen()) {
                    sentBtn.setBackgroundResource(R.drawable.caldavio_send);
                    setConnected();
                }
                else {
                    setConnected();
                    sentBtn.setBackgroundResource(R.drawable.caldavio_send_disabled);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // Starts with the disabled look until text is typed and the socket is open.
        sentBtn.setBackgroundResource(R.drawable.caldavio_send_disabled);
        sentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click with empty text or a closed socket does nothing.
                if (Thread.getInstance().isSocketOpen() && msgTextBox.getText().toString().length() > 0) {
                    // isSocketOpen alone is not enough here: a missing client, or one not in the
                    // OPEN state, makes the click force a reconnect instead of sending.
                    if (Thread.getInstance().getmWebSocketClient() != null &&
                            Thread.getInstance().getmWebSocketClient().getReadyState() == WebSocket.READYSTATE.OPEN) {
                        Message message = new Message();
                        message.setText(msgTextBox.getText().toString());
                        message.setSender("Me");
                        message.setSender_id(User.getInstance().getId());
                        // The random UUID gives each sent message its own tmpid.
                        message.setTmpid(UUID.randomUUID().toString());
                        Thread.getInstance().sendMessage(message);
                        // Clearing the box fires onTextChanged with empty text, which switches the
                        // button back to the disabled drawable.
                        msgTextBox.getText().clear();
                    } else {
                        setConnecting();
                        // The flag is set before close() so the close is marked as requested by
                        // the app by the time it is processed.
                        Thread.getInstance().setSocketClosingByCommand(true);
                        if (Thread.getInstance().getmWebSocketClient() != null) {
                            Thread.getInstance().getmWebSocketClient().close();
                        }
                        Thread.getInstance().connectWebSocket();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Steps through the chain. It loads the user id from preferences if it is missing and
     * registers a new user if it is still missing, then hands off to Callback either through
     * partner validation or directly with success set. Exceptions thrown synchronously end in the
     * disconnected status and a retry prompt.
     */
    private void registerUserAndInitThread() {
        try {
            setConnecting();
            final SharedPreferences sp_local = sp;
            if (User.getInstance().getId() == null || User.getInstance().getId().equals("")) {
                User.getInstance().loadFromPhone(sp_local);
                // AvatarManager is initialised only on this branch, where no user id was in memory
                // on entry.
                if (!AvatarManager.getInstance().isInitialized()) {
                    AvatarManager.getInstance().init(getActivity());
                }
                if (User.getInstance().getId() == null || User.getInstance().getId().equals("")) {
                    User.getInstance().registration(new CallbackCaldavio() {
                        @Override
                        public void run() {
                            try {
                                if (getSuccess()) {
                                    // The user is saved only after successful registration, so the
                                    // next start finds the id in preferences and skips
                                    // registration.
                                    User.getInstance().saveToPhone(sp_local);
                                    if (!Partner.getInstance().isVerified()) {
                                        Partner.getInstance().validateApiKey(new Callback());
                                    } else {
                                        CallbackCaldavio clb = new Callback();
                                        clb.setSuccess(true);
                                        clb.run();
                                    }
                                } else {
                                    setDisconnected();
                                    showRetry();
                                }
                            } catch (Exception ex) {
                                setDisconnected();
                                showRetry();
                            }
                        }
                    });
                } else {
                    if (!Partner.getInstance().isVerified()) {
                        Partner.getInstance().validateApiKey(new Callback());
                    } else {
                        CallbackCaldavio clb = new Callback();
                        clb.setSuccess(true);
                        clb.run();
                    }
                }
            } else {
                if (!Partner.getInstance().isVerified()) {
                    Partner.getInstance().validateApiKey(new Callback());
                } else {
                    CallbackCaldavio clb = new Callback();
                    clb.setSuccess(true);
                    clb.run();
                }
            }
        } catch (Exception ex) {
            setDisconnected();
            showRetry();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The chain reruns on every resume; once the thread has an id, Callback takes the update
        // path instead of creating a new thread.
        registerUserAndInitThread();
    }
    @Override

    public void onPause() {
        super.onPause();
        try {
            Partner.getInstance().saveToPhone(sp);
            Thread.getInstance().saveToPhone(sp);
            // The close is marked as requested before the client is closed. If any step throws,
            // the exception is printed and the remaining steps, including dismissing the retry
            // dialog, are skipped.
            Thread.getInstance().setSocketClosingByCommand(true);
            Thread.getInstance().getmWebSocketClient().close();
            rcs.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The final stage of the chain. When a thread has no positive id it is created first, then
     * history is loaded and the websocket connected; an existing thread shows the updating status
     * and goes straight to history and connection.
     */
    private class Callback extends CallbackCaldavio {
        @Override
        public void run() {
            try {
                if (getSuccess()) {
                    if (Thread.getInstance().getId() <= 0) {
                        setConnecting();
                        Thread.getInstance().initThread(new CallbackCaldavio() {
                            @Override
                            public void run() {
                                if (getSuccess()) {
                                    loadHistory();
                                    // The connection is started right after the history request is
                                    // issued, without waiting for the history result.
                                    Thread.getInstance().connectWebSocket();
                                } else {
                                    setDisconnected();
                                    showRetry();
                                }
                            }
                        });
                    } else {
                        setUpdating();
                        loadHistory();
                        Thread.getInstance().connectWebSocket();
                    }
                } else {
                    setDisconnected();
                    showRetry();
                }
            }  catch (Exception ex) {
                setDisconnected();
                showRetry();
            }
        }

        /**
         * Requests the history and sets the status from the result; success goes through
         * setConnected, which starts a reconnect if the socket is not open yet.
         */
        private void loadHistory() {
            Thread.getInstance().loadHistory(new CallbackCaldavio() {
                @Override
                public void run() {
                    if (getSuccess()) {
                        setConnected();
                    } else {
                        setDisconnected();
                        showRetry();
                    }
                }
            });
        }
    }

    private void showRetry() {
                // A new dialog is built for every failure. Showing it can throw, for example after
                // the fragment state is saved; that is ignored and only the red status remains.
                rcs = new RetryConnectionSuggestion();
                rcs.setFunc(new CallbackCaldavio() {
                    @Override
                    public void run() {
                        registerUserAndInitThread();
                    }
                });
                try {
                    rcs.show(getChildFragmentManager().beginTransaction(), "caldavio_presentation");
                } catch (Exception ex) { }
    }

    public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
        // Posting to the main looper makes the view updates run on the UI thread, whichever thread
        // fired the event.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Thread.getInstance().isSocketOpen()) {
                    if (msgTextBox.getText().toString().length() > 0) {
                        sentBtn.setBackgroundResource(R.drawable.caldavio_send);
                    }
                    else {
                        sentBtn.setBackgroundResource(R.drawable.caldavio_send_disabled);
                    }
                    setConnected();
                }
                else {
                    sentBtn.setBackgroundResource(R.drawable.caldavio_send_disabled);
                    setConnecting();
                }
            }
        });
    }

    private void showStatus() {
        status.setVisibility(View.VISIBLE);
    }

    private void hideStatus() {

        // Hides the label 3.5 s after the connected state is shown; ticks are ignored, and every
        // call starts its own timer.
        new CountDownTimer(3500, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                status.setVisibility(View.GONE);
            }
        }.start();

    }

    /**
     * The label is made visible first, because hideStatus may have set it to GONE.
     */
    private void setDisconnected() {
        if (status.getVisibility() == View.GONE) {
            showStatus();
        }
        status.setBackgroundColor(Color.parseColor("#FFFF0000"));
        status.setText(R.string.CaldavioTopLabelDisconnected);
    }

    private void setConnecting() {
        if (status.getVisibility() == View.GONE) {
            showStatus();
        }
        status.setBackgroundColor(Color.parseColor("#FFFF8800"));
        status.setText(R.string.CaldavioTopLabelConnecting);
    }

    private void setUpdating() {
        if (status.getVisibility() == View.GONE) {
            showStatus();
        }
        status.setBackgroundColor(Color.parseColor("#FFFF8800"));
        status.setText(R.string.CaldavioTopLabelUpdating);
    }

    /**
     * When the socket is not open, this shows "connecting" and reconnects instead of showing
     * "connected", so every caller can also trigger a reconnect.
     */
    private void setConnected() {
        if (Thread.getInstance().isSocketOpen()) {
            status.setBackgroundColor(Color.parseColor("#FF00FF00"));
            status.setText(R.string.CaldavioTopLabelConnected);
            hideStatus();
        } else {
            setConnecting();
            Thread.getInstance().setSocketClosingByCommand(true);
            if (Thread.getInstance().getmWebSocketClient() != null) {
                Thread.getInstance().getmWebSocketClient().close();
            }
            Thread.getInstance().connectWebSocket();
        }
    }
}
