/*
 * Lists Forfait entries as single lines of text and hands the tapped Forfait to the
 * OnItemClickListener given at construction. It keeps no selection state of its own.
 */
package com.telvifen.apps.postexoma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.R;
import com.telvifen.apps.postexoma.model.Forfait;

import java.util.List;

public class ForfaitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    List<Forfait> items;
    OnItemClickListener onItemClickListener;

    public ForfaitAdapter(Context ctx, List<Forfait> items, OnItemClickListener onItemClickListener) {
        this.items = items;
        this.context = ctx;
        this.onItemClickListener = onItemClickListener;
    }

    public int getItemCount() {
        return items.size();
    }

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int i) {
        final Forfait forf = items.get(i);

        ViewHolder viewHolder = (ViewHolder) holder;

        // With amount 500 and duration 30 this reads: the name, three spaces, "500", the
        // price_unit string, "= 30 min".
        String desc = forf.getName()+"   "+forf.getAmount()+" "+context.getString(R.string.price_unit)+" = "+forf.getDuration()+" min";

        viewHolder.descTextView.setText(desc);

        // The listener is called without a null check, so the constructor must receive a non-null
        // listener before any row is tapped.
        viewHolder.itemView.setOnClickListener(v -> onItemClickListener.onClick(forf));


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v;

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.forfait_item_layout, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Receives the Forfait object held in the list itself, so any change the listener makes to it
     * is seen on the next bind.
     */
    public interface OnItemClickListener {
        void onClick(Forfait forfait);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView descTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            descTextView = itemView.findViewById(R.id.forfait_item_desc);

        }
    }
}
