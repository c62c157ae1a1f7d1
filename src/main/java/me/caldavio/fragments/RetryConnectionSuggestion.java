/*
 * Dialog that asks whether to retry a failed connection. Yes runs the callback passed to setFunc
 * and then closes; no only closes. The dialog also closes itself on every resume after its first,
 * so it does not stay up once the host is paused and resumed.
 */
package me.caldavio.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import me.caldavio.R;

public class RetryConnectionSuggestion extends DialogFragment {
    /**
     * True until the first onResume, which comes with the initial showing; later resumes dismiss
     * the dialog.
     */
    private boolean isOpening = true;
    private Runnable func;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.internet_offline, container);
	    Button no = (Button) v.findViewById(R.id.retry_no);
        Button yes = (Button) v.findViewById(R.id.retry_yes);
        this.getDialog().setTitle("Интернет сломался");
        this.setStyle(STYLE_NORMAL, android.R.style.Theme_Black);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setFunc must have been called before yes is pressed. The callback runs before
                // dismiss, so it can show a new dialog while this one closes.
                func.run();
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isOpening) {
            isOpening = false;
            return;
        }
        dismiss();
    }

    public void setFunc(Runnable func) {
        this.func = func;
    }
}
