/*
 * Switches a screen between its list and an error panel. It finds a RecyclerView, an error layout
 * and an error text view by fixed ids, and setVisibility then shows exactly one of the two areas.
 */
package com.talrolia.guests.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;

public class ErrorViewController {

    RecyclerView recyclerView;
    RelativeLayout layout;
    Context ctx;
    MyTextView errorText;

    public ErrorViewController(Context context, Activity activity, View view){
        ctx = context;
        // With a null view the ids are looked up in the activity, so either the activity or the
        // given view must contain all three ids.
        if(view == null){
            recyclerView = activity.findViewById(R.id.my_recycler_view);
            layout = activity.findViewById(R.id.layout_error);
            errorText = activity.findViewById(R.id.errorText);
        }else{
            recyclerView = view.findViewById(R.id.my_recycler_view);
            layout = view.findViewById(R.id.layout_error);
            errorText = view.findViewById(R.id.errorText);
        }

    }

    /**
     * Shows the error panel and hides the list when isError is true, and does the reverse when it
     * is false. The text is set in both cases.
     */
    public void setVisibility(boolean isError, String errorTextd){
        recyclerView.setVisibility(isError ? View.GONE : View.VISIBLE);
        layout.setVisibility(isError ? View.VISIBLE : View.GONE);
        errorText.setText(errorTextd);
    }

}
