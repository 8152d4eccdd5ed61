/*
 * Shows each Forfait as a line of text with a checkbox, and makes the checkboxes behave as a
 * single choice. A tap marks the tapped Forfait as checked, clears the flag on every other entry
 * of the shared list, and redraws all rows. The checked state lives on the Forfait objects
 * themselves, so the caller reads the current choice from its own list.
 */
package com.telvifen.apps.postexoma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.R;
import com.telvifen.apps.postexoma.model.Forfait;

import java.util.List;

public class Forfait2Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    List<Forfait> items;

    public Forfait2Adapter(Context ctx, List<Forfait> items) {
        this.items = items;
        this.context = ctx;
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
        // Restores the box from the model on every bind, so recycled holders never keep a previous
        // row's state.
        viewHolder.checkBox.setChecked(forf.isChecked());

        viewHolder.checkBox.setOnClickListener(v -> {
            forf.setChecked(true);
            // Entries are compared by reference. Tapping a box that is already checked leaves it
            // checked, since forf is set true whatever the box's own toggle did.
            for (int j=0; j < items.size(); j++){
                if(items.get(j) != forf)
                    items.get(j).setChecked(false);
            }
            notifyDataSetChanged();
        });

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v;

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.forfait_item2_layout, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView descTextView;
        AppCompatCheckBox checkBox;
        public ViewHolder(View itemView) {
            super(itemView);
            descTextView = itemView.findViewById(R.id.forfait_item_desc);
            checkBox = itemView.findViewById(R.id.forfait_item_check);
        }
    }
}
