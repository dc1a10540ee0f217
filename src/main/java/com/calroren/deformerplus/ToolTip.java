/*
 * Shows a string resource as a long toast centred vertically. It inflates the tt layout against
 * the activity's tt_layout_root view and puts the text into its message view.
 */
package com.calroren.deformerplus;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class ToolTip {

    public static void show(Activity parent,int idText) {
        String text = parent.getString(idText) ;
        LayoutInflater inflater = parent.getLayoutInflater() ;
        View layout = inflater.inflate(R.layout.tt,
            (ViewGroup)parent.findViewById(R.id.tt_layout_root));

        TextView mesgText = (TextView)layout.findViewById(R.id.message) ;
        mesgText.setText(text) ;

        // The toast gets a custom view, so the inflated layout replaces the standard text toast.
        Toast toast = new Toast(parent) ;
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0) ;
        toast.setDuration(Toast.LENGTH_LONG) ;
        toast.setView(layout) ;
        toast.show() ;
    }


}
