/*
 * Suggests known cars under a plate field in CheckinAActivity. The constructor copies the given
 * cars and then empties the list, so nothing shows until textWatcher receives text. textWatcher
 * filters the copy by plate and by whether the car is pedestrian, and it shows or hides the list.
 * An exact plate match fills the activity's brand, model and color and calls updateDataCar.
 * Tapping a suggestion writes its plate into the activity's placas field.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.CheckinAActivity;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class CarAdapter extends RecyclerView.Adapter<CarAdapter.ViewHolder> {

    private ArrayList<LinkedTreeMap<String, String>> cars;
    private ArrayList<LinkedTreeMap<String, String>> originalCars;
    CheckinAActivity father;
    Context ctx;
    View recyclerView;

    public CarAdapter(ArrayList<LinkedTreeMap<String, String>> items, Context ctx, CheckinAActivity father, View recyclerView) {
        // cars and items are the same list, so the copy must be taken before items.clear() below
        // empties it.
        cars = items;
        originalCars = new ArrayList<>();
        originalCars.addAll(items);
        this.recyclerView = recyclerView;
        this.ctx = ctx;
        this.father = father;
        // Starts with no rows shown, because suggestions come only from typing.
        items.clear();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.car_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.car = cars.get(position);
        holder.placas.setText(holder.car.get("placa"));
        // When brand, model and color are all equal, one copy is shown instead of three, so "X X
        // X" becomes "X".
        String autData = holder.car.get("marca").equals(holder.car.get("modelo")) && holder.car.get("modelo").equals(holder.car.get("color")) ? ( holder.car.get("marca")) : (holder.car.get("marca") + " " + holder.car.get("modelo") + " " + holder.car.get("color"));
        holder.data.setText(autData);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                father.placas.setText(holder.car.get("placa"));
            }
        });
    }

    @Override
    public int getItemCount() {
        return cars.size();
    }

    /**
     * newItems becomes the shown list as given, with no filtering. The copy is what later searches
     * read.
     */
    public void updateData(ArrayList<LinkedTreeMap<String, String>> newItems) {
        originalCars.clear();
        originalCars.addAll(newItems);
        cars = newItems;
        notifyDataSetChanged();
    }

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence newText, int start, int before, int count) {
            String lowerCaseQuery = newText.toString().toLowerCase();
            cars.clear();
            // An empty field leaves no rows and hides the list.
            if (lowerCaseQuery.isEmpty()) {
                cars.clear();
                recyclerView.setVisibility(View.GONE);
            } else {
                for (LinkedTreeMap<String, String> car : originalCars) {
                    // A car counts as pedestrian only when its brand is exactly "PEATONAL". Only
                    // cars whose flag equals father.peatonal are offered, so in pedestrian mode
                    // only those entries match.
                    boolean isPeatonal = car.get("marca").equals("PEATONAL");
                    if (car.get("placa").toLowerCase().contains(lowerCaseQuery) && father.peatonal == isPeatonal) {
                        cars.add(car);
                        // Exact plate match: fill in the car data and hide the suggestion list
                        if (lowerCaseQuery.equals(car.get("placa").toLowerCase())) {
                            father.brand = car.get("marca");
                            father.model = car.get("modelo");
                            father.color = car.get("color");
                            recyclerView.setVisibility(View.GONE);
                            father.updateDataCar();
                            father.models = null;
                            // The loop stops at the first exact match, so later cars in
                            // originalCars are not checked.
                            return;
                        }
                    }
                }
                // Hides the list when no car matched, so an empty box does not stay on screen.
                if (cars.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable newText) {

        }
    };


    /**
     * Holds the views of one car_row row and the car map bound to it, which the click listener
     * reads at tap time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView placas;
        public TextView data;
        public LinkedTreeMap<String, String> car;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            placas = view.findViewById(R.id.carPlaca);
            data = view.findViewById(R.id.carData);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + placas.getText() + "'";
        }
    }
}
