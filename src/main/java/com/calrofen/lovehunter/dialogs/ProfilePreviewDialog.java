/*
 * Builds, but does not show, an AlertDialog holding a profile photo, a name and an age label; the
 * caller shows the returned builder. The photo is loaded through Picasso into the inflated layout
 * with a placeholder while it loads. The age word depends on the device language, and an Ok button
 * dismisses the dialog.
 */
package com.calrofen.lovehunter.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class ProfilePreviewDialog {

    public static AlertDialog.Builder create(Context context, String name, String age, String photo){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ProfilePreviewDialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = inflater.inflate(R.layout.profile_preview_dialog, null);
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving the bitmap's memory
        // at the cost of transparency.
        Picasso.with(context).load(photo)
                .config(Bitmap.Config.RGB_565).fit().centerCrop()
                .placeholder(R.drawable.placeholder)
                .into((ImageView) layout.findViewById(R.id.profile_photo));
        ((TextView)layout.findViewById(R.id.profile_name)).setText(name);
        String strAge = "";
        if("ru".equals(Locale.getDefault().getLanguage())){
            // Only in the Russian locale must age be an integer string; Integer.parseInt throws
            // NumberFormatException otherwise, while other locales use the text as given.
            strAge = HLHelper.getRussianAgeString(Integer.parseInt(age));
        }else{
            strAge = context.getString(R.string.ages);
        }
        ((TextView)layout.findViewById(R.id.profile_age)).setText(age + " " + strAge);
        builder.setView(layout);
        builder.setPositiveButton("Ok", (dialogInterface, i) -> dialogInterface.dismiss());
        builder.setOnDismissListener((dialogInterface) -> dialogInterface.dismiss());
        return builder;
    }

}
