/*
 * Binds a list of Exo items to rows showing level and chapter, the date part and the hour of
 * created_at, and wires the row tap and the per-row server actions. Resend and delete each show a
 * blocking progress dialog and call ApiCall with the exercise id. They then dismiss the dialog and
 * toast success, a server error or a connection failure. A successful delete also removes the item
 * from the list given to the constructor, which is the caller's own list object. Paging is a
 * handshake: the scroll listener fires onLoadMore once and sets loading, and the caller must call
 * setLoaded after adding rows to refresh the list and re-arm paging.
 */
package com.telvifen.apps.postexoma.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.ExoDetailActivity;
import com.telvifen.apps.postexoma.R;
import com.telvifen.apps.postexoma.model.Exo;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.util.Utils;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists pending exercises in exo_item_layout rows. A tap opens ExoDetailActivity. Students get a
 * resend and a delete button on each row; teachers get neither. More rows are requested through
 * OnLoadMoreListener when scrolling nears the end.
 */
public class ExoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * True from the moment onLoadMore fires until setLoaded is called; while it is set, further
     * scrolling triggers nothing.
     */
    private boolean loading;

    private int lastVisibleItem, totalItemCount;
    /**
     * How close to the end the last visible row must be. With 10 items, a last visible position of
     * 9 gives 10 <= 10 and loads, while 8 gives 10 <= 9 and does not.
     */
    private int visibleThreshold = 1;

    Context context;
    List<Exo> items;

    /**
     * The recycler view must already have a LinearLayoutManager or a GridLayoutManager (a
     * subclass of it).
     */
    public ExoAdapter(Context context, List<Exo> items, final RecyclerView recyclerView) {
        this.context = context;
        this.items = items;

        // If the layout manager is not a LinearLayoutManager, or is null, the exception is
        // swallowed here and the adapter simply has no paging.
        try {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so a listener added later is
                        // only called after a setLoaded.
                        loading = true;
                    }
                }
            });
        }catch (Exception e){}
    }

    /**
     * Refreshes every row before clearing loading, so the next scroll event compares against the
     * new item count.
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

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Exo item = items.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;

        // created_at is expected as "date time". For "2020-05-12 14:30:00", dates[0] is
        // "2020-05-12" for the date field, and getExoDate gives "14:30" for the time field.
        String[] dates = item.getCreated_at().split(" ");
        viewHolder.title.setText(item.getLevel() + " - " + item.getChapitre());
        viewHolder.date.setText(dates[0]);
        viewHolder.time.setText(Utils.getExoDate(item.getCreated_at()));

        viewHolder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ExoDetailActivity.class);
            // putExtra with an Exo only compiles if Exo is Serializable or Parcelable; the detail
            // screen reads it back under "exo".
            intent.putExtra("exo", item);
            context.startActivity(intent);
        });

        // Teachers cannot resend or delete a student's exercise.
        if(Utils.getConnectedUser().getIs_prof() == 1){
            // For a user with is_prof 1, the buttons are hidden and the method returns before any
            // click listener is attached to them.
            viewHolder.resendBtn.setVisibility(View.GONE);
            viewHolder.deleteBtn.setVisibility(View.GONE);
            return;
        }

        viewHolder.resendBtn.setOnClickListener(v -> {
            // The dialog cannot be cancelled, so the row cannot be tapped again until a callback
            // dismisses it.
            final ProgressDialog progressDialog = showProgress();
            ApiCall.resendExo(item.getId(), new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if(progressDialog != null) progressDialog.dismiss();
                    // A successful status with a null body still counts as an error.
                    if(response.isSuccessful() && response.body() != null){
                        Toast.makeText(context, context.getString(R.string.resend_success), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(context, context.getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if(progressDialog != null) progressDialog.dismiss();
                    // Retrofit calls onFailure when no usable response came back, such as on a
                    // network error, hence the connection message.
                    Toast.makeText(context, context.getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
                }
            });
        });

        viewHolder.deleteBtn.setOnClickListener(v -> {
            final ProgressDialog progressDialog = showProgress();
            ApiCall.deleteExo(item.getId(), new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if(progressDialog != null) progressDialog.dismiss();
                    if(response.isSuccessful() && response.body() != null){
                        Toast.makeText(context, context.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                        // Removes by the position captured at bind time. notifyDataSetChanged then
                        // rebinds every row, so the remaining rows capture their new positions.
                        items.remove(position);
                        notifyDataSetChanged();
                    }else{
                        Toast.makeText(context, context.getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if(progressDialog != null) progressDialog.dismiss();
                    Toast.makeText(context, context.getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Creates and shows the dialog and returns it; the caller owns it and dismisses it in every
     * callback branch.
     */
    private ProgressDialog showProgress() {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params without adding it to the parent.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.exo_item_layout, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever rows shift.
        return position;
    }

    /**
     * Implemented by the screen that fetches the next page, which is expected to call setLoaded
     * when the rows are added.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Looks up the row's views once per inflated row, so binding does no findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, date, time;
        LinearLayout deleteBtn, resendBtn;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.exo_title);
            date = v.findViewById(R.id.exo_date);
            time = v.findViewById(R.id.exo_time);
            deleteBtn = v.findViewById(R.id.delete_btn);
            resendBtn = v.findViewById(R.id.resend_btn);
        }
    }
}
