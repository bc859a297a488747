/*
 * Shows a list of image addresses as album_row rows. Picasso loads each address into the row's
 * image and shows a placeholder until it arrives. Each bind hides the row's delete icon and
 * progress bar, so rows are display only.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

    View recyclerView;
    private ArrayList<String> photos; //Main list
    Context ctx;


    public AlbumAdapter(ArrayList<String> photos, Context ctx) {
        // A null list becomes an empty one, so getItemCount returns 0 and the list starts empty.
        this.photos = photos == null ? new ArrayList<String>() : photos;
        this.ctx = ctx;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        String photoEnlace = photos.get(position);
        // A reused holder gets a new load into the same ImageView, and Picasso ties the request to
        // that view.
        Picasso.get()
                .load(photoEnlace)
                .placeholder(R.drawable.placeholder_image)
                .into(holder.image);

        // Both are hidden on every bind, so a reused holder never shows them.
        holder.imageDelete.setVisibility(View.GONE);
        holder.progress.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public void updateData(ArrayList<String> photos) {
        // The list is taken as is, with no null check here; it must be non-null because
        // getItemCount reads its size.
        this.photos = photos;
        notifyDataSetChanged();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public LinkedTreeMap<String, Object> aut;
        public ImageView image;
        public ImageView imageDelete;
        public ProgressBar progress;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            image = (ImageView) mView.findViewById(R.id.image);
            imageDelete = (ImageView) mView.findViewById(R.id.imageDelete);
            progress = (ProgressBar) mView.findViewById(R.id.progressBar);

        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
