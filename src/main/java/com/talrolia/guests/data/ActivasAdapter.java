/*
 * Shows a list of entry maps in aut_row rows with a live text filter. autorizas is the list on
 * screen and originalAutorizas is a full copy of it; textWatcher rebuilds the on-screen list from
 * the copy on every text change, matching the query against six string fields while ignoring case.
 * Each row shows a numbered plate with a shortened ID, vehicle details, the entry time and elapsed
 * stay, and an icon chosen by status. Tapping a row stores the entry's id in
 * SettingsData.AUT_SELECTED and then opens AutDetails.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.Activas;
import com.talrolia.guests.activities.AutDetails;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ActivasAdapter extends RecyclerView.Adapter<ActivasAdapter.ViewHolder> {

    View recyclerView;
    Activas father;
    private ArrayList<LinkedTreeMap<String, Object>> autorizas; //Main list
    private ArrayList<LinkedTreeMap<String, Object>> originalAutorizas; //Clone on change query
    Context ctx;

    public  TextWatcher textWatcher = new TextWatcher(){
        public void beforeTextChanged(CharSequence s, int start, int count, int after){

        }
        public void onTextChanged(CharSequence s, int start, int before, int count){
            String query = s.toString().toLowerCase();
            // autorizas is the same list object that was passed to the constructor or updateData,
            // so filtering clears and refills the caller's list in place.
            autorizas.clear();
            for (LinkedTreeMap<String, Object> aut : originalAutorizas) {
                // Each of the six fields is cast to String and lower-cased, so every entry needs
                // all six as non-null strings; an empty query keeps every entry because
                // contains("") is true.
                if(((String)aut.get("placa")).toLowerCase().contains(query) ||
                        ((String)aut.get("marca")).toLowerCase().contains(query) ||
                        ((String)aut.get("modelo")).toLowerCase().contains(query) ||
                        ((String)aut.get("qr")).toLowerCase().contains(query) ||
                        ((String)aut.get("color")).toLowerCase().contains(query) ||
                        ((String)aut.get("tipoAut")).toLowerCase().contains(query))
                    autorizas.add(aut);
            }
            // Uses a full refresh because filtering can change any number of rows.
            notifyDataSetChanged();
        }
        public void afterTextChanged(Editable s){

        }
    };

    public ActivasAdapter(ArrayList<LinkedTreeMap<String, Object>> autorizas, Context ctx, Activas father) {
        this.autorizas = autorizas;
        this.originalAutorizas = new ArrayList<>();
        // The copy is taken once here, so later changes to the caller's list reach the filter only
        // through updateData.
        this.originalAutorizas.addAll(autorizas);
        this.ctx = ctx;
        this.father = father;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aut_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.aut = autorizas.get(position);
        Log.e("LAST", holder.aut.get("id")+"");
        // Cuts the first three characters of "qr", so "ABC12345" shows as "12345"; a value shorter
        // than three characters throws.
        String visibleID = holder.aut.get("qr").toString().substring(3);

        // Numbers count from 1 over the current filtered list, so they change when the filter
        // changes.
        holder.placas.setText("("+(position+1)+") "+ (String) holder.aut.get("placa")+" - "+ visibleID);

        // Formats with the device's default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM HH:mm");
        // "fecha" is in seconds and is multiplied by 1000 to get milliseconds; for example, with
        // the clock at 10,000,000 ms and fecha 9,000 s, the interval is 1,000,000 ms.
        String intervalo = Utils.getFormattedInterval( System.currentTimeMillis() - (Utils.getLong(holder.aut.get("fecha")))*1000l);
        String horaEntrada  = dateFormat.format((Utils.getLong(holder.aut.get("fecha")))*1000l);


        // When marca, modelo and color are all equal, only tipoAut and marca are shown, so "Auto X
        // X X" becomes "Auto X".
        String details = holder.aut.get("marca").equals(holder.aut.get("modelo")) && holder.aut.get("modelo").equals(holder.aut.get("color")) ?
                holder.aut.get("tipoAut") +" "+ (String) holder.aut.get("marca") :
                holder.aut.get("tipoAut") +" "+ holder.aut.get("marca")+" "+holder.aut.get("modelo")+" "+holder.aut.get("color");
        holder.data.setText(
                details
                        +"\n"+horaEntrada+" Estancia "+intervalo
        );

        // Status "3" shows the details icon, "8" shows the exception icon, and any other status
        // hides it; visibility is set on both paths because holders are reused.
        if (holder.aut.get("status").equals("3")){
            holder.autLogo.setVisibility(View.VISIBLE);
            holder.autLogo.setImageResource(R.drawable.icon_detalles);
        }else{
            if (holder.aut.get("status").equals("8")){
                holder.autLogo.setVisibility(View.VISIBLE);
                holder.autLogo.setImageResource(R.drawable.icon_excepcion);
            }else {
                holder.autLogo.setVisibility(View.GONE);
            }
        }


        holder.mView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent =  new Intent(father, AutDetails.class);
                // The id is stored as text before the intent starts, so it is already in place
                // when AutDetails opens.
                SettingsData.AUT_SELECTED.setValue(ctx,""+ Utils.getInt( holder.aut.get("id")));
                father.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return autorizas.size();
    }

    /**
     * Replaces the copy and shows the new list unfiltered, even if the text field still holds a
     * query.
     */
    public void updateData(ArrayList<LinkedTreeMap<String, Object>> autorizas){

        originalAutorizas.clear();
        originalAutorizas.addAll(autorizas);

        this.autorizas = autorizas;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public LinkedTreeMap<String, Object> aut;
        public TextView placas;
        public TextView data;
        public ImageView autLogo;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            placas =  view.findViewById(R.id.carPlaca);
            data =  view.findViewById(R.id.carData);
            autLogo = view.findViewById(R.id.autLogo);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + placas.getText() + "'";
        }
    }
}
