/*
 * Shows archived exercises in a RecyclerView, one exo_item_layout row per Exo. Each row shows the
 * level and chapter, the date part of the creation timestamp, a time string from Utils, and the
 * name and subject. The solve button opens ExoDetailActivity with the Exo attached. The delete
 * button removes the exercise from the Cache archive and from the list, then redraws every row.
 * The adapter keeps the caller's list reference, so removals here change that list as well.
 */
package com.telvifen.apps.postexoma.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.ExoDetailActivity;
import com.telvifen.apps.postexoma.R;
import com.telvifen.apps.postexoma.model.Exo;
import com.telvifen.apps.postexoma.util.Cache;
import com.telvifen.apps.postexoma.util.Utils;

import java.util.List;

public class ArchiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<Exo> items;

    public ArchiveAdapter(Context context, List<Exo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Exo exo = items.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        // Splitting on a single space keeps the text before the first space as the date: a value
        // shaped like "day time" gives the day part, and a value with no space gives the whole
        // string.
        String[] dates = exo.getCreated_at().split(" ");

        viewHolder.title.setText(exo.getLevel() + " - " + exo.getChapitre());
        viewHolder.date.setText(dates[0]);
        viewHolder.time.setText(Utils.getExoDate(exo.getCreated_at()));
        // The row layout is shared with other lists, so here the resend slot is relabelled as
        // solve with its own icon, the arrow is hidden and the user line is made visible.
        viewHolder.resendTextView.setText(context.getString(R.string.solve));
        viewHolder.resendIcon.setImageResource(R.drawable.solve);
        viewHolder.arrow.setVisibility(View.GONE);
        viewHolder.userLayout.setVisibility(View.VISIBLE);
        viewHolder.userName.setText(exo.getName()+" - "+exo.getMatiere());

        viewHolder.resendBtn.setOnClickListener(v -> {
            Intent intent = new Intent(context, ExoDetailActivity.class);
            // ExoDetailActivity has to read the exercise back under this same "exo" key.
            intent.putExtra("exo", exo);
            context.startActivity(intent);
        });

        viewHolder.deleteBtn.setOnClickListener(v -> {
            Toast.makeText(context, context.getString(R.string.rm_archive), Toast.LENGTH_SHORT).show();
            // The archive is keyed by the id as text, so the numeric id is turned into a String by
            // concatenation.
            Cache.removeExoFromArchive(exo.getId()+"");
            // The item is removed at the position captured when this row was bound, and then all
            // rows are refreshed so that every row rebinds and its listeners pick up current
            // positions.
            items.remove(position);
            notifyDataSetChanged();
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.exo_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, date, time;
        LinearLayout deleteBtn, resendBtn;
        TextView deleteTextView, resendTextView;
        ImageView deleteIcon, resendIcon;
        ImageView arrow;
        TextView userName;
        LinearLayout userLayout;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.exo_title);
            date = v.findViewById(R.id.exo_date);
            time = v.findViewById(R.id.exo_time);
            deleteBtn = v.findViewById(R.id.delete_btn);
            resendBtn = v.findViewById(R.id.resend_btn);
            deleteTextView = v.findViewById(R.id.delete_textview);
            resendTextView = v.findViewById(R.id.resend_textview);
            deleteIcon = v.findViewById(R.id.delete_icon);
            resendIcon = v.findViewById(R.id.resend_icon);
            arrow = v.findViewById(R.id.exo_arrow);
            userName = v.findViewById(R.id.exo_user);
            userLayout = v.findViewById(R.id.exo_user_layout);

        }
    }
}
