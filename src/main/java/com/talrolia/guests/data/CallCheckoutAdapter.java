/*
 * Shows an array of phone numbers as numbered options in a RecyclerView. Each row shows only the
 * last three digits and a phone icon, and the first row carries a star. Tapping a row passes that
 * full number to call on the AutDetailsCallCheckout activity. The array is shown as given and
 * never changed.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.AutDetailsCallCheckout;

public class CallCheckoutAdapter extends RecyclerView.Adapter<CallCheckoutAdapter.ViewHolder> {

    private String[] numbers;
    AutDetailsCallCheckout father;
    Context ctx;
    View recyclerView;

    public CallCheckoutAdapter(String[] items, Context ctx, AutDetailsCallCheckout father) {
        numbers = items;
        this.ctx = ctx;
        this.father = father;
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
        holder.number = numbers[position];
        // Options count from 1, so position 0 reads "Opción 1".
        String texto = "Opci\u00f3n " + (position + 1);
        // Keeps the last three characters: "12345" shows "(...345)", a 3-character number shows
        // whole, and anything shorter shows "(...)".
        String ultimos = holder.number.length()==3?holder.number:(holder.number.length()>3?holder.number.substring(holder.number.length()-3):"");
        texto += " (..."+ultimos+")";
        // Only the first number in the array gets the star.
        if(position == 0)
            texto += " \u2605";
        holder.placas.setText(texto);
        // Hides the detail line of the shared aut_row layout, so each row shows only a title and
        // an icon.
        holder.data.setVisibility(View.GONE);
        holder.autLogo.setImageResource(R.drawable.telefono);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read from the holder at tap time, so a recycled row passes the
                // number from its latest bind.
                father.call(holder.number);
            }
        });
    }

    @Override
    public int getItemCount() {
        return numbers.length;
    }


    /**
     * Holds the views of one aut_row row and the phone number bound to it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView placas;
        public TextView data;
        public ImageView autLogo;
        public String number;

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
