/*
 * Shows plate suggestions on a check-in screen. The constructor copies the supplied cars into a
 * private master list and then empties the shown list, so no rows appear until the user types. On
 * each keystroke, textWatcher filters the master list by plate and shows or hides the suggestion
 * view. On an exact plate match it pushes brand, model and color into the owning activity instead.
 * Tapping a row writes its plate into the activity's plate field.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.CheckinAActivityBR;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class CarAdapterBR extends RecyclerView.Adapter<CarAdapterBR.ViewHolder> {
    /**
     * Full, unfiltered car list used as the filter source; cars holds only the current matches.
     */
    private ArrayList<LinkedTreeMap<String, String>> originalCars;
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Matching ignores case because both the query and each plate are lowercased.
            String searchString = charSequence.toString().toLowerCase();

            cars.clear();
            // An empty query shows no suggestions at all, not the full list.
            if (searchString.isEmpty()) {
                cars.clear();
                recyclerView.setVisibility(View.GONE);

            } else {
                for (LinkedTreeMap<String, String> car : originalCars) {
                    // Every entry needs marca and placa keys, or these lookups throw. An entry
                    // counts as pedestrian when marca is "PEATONAL", and only entries whose flag
                    // equals father.peatonal are offered.
                    boolean isPedestrian = car.get("marca").equals("PEATONAL");
                    if (car.get("placa").toLowerCase().contains(searchString) && father.peatonal == isPedestrian) {

                        cars.add(car);

                        // Exact plate match: fill the car data and hide the suggestions
                        if (searchString.equals(car.get("placa").toLowerCase())) {
                            // Returning here skips the visibility update and notifyDataSetChanged
                            // below. The hidden list then holds only the matches found up to this
                            // entry.
                            father.brand = car.get("marca");
                            father.model = car.get("modelo");
                            father.color = car.get("color");
                            recyclerView.setVisibility(View.GONE);
                            father.updateDataCar();
                            father.models = null;
                            return;
                        }

                    }
                }
                if (cars.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    private ArrayList<LinkedTreeMap<String, String>> cars;
    CheckinAActivityBR father;
    View recyclerView;

    Context ctx;

    /**
     * data becomes the shown list and is cleared after copying, so the caller's list is emptied
     * too and the adapter starts with no rows.
     */
    public CarAdapterBR(ArrayList<LinkedTreeMap<String, String>> data, Context ctx, CheckinAActivityBR father, View recyclerView) {
        this.cars = data;
        this.originalCars = new ArrayList<>();
        this.originalCars.addAll(data);
        this.recyclerView = recyclerView;
        this.ctx = ctx;
        this.father = father;
        data.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.car_row, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.car = cars.get(position);
        holder.placas.setText(holder.car.get("placa"));

        String brand;

        // When marca, modelo and color are all equal, only one is shown. For example, all
        // "PEATONAL" gives "PEATONAL", while "A", "B", "C" gives "A B C".
        if (holder.car.get("marca").equals(holder.car.get("modelo")) && holder.car.get("modelo").equals(holder.car.get("color"))) {
            brand = holder.car.get("marca");
        } else {
            brand = holder.car.get("marca") + " " + holder.car.get("modelo") + " " + holder.car.get("color");
        }

        holder.data.setText(brand);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If textWatcher is attached to this field, the full plate now matches exactly and
                // the activity's car data is filled in.
                father.placas.setText(holder.car.get("placa"));
            }
        });

    }

    @Override
    public int getItemCount() {
        return cars.size();
    }

    /**
     * Replaces the master list and shows every supplied car, unfiltered, until the next keystroke.
     */
    public void updateData(ArrayList<LinkedTreeMap<String, String>> data) {
        originalCars.clear();
        originalCars.addAll(data);
        this.cars = data;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public LinkedTreeMap<String, String> car;
        public TextView placas;

        public TextView data;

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
