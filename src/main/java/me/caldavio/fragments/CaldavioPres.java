/*
 * Dialog fragment that inflates the caldavio_presentation layout under a fixed title, turns web
 * addresses, email addresses and phone numbers in its text into tappable links, and closes when
 * its OK button is pressed.
 */
package me.caldavio.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import me.caldavio.R;

@SuppressWarnings("unused")
public class CaldavioPres extends DialogFragment {
    
    private TextView text;
    private Button btn;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.caldavio_presentation, container);
	    text = (TextView) v.findViewById(R.id.presentation_text);
	    btn = (Button)  v.findViewById(R.id.presentation_ok_button);
	    this.getDialog().setTitle("Caldavio - Информация");
	    this.setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		// Linkify works on the text the inflated layout already holds; text set later would not be
		// linked unless Linkify runs again.
		Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		btn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		        dismiss();
		    }
		});
		
	    return v;
    }
}
