/*
 * Shows a face-recognition access log. Each row loads two photos by id through Picasso and shows
 * plate, references, comments, time and an entry or exit label; tapping a photo opens a large
 * preview in the activity. The constructor and updateData copy the data into originalAutorizas,
 * and updateAuts refills the shown list from that copy. textWatcher later filters the shown list
 * in place from the same copy. When the second photo fails, retryPicasso keeps retrying it in the
 * background, and retryingUrls keeps it to one retry chain per URL.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.FaceRecoLog;
import com.talrolia.guests.utils.Utils;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FaceRecoLogAdapter extends RecyclerView.Adapter<FaceRecoLogAdapter.ViewHolder> {

    private ArrayList<LinkedTreeMap<String, Object>> originalAutorizas;
    View recyclerView;
    FaceRecoLog father;
    Context ctx;
    /**
     * URLs with a retry chain running. A URL is added before its first retry and removed on
     * success or when the activity is closing.
     */
    private final Set<String> retryingUrls = new HashSet<>();

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String searchString = charSequence.toString().toLowerCase();
            // autorizas is the caller's list, so filtering clears and refills that list itself,
            // and an empty query restores every entry. Each entry needs String values under all
            // five keys.
            autorizas.clear();
            for (LinkedTreeMap<String, Object> aut : originalAutorizas) {
                if (((String) aut.get("comments")).toLowerCase().contains(searchString) ||
                        ((String) aut.get("ref2")).toLowerCase().contains(searchString) ||
                        ((String) aut.get("ref1")).toLowerCase().contains(searchString) ||
                        ((String) aut.get("placa")).toLowerCase().contains(searchString) ||
                        ((String) aut.get("idAccess")).toLowerCase().contains(searchString)
                ) {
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

    public FaceRecoLogAdapter(ArrayList<LinkedTreeMap<String, Object>> data, Context ctx, FaceRecoLog father) {
        this.autorizas = data;
        this.originalAutorizas = new ArrayList<>();
        this.originalAutorizas.addAll(data);
        this.ctx = ctx;
        this.father = father;
        updateAuts();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.facereco_row, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.aut = autorizas.get(position);
        // timestamp is in seconds; for example, 3600 becomes 3,600,000 ms before formatting.
        String timestamp = (new SimpleDateFormat("HH:mm:ss dd/MM/yyyy")).format(Utils.getLong(holder.aut.get("timestamp")) * 1000);

        holder.placas.setText((String) holder.aut.get("placa"));
        // Each photo URL joins a base URL from the guests.photos.url system property (with a
        // built-in default), "store/", the photo id and ".jpg".
        final String imageurl1 = System.getProperty("guests.photos.url", "https://photos.example/") + "store/" + holder.aut.get("foto_original") + ".jpg";
        Picasso.get().load(imageurl1).placeholder(R.drawable.ic_user_placeholder).into(holder.image1);

        final String imageurl2 = System.getProperty("guests.photos.url", "https://photos.example/") + "store/" + holder.aut.get("fotoId") + ".jpg";
        // An empty fotoId shows a fixed credential image instead of loading one; a null fotoId
        // throws here.
        if (((String) holder.aut.get("fotoId")).isEmpty()) {
            holder.image2.setImageResource(R.drawable.ic_credencial);
        } else {
            Picasso.get().load(imageurl2).placeholder(R.drawable.ic_user_placeholder).into(holder.image2, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    Log.e("PICASSO", "ERROR");
                    // Set.add returns false when a chain for this URL is already running, so
                    // failures from several binds start only one retry loop.
                    if (retryingUrls.add(imageurl2)) {
                        retryPicasso(imageurl2, holder.image2);
                    }
                }
            });

        }
        int access = Utils.parseIntS((String) holder.aut.get("idAccess"));

        // Even access ids are exits, odd ones are entries
        String type = "";
        // An access id of 0 gets no prefix. For example, "4" gives "Salida 4", "7" gives "Entrada
        // 7", and "0" stays "0".
        if (access != 0) {
            type = access % 2 == 0 ? "Salida " : "Entrada ";
        }

        type += holder.aut.get("idAccess");

        // Appends to the plate set above, giving the plate on the first line and ref1 and ref2 on
        // the second.
        holder.placas.setText(holder.placas.getText() + "\n" + holder.aut.get("ref1") + " " + holder.aut.get("ref2"));
        holder.data.setText("(" + holder.aut.get("comments") + ") \n" + timestamp + " (" + type + ")");
        holder.image1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The preview view and its container belong to the activity layout, so every row
                // and both photos share one preview.
                Picasso.get().load(imageurl1).placeholder(R.drawable.ic_user_placeholder).into((ImageView) father.findViewById(R.id.previewbig));
                father.findViewById(R.id.rlpreviewbig).setVisibility(View.VISIBLE);
            }
        });

        holder.image2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (((String) holder.aut.get("fotoId")).isEmpty()) {
                    ((ImageView) father.findViewById(R.id.previewbig)).setImageResource(R.drawable.ic_credencial);
                    father.findViewById(R.id.rlpreviewbig).setVisibility(View.VISIBLE);
                } else {
                    Picasso.get().load(imageurl2).placeholder(R.drawable.ic_user_placeholder).into((ImageView) father.findViewById(R.id.previewbig));
                    father.findViewById(R.id.rlpreviewbig).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void retryPicasso(String url, ImageView imageView) {
        try {
            // Retries run every 3 seconds while the load keeps failing and the screen is open; each success
            // redraws the whole list so rows reload the image.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Ends the chain once the activity is going away, and clears the URL so a
                    // later bind can start a new chain.
                    if (father.isFinishing() || father.isDestroyed()) {
                        retryingUrls.remove(url);
                        return;
                    }

                    // The retry loads into the activity's imageholder view, not into the row; the
                    // row is refreshed only through notifyDataSetChanged on success.
                    Picasso.get().load(url).into((ImageView) father.findViewById(R.id.imageholder), new Callback() {

                        @Override
                        public void onSuccess() {
                            try {
                                retryingUrls.remove(url);
                                notifyDataSetChanged();
                            } catch (Exception e) {

                            }


                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e("RETRY", "url_" + url);
                            // Each failure schedules another attempt, with no limit on their
                            // number.
                            retryPicasso(url, imageView);
                        }
                    });


                }
            }, 3000);
        } catch (Exception e) {
            // Only the scheduling is inside this try; failures in the delayed task are not caught
            // here.
            Log.e("RETRY EXCEPTION!!!", "RETRY_");
        }


    }

    @Override
    public int getItemCount() {
        return autorizas.size();
    }

    /**
     * originalAutorizas is refilled before autorizas is replaced because updateAuts clears
     * autorizas and rebuilds it from that copy.
     */
    public void updateData(ArrayList<LinkedTreeMap<String, Object>> data) {
        originalAutorizas.clear();
        originalAutorizas.addAll(data);
        this.autorizas = data;
        updateAuts();
    }

    public void updateAuts() {
        // Rebuilds the shown list as a full, unfiltered copy of originalAutorizas. It then gives
        // originalAutorizas a fresh copy, so the shown list and the filter source stay separate
        // objects.
        autorizas.clear();
        for (LinkedTreeMap<String, Object> aut : originalAutorizas) {
            autorizas.add(aut);
        }
        originalAutorizas = new ArrayList<>();
        originalAutorizas.addAll(autorizas);
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public LinkedTreeMap<String, Object> aut;
        public TextView placas;
        public TextView data;
        public ImageView image1;
        public ImageView image2;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            placas = view.findViewById(R.id.carPlaca);
            data = view.findViewById(R.id.carData);
            image1 = view.findViewById(R.id.image1);
            image2 = view.findViewById(R.id.image2);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + placas.getText() + "'";
        }
    }
}
