/*
 * Shows entries with a name, count and date in aforo_row rows, filtered by text. autorizas is the
 * list on screen and originalAutorizas is a full copy; textWatcher rebuilds the list on screen by
 * matching the query against "name" and "cont", and updateAuts refills it from the copy. Tapping a
 * row opens Aforo and passes the name, the qr, "bridge" as maxaforo and the count as an int.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.Aforo;
import com.talrolia.guests.activities.AforosList;
import com.talrolia.guests.utils.Utils;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class AforosAdapter extends RecyclerView.Adapter<AforosAdapter.ViewHolder> {

    View recyclerView;
    AforosList father;
    private ArrayList<LinkedTreeMap<String, String>> autorizas; //Main list
    private ArrayList<LinkedTreeMap<String, String>> originalAutorizas; //Clone on change query
    Context ctx;

    public  TextWatcher textWatcher = new TextWatcher(){
        public void beforeTextChanged(CharSequence s, int start, int count, int after){

        }
        public void onTextChanged(CharSequence s, int start, int before, int count){
            String query = s.toString().toLowerCase();
            // Clears the caller's own list in place, because autorizas is the object passed in;
            // originalAutorizas still holds every entry.
            autorizas.clear();
            for (LinkedTreeMap<String, String> aut : originalAutorizas) {
                // Every value is a String, but "name" and "cont" must be non-null for the
                // lower-case match; an empty query keeps every entry.
                if(aut.get("name").toLowerCase().contains(query) ||
                        aut.get("cont").toLowerCase().contains(query))
                    autorizas.add(aut);
            }
            notifyDataSetChanged();
        }
        public void afterTextChanged(Editable s){

        }
    };

    public AforosAdapter(ArrayList<LinkedTreeMap<String, String>> autorizas, Context ctx, AforosList father) {
        this.autorizas = autorizas;
        this.originalAutorizas = new ArrayList<>();
        this.originalAutorizas.addAll(autorizas);
        this.ctx = ctx;
        this.father = father;
        // Clears the passed list and refills it from the copy, so its contents stay the same, then
        // notifies the view.
        updateAuts();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aforo_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.aut = autorizas.get(position);
        holder.cont.setText(holder.aut.get("cont"));
        holder.date.setText(holder.aut.get("date"));
        holder.name.setText(holder.aut.get("name"));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent =  new Intent(father, Aforo.class);
                intent.putExtra("name", holder.aut.get("name"));
                intent.putExtra("qr", holder.aut.get("qr"));
                // maxaforo comes from the "bridge" value through Utils.getIntorNull.
                intent.putExtra("maxaforo", Utils.getIntorNull(holder.aut.get("bridge")));
                // parseInt requires "cont" to be a whole-number string: "12" gives 12, but "12.0"
                // or null throws.
                intent.putExtra("cont", Integer.parseInt(holder.aut.get("cont")));
                father.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return autorizas.size();
    }

    public void updateData(ArrayList<LinkedTreeMap<String, String>> autorizas){

        originalAutorizas.clear();
        originalAutorizas.addAll(autorizas);

        // The copy is refilled before this assignment, so updateAuts can safely clear the new
        // list: the entries are still in originalAutorizas.
        this.autorizas = autorizas;
        updateAuts();
    }

    public void updateAuts(){
        // Clearing before copying works only because originalAutorizas is a separate list; if both
        // fields pointed to one list, the loop would add nothing.
        autorizas.clear();
        for (LinkedTreeMap<String, String> aut : originalAutorizas) {
            autorizas.add(aut);
        }
        // Replaces the copy with a new list of the same entries, so the copy and the shown list
        // never share an object.
        originalAutorizas = new ArrayList<>();
        originalAutorizas.addAll(autorizas);

        notifyDataSetChanged();
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public LinkedTreeMap<String, String> aut;
        public TextView cont;
        public TextView name;
        public TextView date;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            name =  view.findViewById(R.id.name);
            cont =  view.findViewById(R.id.cont);
            date =  view.findViewById(R.id.date);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
