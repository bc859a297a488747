/*
 * Shows a read-only list of events. Each row gives the comments text and a date and time built
 * from a Unix timestamp in seconds. The adapter holds the caller's list by reference, and
 * updateData swaps it and redraws. Rows have no click handling and hide their icon.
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
import com.talrolia.guests.activities.Recurrentes;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {

    View recyclerView;
    private ArrayList<LinkedTreeMap<String, String>> autorizas;
    Recurrentes father;
    Context ctx;

    public EventsAdapter(ArrayList<LinkedTreeMap<String, String>> data, Context ctx) {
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
        // Minutes and the 24-hour clock are included, e.g. "05/03/2024 14:07" style output in the
        // device's default time zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        holder.placas.setText(holder.aut.get("comments"));
        // timestamp must be a decimal string of seconds, or Long.parseLong throws. Example: "60"
        // becomes 60,000 ms before formatting.
        holder.data.setText(dateFormatter.format(new Date(Long.parseLong(holder.aut.get("timestamp")) * 1000)));
        // The shared aut_row layout carries an icon that event rows do not use.
        holder.autLogo.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        return autorizas.size();
    }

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
