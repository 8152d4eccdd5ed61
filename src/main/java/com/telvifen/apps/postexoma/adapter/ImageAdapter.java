/*
 * Shows images from a list of URI strings in PhotoView rows. Each row has a remove button that
 * reports the row's position to the OnItemClickListener, and the caller decides what removal does
 * and refreshes the adapter.
 */
package com.telvifen.apps.postexoma.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.R;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<String> items;
    OnItemClickListener onItemClickListener;

    public ImageAdapter(ArrayList<String> items, OnItemClickListener onItemClickListener) {
        this.items = items;
        this.onItemClickListener = onItemClickListener;
    }

    public int getItemCount() {
        return items.size();
    }

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final String item = items.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        // A null entry leaves the image unset, so a recycled holder keeps the previous row's
        // picture.
        if(item != null)
            viewHolder.image.setImageURI(Uri.parse(item));
        // The position is captured at bind time, so the caller receives the index the row had when
        // it was last bound.
        viewHolder.remove.setOnClickListener(v -> onItemClickListener.onClick(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v;

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.image_item_layout, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The host removes the entry and notifies the adapter; the adapter itself never changes its
     * list.
     */
    public interface OnItemClickListener {
        void onClick(int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        PhotoView image;
        ImageView remove;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.exo_image);
            remove = itemView.findViewById(R.id.remove_btn);
        }
    }
}
