/*
 * Lists patrol checkpoints from string maps, one row each. Each row is titled with its order and
 * name and marked green or red by its check flag. The adapter keeps the given list itself rather
 * than a copy, and updateData swaps in a new list and redraws. A tap on any row asks the patrol
 * activity to open the camera.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.PatrolActivity;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CheckpointAdapter extends RecyclerView.Adapter<CheckpointAdapter.ViewHolder> {

    View recyclerView;
    PatrolActivity father;
    Context ctx;
    private ArrayList<LinkedTreeMap<String, String>> autorizas;

    public CheckpointAdapter(ArrayList<LinkedTreeMap<String, String>> data, Context ctx, PatrolActivity father) {
        this.autorizas = data;
        this.ctx = ctx;
        this.father = father;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.aut_row, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.aut = autorizas.get(position);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
        // The second text line of aut_row is not used for checkpoints, so it is hidden on every
        // bind.
        holder.data.setVisibility(View.GONE);

        // Example: order "2" and namec "Lobby" give the title "2.- Lobby".
        holder.placas.setText(holder.aut.get("order") + ".- " + holder.aut.get("namec"));
        // A missing check key counts as unchecked; only the exact string "1" shows the green mark.
        if (holder.aut.containsKey("check") && holder.aut.get("check").equals("1")) {
            holder.autLogo.setImageResource(R.drawable.check_verde);
        } else {
            holder.autLogo.setImageResource(R.drawable.check_rojo);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap does not pass the row along, so every checkpoint row makes the same
                // camera call.
                father.openCameraIfPossible();
            }
        });

    }

    @Override
    public int getItemCount() {
        return autorizas.size();
    }

    /**
     * Keeps the given list by reference, so later changes to it show after the next notify.
     */
    public void updateData(ArrayList<LinkedTreeMap<String, String>> data) {
        this.autorizas = data;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public LinkedTreeMap<String, String> aut;
        public TextView placas;
        public TextView data;
        public ImageView autLogo;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            placas = view.findViewById(R.id.carPlaca);
            data = view.findViewById(R.id.carData);
            autLogo = view.findViewById(R.id.autLogo);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + placas.getText() + "'";
        }
    }
}
