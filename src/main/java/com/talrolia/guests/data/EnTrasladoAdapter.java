/*
 * Lists transfers in progress, with a running timer on each row and a free-text filter. The
 * constructor copies the supplied list into originalAutorizas, while autorizas keeps the caller's
 * list. textWatcher clears that list in place and refills it with entries whose plate, make,
 * model, QR, color or type contains the query. Each bind builds a numbered title, a description
 * with a timestamp, a Chronometer started from the entry or checkout time, a status icon and an
 * overtime alert checked against maxtime. Tapping a row stores its id in settings and opens the
 * detail screen.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.AutDetails;
import com.talrolia.guests.activities.EnTraslado;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class EnTrasladoAdapter extends RecyclerView.Adapter<EnTrasladoAdapter.ViewHolder> {

    /**
     * Full set of entries that the filter draws from; replaced by updateData.
     */
    private ArrayList<LinkedTreeMap<String, Object>> originalAutorizas;
    View recyclerView;
    EnTraslado father;
    Context ctx;
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String searchString = charSequence.toString().toLowerCase();
            // An empty query matches every entry, since contains("") is true, so clearing the
            // field restores the full list.
            autorizas.clear();
            for (LinkedTreeMap<String, Object> aut : originalAutorizas) {
                // Every entry must hold String values under all six keys; a missing or non-string
                // value throws here.
                if (((String) aut.get("placa")).toLowerCase().contains(searchString) || ((String) aut.get("marca")).toLowerCase().contains(searchString) || ((String) aut.get("modelo")).toLowerCase().contains(searchString) || ((String) aut.get("qr")).toLowerCase().contains(searchString) || ((String) aut.get("color")).toLowerCase().contains(searchString) || ((String) aut.get("tipoAut")).toLowerCase().contains(searchString)) {
                    autorizas.add(aut);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    private ArrayList<LinkedTreeMap<String, Object>> autorizas;

    public EnTrasladoAdapter(ArrayList<LinkedTreeMap<String, Object>> data, Context ctx, EnTraslado father) {
        this.autorizas = data;
        this.originalAutorizas = new ArrayList<>();
        this.originalAutorizas.addAll(data);
        this.ctx = ctx;
        this.father = father;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.aut_row_traslado, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.aut = autorizas.get(position);

        // The row number is position + 1, and the first three characters of qr are dropped. For
        // example, position 0, placa "ABC123" and qr "XYZ0042" give "(1) ABC123 - 0042".
        holder.placas.setText("(" + (position + 1) + ") " + holder.aut.get("placa") + " - " + holder.aut.get("qr").toString().substring(3));
        // fecha is in seconds and is multiplied by 1000 to get the milliseconds the formatter
        // takes.
        String timestamp = (new SimpleDateFormat("dd MMM HH:mm")).format(Utils.getLong(holder.aut.get("fecha")) * 1000);
        String brand;
        Long millis;
        String title;

        if (holder.aut.get("marca").equals(holder.aut.get("modelo")) && holder.aut.get("modelo").equals(holder.aut.get("color"))) {
            brand = holder.aut.get("tipoAut") + " " + holder.aut.get("marca");
        } else {
            brand = holder.aut.get("tipoAut") + " " + holder.aut.get("marca") + " " + holder.aut.get("modelo") + " " + holder.aut.get("color");
        }

        holder.data.setText(brand + "\n" + timestamp);

        // Without Ccheckout, both the timer and the elapsed value count from fecha. With Ccheckout
        // they count from the checkout time, and the title changes to match.
        if (holder.aut.get("Ccheckout") == null) {
            millis = System.currentTimeMillis() - (Utils.getLong(holder.aut.get("fecha")) * 1000);
            holder.chronometer.setBase(toChronometerBase(Utils.getLong(holder.aut.get("fecha")) * 1000));
            holder.chronometer.start();
            title = "Traslado de Entrada:";
        } else {
            millis = System.currentTimeMillis() - (Utils.getLong(holder.aut.get("Ccheckout")) * 1000);
            holder.chronometer.setBase(toChronometerBase(Utils.getLong(holder.aut.get("Ccheckout")) * 1000));
            holder.chronometer.start();
            title = "Traslado de Salida:";
        }

        holder.data.setText(holder.data.getText() + "\n" + title);

        holder.autLogo.setVisibility(View.VISIBLE);
        if (holder.aut.get("status").equals("3")) {
            holder.autLogo.setImageResource(R.drawable.icon_detalles);
        } else if (holder.aut.get("status").equals("8")) {
            holder.autLogo.setImageResource(R.drawable.icon_excepcion);
        } else {
            // The icon is hidden here and made visible again above on every bind.
            holder.autLogo.setVisibility(View.GONE);
        }

        // Elapsed minutes use integer division: 125,000 ms gives 2, which does not exceed a
        // maxtime of 2. The image changes, but the visibility chosen above is kept, so for
        // statuses other than "3" and "8" the alert shows only in the text.
        if ((millis / 60 / 1000) > Utils.getLong(holder.aut.get("maxtime"))) {
            holder.autLogo.setImageResource(R.drawable.icon_salir);
            holder.data.setText(holder.data.getText() + "\n" + "Alerta: Tiempo excedido");
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(father, AutDetails.class);
                // The selected id goes through SettingsData rather than the intent, and it is
                // written before startActivity.
                SettingsData.AUT_SELECTED.setValue(ctx, "" + Utils.getInt(holder.aut.get("id")));
                father.startActivity(intent);

            }
        });

    }

    @Override
    public int getItemCount() {
        return autorizas.size();
    }

    /**
     * The given list becomes the shown list and a copy becomes the filter source, so the next
     * keystroke filters the new data.
     */
    public void updateData(ArrayList<LinkedTreeMap<String, Object>> data) {
        originalAutorizas.clear();
        originalAutorizas.addAll(data);
        this.autorizas = data;
        notifyDataSetChanged();
    }

    // Converts a wall-clock time in millis to the elapsed-realtime base a Chronometer expects
    public Long toChronometerBase(Long millis) {
        // The offset is wall-clock time minus time since boot at this instant. Example: wall clock
        // 1,000,000 and elapsedRealtime 200,000 give an offset of 800,000. An event at wall time
        // 940,000 then gets base 140,000, and the Chronometer shows 200,000 − 140,000 = 60 s.
        Long offset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        return millis - offset;

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public LinkedTreeMap<String, Object> aut;
        public TextView placas;
        public TextView data;
        public ImageView autLogo;
        public Chronometer chronometer;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            placas = view.findViewById(R.id.carPlaca);
            data = view.findViewById(R.id.carData);
            autLogo = view.findViewById(R.id.autLogo);
            chronometer = view.findViewById(R.id.traslado_time);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + placas.getText() + "'";
        }
    }
}
