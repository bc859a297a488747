/*
 * Shows photo thumbnails for CheckinBActivity, where each row is a map with a photoPath file path
 * and an uploaded flag. Binding decodes the file and shows either a delete icon for uploaded
 * photos or a progress bar for the rest. It also wires two actions back to the activity: a tap
 * fills the activity's large preview, and a delete tap calls deletePhoto with the row position.
 * The whole list can be swapped through updateData.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.CheckinBActivity;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {

    private ArrayList<LinkedTreeMap<String, Object>> photos;

    Context ctx;
    CheckinBActivity father;
    View recyclerView;

    public PhotoAdapter(ArrayList<LinkedTreeMap<String, Object>> photos, Context ctx, CheckinBActivity father) {
        // A null list becomes empty, so getItemCount returns 0 instead of failing.
        this.photos = photos != null ? photos : new ArrayList<LinkedTreeMap<String, Object>>();
        this.ctx = ctx;
        this.father = father;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.aut = photos.get(position);
        // The file is decoded on the calling thread at each bind. decodeFile returns null when the
        // file cannot be decoded, which leaves the image empty.
        final Bitmap bitmap = BitmapFactory.decodeFile(((String) holder.aut.get("photoPath")));
        holder.image.setImageBitmap(bitmap);
        // uploaded must hold a Boolean, because a missing value fails on unboxing.
        boolean uploaded = (boolean) (holder.aut.get("uploaded"));
        if (uploaded) {
            holder.imageDelete.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.GONE);
        } else{
            holder.imageDelete.setVisibility(View.GONE);
            holder.progress.setVisibility(View.VISIBLE);
        }

        // The preview reuses the bitmap decoded above rather than reading the file again.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ImageView)father.findViewById(R.id.previewbig)).setImageBitmap(bitmap);
                father.findViewById(R.id.rlpreviewbig).setVisibility(View.VISIBLE);
            }
        });

        holder.imageDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the index this row had when it was bound.
                father.deletePhoto(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public void updateData(ArrayList<LinkedTreeMap<String, Object>> photos){
        // The new list is stored as given, without copying it.
        this.photos = photos;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public ImageView image;
        public ImageView imageDelete;
        public ProgressBar progress;
        public LinkedTreeMap<String, Object> aut;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            image = (ImageView) view.findViewById(R.id.image);
            imageDelete = (ImageView) view.findViewById(R.id.imageDelete);
            progress = (ProgressBar) view.findViewById(R.id.progressBar);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + aut + "'";
        }
    }
}
