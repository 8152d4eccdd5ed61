/*
 * Displays a list of Virement records as rows showing an amount and a date. It pages the same way
 * as the other scroll-driven adapters: a scroll listener on the host RecyclerView calls
 * OnLoadMoreListener once the last visible position comes within visibleThreshold of the end. It
 * then sets loading until the caller appends items and calls setLoaded. The list is held by
 * reference, so the caller adds new pages to it directly.
 */
package com.telvifen.apps.postexoma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.R;
import com.telvifen.apps.postexoma.model.Virement;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set at each trigger and cleared only by setLoaded, so one scroll gesture cannot request the
     * same page twice.
     */
    private boolean loading;

    private int lastVisibleItem, totalItemCount;
    /**
     * With 1 and 20 rows, a load fires once position 19 is the last one visible (20 <= 19 + 1).
     */
    private int visibleThreshold = 1;

    Context context;
    List<Virement> items;

    public HistoryAdapter(Context context, List<Virement> items, final RecyclerView recyclerView) {
        this.items = items;
        this.context = context;

        try {

            // A layout manager that is not a LinearLayoutManager makes the cast throw, and the
            // catch then leaves the list with no paging.
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // loading becomes true even without a registered listener, so that trigger is
                    // used up until setLoaded.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        loading = true;
                    }
                }
            });
        }catch (Exception e){}
    }

    /**
     * Call after appending a page: it redraws every row, then allows the next trigger.
     */
    public void setLoaded() {
        notifyDataSetChanged();
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public int getItemCount() {
        return items.size();
    }

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int i) {
        final Virement item = items.get(i);
        ViewHolder viewHolder = (ViewHolder) holder;


        // The amount is followed by a space and the price_unit string.
        viewHolder.solde.setText(item.getMontant()+" "+context.getString(R.string.price_unit));
        // created_at is shown as received, with no reformatting.
        viewHolder.date.setText(item.getCreated_at());

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v;

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_item_layout, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView solde, date;
        public ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.history_date);
            solde = itemView.findViewById(R.id.history_solde);
        }
    }
}
