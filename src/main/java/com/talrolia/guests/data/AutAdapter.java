/*
 * Lists authorization entries, each a Gson map, in a RecyclerView with plate, references, vehicle
 * data, date and a check icon chosen by status. Only entries with status "0" or "1" are kept.
 * updateAuts filters the backup into the shown list, and both the constructor and updateData run
 * it. textWatcher then narrows the shown list from that filtered backup as the user types. A tap
 * stores the entry's id in SettingsData.AUT_SELECTED and then either opens AutDetails or calls a
 * Pendientes method, depending on status and QR.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.AutDetails;
import com.talrolia.guests.activities.Pendientes;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AutAdapter extends RecyclerView.Adapter<AutAdapter.ViewHolder> {

    /**
     * Shown list. It is the same object the caller passes, so filtering clears and refills the
     * caller's list.
     */
    private ArrayList<LinkedTreeMap<String, Object>> autorizas;
    /**
     * Backup that holds only status "0" and "1" entries after updateAuts. The search reads from
     * it.
     */
    private ArrayList<LinkedTreeMap<String, Object>> originalAutorizas;
    /**
     * Activity that starts AutDetails for a result and handles taps on status "1" rows.
     */
    Pendientes father;
    Context ctx;
    View recyclerView;

    public AutAdapter(ArrayList<LinkedTreeMap<String, Object>> items, Context ctx, Pendientes father) {
        autorizas = items;
        originalAutorizas = new ArrayList<>();
        originalAutorizas.addAll(items);
        this.ctx = ctx;
        this.father = father;
        // Drops every entry whose status is not "0" or "1" before the first draw.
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
        holder.placas.setText(holder.aut.get("placa") + " (" + holder.aut.get("ref1") + " " + holder.aut.get("ref2") + ")");
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm");
        // fecha holds seconds, while Date needs milliseconds.
        String fecha = sdf.format(new Date(Utils.getLong(holder.aut.get("fecha")) * 1000));
        String autData = "";
        // When brand, model and color are all equal, one copy is shown instead of three, so "X X
        // X" becomes "X".
        if (holder.aut.get("marca").equals(holder.aut.get("modelo")) && holder.aut.get("modelo").equals(holder.aut.get("color")))
            autData = (String) holder.aut.get("marca");
        else
            autData = holder.aut.get("marca") + " " + holder.aut.get("modelo") + " " + holder.aut.get("color");
        holder.data.setText(autData + "\n" + fecha);
        // Status "0" shows a red check, or yellow if a QR code is present. Status "1" shows a
        // green check. Any other status hides the icon, which every bind shows again first.
        holder.autLogo.setVisibility(View.VISIBLE);
        if(holder.aut.get("status").equals("0")) {
            holder.autLogo.setImageResource(R.drawable.check_rojo);
            if(holder.aut.get("qr")!=null && !holder.aut.get("qr").equals("")) {
                holder.autLogo.setImageResource(R.drawable.check_amarillo);
            }
        } else if(holder.aut.get("status").equals("1")) {
            holder.autLogo.setImageResource(R.drawable.check_verde);
        } else {
            holder.autLogo.setVisibility(View.GONE);
        }
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.aut.get("status").equals("0")) {
                    LinkedTreeMap<String, Object> user = SettingsData.USER.getLinkedTree(father.getApplicationContext());
                    // Recent requests get a short grace period before they can be opened, except in plaza "RX"
                    if(!((String)user.get("plaza")).equals("RX") && Utils.getLong(holder.aut.get("fecha")) > System.currentTimeMillis()/1000-15) {
                        Toast.makeText(ctx, "Se debe dar un momento para dar oportunidad de autorizar la visita...", Toast.LENGTH_SHORT).show();
                    } else {
                        // The id is saved to SettingsData before the activity starts.
                        // startActivityForResult reports back to father with request code 44.
                        Intent i = new Intent(father, AutDetails.class);
                        SettingsData.AUT_SELECTED.setValue(ctx, Utils.getInt(holder.aut.get("id")) + "");
                        father.startActivityForResult(i, 44);
                    }
                } else if (holder.aut.get("status").equals("1")) {
                    // A non-empty qr sends the entry to proccessMultiVisita, and a missing or
                    // empty one to openCameraIfPossible. Both branches save the id to AUT_SELECTED
                    // first.
                    if(holder.aut.get("qr")!=null && !holder.aut.get("qr").equals("")) {
                        SettingsData.AUT_SELECTED.setValue(ctx, Utils.getInt(holder.aut.get("id")) + "");
                        father.proccessMultiVisita();
                    } else {
                        SettingsData.AUT_SELECTED.setValue(ctx, Utils.getInt(holder.aut.get("id")) + "");
                        father.openCameraIfPossible();
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return autorizas.size();
    }

    /**
     * newItems becomes the shown list, and updateAuts then refills it with only the status "0" and
     * "1" entries from the new backup.
     */
    public void updateData(ArrayList<LinkedTreeMap<String, Object>> newItems) {
        originalAutorizas.clear();
        originalAutorizas.addAll(newItems);
        autorizas = newItems;
        updateAuts();
    }

    /**
     * Attach this to a search field. Each text change clears the shown list and refills it from
     * originalAutorizas, matching plate, brand, model or color case-insensitively. An empty query
     * matches every entry, and "ro" keeps a car whose color is "Rojo".
     */
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence newText, int start, int before, int count) {
            String lowerCaseQuery = newText.toString().toLowerCase();
            autorizas.clear();
            for (LinkedTreeMap<String, Object> aut : originalAutorizas) {
                if (
                        ((String) aut.get("placa")).toLowerCase().contains(lowerCaseQuery)
                                || ((String) aut.get("marca")).toLowerCase().contains(lowerCaseQuery)
                                || ((String) aut.get("modelo")).toLowerCase().contains(lowerCaseQuery)
                                || ((String) aut.get("color")).toLowerCase().contains(lowerCaseQuery)
                ) {
                    autorizas.add(aut);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable newText) {

        }
    };



    /**
     * Keeps only status "0" or "1" entries, then makes the backup a new list of just those, so
     * later searches cannot bring back entries with other statuses.
     */
    public void updateAuts() {
        autorizas.clear();
        for (LinkedTreeMap<String, Object> aut : originalAutorizas) {
            if(aut.get("status").equals("0") || aut.get("status").equals("1"))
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
