/*
 * Lists AdminPlace entries by name for the Places activity, using the places_row layout. Tapping a
 * row shows a blocked-access dialog when the place's bloqueado field is 1. Otherwise it starts the
 * Guests activity with the row position as the "index" extra. The list given to the constructor is
 * used directly and is not copied.
 */
package com.talrolia.guests.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.Guests;
import com.talrolia.guests.activities.Places;

import java.util.ArrayList;

public class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.ViewHolder> {

    private ArrayList<AdminPlace> places;

    Context ctx;
    Places father;

    public PlacesAdapter(ArrayList<AdminPlace> places, Context ctx, Places father) {
        this.places = places;
        this.ctx = ctx;
        this.father = father;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.places_row, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Sets the place name and hides the header line on every bind.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        (holder).place = places.get(position);
        (holder).placetName.setText((holder).place.getName());

        holder.headerLine.setVisibility(View.GONE);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the value 1 blocks access; any other value opens the guest screen.
                if (holder.place.bloqueado==1){
                    showDialogBloqueado(father);
                }else {
                    Intent postsIntent = new Intent(ctx, Guests.class);
                    // Only the row index is sent, not the place object itself.
                    postsIntent.putExtra("index", position);
                    father.startActivity(postsIntent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return places.size();
    }


    /**
     * Builds a plain alert with an empty title and one Ok button; the null button listener just
     * lets the dialog close. It takes an Activity because the dialog is built on that activity's
     * context.
     */
    private void showDialogBloqueado(Activity father) {

        String message = "Tu acceso a la administración de invitaciones ha sido bloqueado de manera temporal. Para aclaraciones contacta con un administrador";

        AlertDialog.Builder builder = new AlertDialog.Builder(father);

        builder.setTitle("");
        builder.setMessage(message);
        builder.setPositiveButton("Ok", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView placetName;
        public View headerLine;
        public AdminPlace place;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            placetName = (TextView) view.findViewById(R.id.placeName);
            headerLine = view.findViewById(R.id.lineBellowHeader);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + placetName.getText() + "'";
        }
    }
}
