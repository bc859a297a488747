/*
 * Shows alerts as rows in a RecyclerView, each built from a Gson map. A row holds the first word
 * of the name with the last three characters of the number, the reference, the date and a status
 * label, plus an icon while the alert is new or being attended. The adapter keeps the shown list
 * and a copy of it, and both the constructor and updateData go through updateAuts, which refills
 * the shown list from the copy and redraws. Tapping a row opens AlertaDetails for that alert.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.AlertaDetails;
import com.talrolia.guests.activities.Recurrentes;
import com.talrolia.guests.utils.Utils;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AlertasAdapter extends RecyclerView.Adapter<AlertasAdapter.ViewHolder> {

    /**
     * Shown list. It is the same object the caller passed in, so updateAuts clears and refills the
     * caller's list.
     */
    private ArrayList<LinkedTreeMap<String, Object>> autorizas;
    /**
     * Copy that updateAuts refills autorizas from. It is replaced by a fresh copy after each
     * refill.
     */
    private ArrayList<LinkedTreeMap<String, Object>> originalAutorizas;
    Recurrentes father;
    Context ctx;
    View recyclerView;

    public AlertasAdapter(ArrayList<LinkedTreeMap<String, Object>> items, Context ctx) {
        autorizas = items;
        originalAutorizas = new ArrayList<>();
        originalAutorizas.addAll(items);
        this.ctx = ctx;
        this.father = father;
        updateAuts();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.aut_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.aut = autorizas.get(position);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // timestamp is read as seconds and multiplied by 1000 because format takes milliseconds.
        String fecha = sdf.format(Utils.getLong(holder.aut.get("timestamp")) * 1000);
        String number = (String) holder.aut.get("number");
        // Keeps the last three characters: a 3-character number is kept whole, "12345" gives
        // "345", and anything shorter than three gives an empty string.
        String ultimos = number.length()==3?number:(number.length()>3?number.substring(number.length()-3):"");
        // Status becomes text so the switch can map 0 to 3 to labels. Any other value keeps its
        // digits, so status 7 shows "7".
        String estatus = Utils.getInt(holder.aut.get("status"))+"";
        switch (estatus) {
            case "0":
                estatus = "Alerta Cancelada por usuario";
                break;
            case "1":
                estatus = "Alerta Nueva";
                break;
            case "2":
                estatus = "Alerta siendo atendida";
                break;
            case "3":
                estatus = "Alerta Cerrada por Oficial";
                break;
        }
        holder.placas.setText(((String) holder.aut.get("nombre")).split(" ")[0]+" (***" + ultimos + ") ");
        String refs = "Refs: "+holder.aut.get("ref");
        refs+="\nFecha "+fecha;
        refs+="\nEstatus:  "+estatus;
        holder.data.setText(refs);
        // The icon shows only for status 1 or 2. The else branch hides it so a recycled row does
        // not keep an icon from an earlier bind.
        if(Utils.getInt(holder.aut.get("status")) == 1 || Utils.getInt(holder.aut.get("status")) == 2) {
            holder.autLogo.setVisibility(View.VISIBLE);
            holder.autLogo.setImageResource(R.drawable.ic_alerta);
        } else {
            holder.autLogo.setVisibility(View.GONE);
        }
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, AlertaDetails.class);
                i.putExtra("idAlerta", Utils.getInt(holder.aut.get("id_panico")) + "");
                ctx.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return autorizas.size();
    }

    /**
     * Copies newItems into the backup, makes newItems the shown list, then lets updateAuts clear
     * and refill newItems itself.
     */
    public void updateData(ArrayList<LinkedTreeMap<String, Object>> newItems) {
        originalAutorizas.clear();
        originalAutorizas.addAll(newItems);
        autorizas = newItems;
        updateAuts();
    }


    /**
     * Copies every entry of originalAutorizas back into autorizas with no filtering, then swaps
     * the backup for a new list of the same entries and redraws every row.
     */
    public void updateAuts() {
        autorizas.clear();
        for (LinkedTreeMap<String, Object> aut : originalAutorizas) {
            autorizas.add(aut);
        }
        originalAutorizas = new ArrayList<>();
        originalAutorizas.addAll(autorizas);
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one aut_row row and the map bound to it, which the click listener reads
     * at tap time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView placas;
        public TextView data;
        public ImageView autLogo;
        public LinkedTreeMap<String, Object> aut;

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
