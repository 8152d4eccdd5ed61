/*
 * Lists Level entries by label in class_item_layout rows, each with a remove icon. The adapter
 * never changes its own list. Tapping remove hands the row position to the OnItemClickListener
 * given at construction, and the caller decides what to remove and then notifies the adapter.
 */
package com.telvifen.apps.postexoma.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.R;
import com.telvifen.apps.postexoma.model.Level;

import java.util.List;

public class ClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<Level> items;
    OnItemClickListener onItemClickListener;

    public ClassAdapter(List<Level> items, OnItemClickListener onItemClickListener) {
        this.items = items;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Level level = items.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.label.setText(level.getLabel());

        // The position is captured when the row is bound, so after the caller removes an item it
        // has to refresh the later rows for them to report correct positions.
        viewHolder.remove.setOnClickListener(v -> onItemClickListener.onClick(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.class_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView remove;

        public ViewHolder(View v) {
            super(v);
            label = v.findViewById(R.id.class_label);
            remove = v.findViewById(R.id.remove_btn);

        }
    }

    /**
     * The position passed to onClick indexes into the list given to the constructor.
     */
    public interface OnItemClickListener{
        void onClick(int position);
    }
}
