/*
 * Lists references for CheckinBActivity in the ref_row layout, one map per row with ref1, ref2,
 * sector and comments keys. Each row shows the two references, a sector band and a notes band;
 * each band is hidden when its value is empty. A delete icon calls deleteRef on the activity with
 * the row position. The list is replaced as a whole through updateData.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.CheckinBActivity;
import com.talrolia.guests.utils.Utils;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class RefAdapter extends RecyclerView.Adapter<RefAdapter.ViewHolder> {

    private ArrayList<LinkedTreeMap<String,String>> refs;

    Context ctx;
    CheckinBActivity father;
    View recyclerView;

    public RefAdapter(ArrayList<LinkedTreeMap<String,String>> refs, Context ctx, CheckinBActivity father) {
        // A null list becomes empty, so the adapter shows zero rows.
        this.refs = refs != null ? refs : new ArrayList<LinkedTreeMap<String, String>>();
        this.ctx = ctx;
        this.father = father;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ref_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.aut = refs.get(position);

        // ref1 and ref2 are joined by a space, and a missing key prints as "null".
        holder.ref.setText(holder.aut.get("ref1")+" "+holder.aut.get("ref2"));

        // sector and comments must be present, because isEmpty is called on them directly. An
        // empty value hides its band.
        if(!holder.aut.get("sector").isEmpty()){
            holder.sectorView.setVisibility(View.VISIBLE);
            holder.sector.setText("SECTOR: "+holder.aut.get("sector"));
            // Only sectors listed in Utils.SECTOR_COLORS recolor the band, and unlisted sectors
            // keep the current background. A listed value must be a color string that
            // Color.parseColor accepts, such as "#RRGGBB", or it throws IllegalArgumentException.
            if(Utils.SECTOR_COLORS.containsKey(holder.aut.get("sector")))
                holder.sectorView.setBackgroundColor(Color.parseColor(Utils.SECTOR_COLORS.get(holder.aut.get("sector"))));
        }else{
            holder.sectorView.setVisibility(View.GONE);
        }

        if(!holder.aut.get("comments").isEmpty()){
            holder.notesView.setVisibility(View.VISIBLE);
            holder.notes.setText("Notas: "+holder.aut.get("comments"));
        }else{
            holder.notesView.setVisibility(View.GONE);
        }

        holder.imageDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the row index at bind time.
                father.deleteRef(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return refs.size();
    }

    public void updateData(ArrayList<LinkedTreeMap<String,String>> refs){
        // Stores the given list itself and redraws every row.
        this.refs = refs;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public ImageView imageDelete;
        public TextView ref, sector, notes;
        public View sectorView, notesView;
        public ProgressBar progress;
        public LinkedTreeMap<String, String> aut;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            imageDelete = (ImageView) view.findViewById(R.id.imageDelete);
            progress = (ProgressBar) view.findViewById(R.id.progressBar);
            ref = (TextView) view.findViewById(R.id.ref);
            sector = (TextView) view.findViewById(R.id.sectortxt);
            notes = (TextView) view.findViewById(R.id.notestxt);
            sectorView = view.findViewById(R.id.sectorRL);
            notesView = view.findViewById(R.id.notesRL);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + ref.getText() + "'";
        }
    }
}
