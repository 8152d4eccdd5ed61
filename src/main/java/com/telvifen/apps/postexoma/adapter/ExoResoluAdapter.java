/*
 * Binds a list of Exo records into rows inflated from exo_r_item_layout. A scroll listener on the
 * host RecyclerView asks a registered OnLoadMoreListener for more rows as the end of the list
 * comes into view. Binding branches on the connected user's is_prof flag: when it is 1, the
 * delete, comment and share controls are hidden and a row tap opens ExoDetailActivity marked as a
 * prof resolution; otherwise comment opens CommentActivity and the date is split from its time.
 * Every row opens ChatActivity from its contact button, and delete calls ApiCall.deleteExo and
 * drops the row from the shared list on success. Paging depends on the loading flag, which a
 * trigger sets and only setLoaded clears.
 */
package com.telvifen.apps.postexoma.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.ChatActivity;
import com.telvifen.apps.postexoma.CommentActivity;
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
 * The list passed in is stored by reference, so rows removed in the delete callback disappear from
 * the caller's list as well, and pages the caller appends show up after a notify.
 */
public class ExoResoluAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * True from the moment a load-more is triggered until setLoaded is called; while it is true,
     * further scroll events do not trigger again.
     */
    private boolean loading;

    private int lastVisibleItem, totalItemCount;
    /**
     * How close to the end the last visible row must come to trigger a load: with 1 and a 20-item
     * list, position 19 triggers (20 <= 19 + 1) but position 18 does not (20 <= 19 is false).
     */
    private int visibleThreshold = 1;

    Context context;
    List<Exo> items;

    public ExoResoluAdapter(Context context, List<Exo> items, final RecyclerView recyclerView) {
        this.context = context;
        this.items = items;

        // If the layout manager is not a LinearLayoutManager, the cast throws and the catch leaves
        // the adapter with no scroll listener, so no load-more is ever requested.
        try {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Both counts are read again on every scroll event, so items appended since
                    // the last event are included without extra bookkeeping.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // loading is set even when no listener is registered, so a trigger that
                    // happens before setOnLoadMoreListener is used up and the next one waits for
                    // setLoaded.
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
     * Called by the owner after it appends a page: it redraws every row and then reopens paging.
     * Calling it without a prior trigger only refreshes the rows.
     */
    public void setLoaded() {
        notifyDataSetChanged();
        loading = false;
    }

    /**
     * Can be set after construction, because the scroll listener reads this field at each trigger.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Fills a recycled holder for the row at position. The click listeners capture item and
     * position as they are at bind time.
     */
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Exo item = items.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;

        // Utils.getConnectedUser() is queried on every bind; an is_prof value of 1 selects the
        // reduced row, and any other value selects the full row.
        if(Utils.getConnectedUser().getIs_prof() == 1){
            viewHolder.contactDivider.setVisibility(View.GONE);
            viewHolder.deleteDivider.setVisibility(View.GONE);
            viewHolder.deleteBtn.setVisibility(View.GONE);
            viewHolder.commentBtn.setVisibility(View.GONE);
            viewHolder.shareBtn.setVisibility(View.GONE);
            viewHolder.shareDivider.setVisibility(View.GONE);
            // Both branches pass the Exo under the key exo with resolved set to true; only this
            // branch also adds isProfResolution.
            viewHolder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, ExoDetailActivity.class);
                intent.putExtra("exo", item);
                intent.putExtra("isProfResolution", true);
                intent.putExtra("resolved", true);
                context.startActivity(intent);
            });
            viewHolder.date.setText(item.getCreated_at());
            // Shows the duration as formatted by Utils.secondsToFlash, then " / ", then the
            // amount.
            viewHolder.time.setText(Utils.secondsToFlash(item.getDuration()) + " / " + item.getMontant());
        }else{
            viewHolder.commentTextView.setVisibility(View.GONE);
            viewHolder.deleteTextView.setVisibility(View.GONE);

            viewHolder.commentBtn.setOnClickListener(v -> {
                Intent intent = new Intent(context, CommentActivity.class);
                intent.putExtra("exo", item);
                context.startActivity(intent);
            });

            viewHolder.itemView.setOnClickListener(v ->  {
                Intent intent = new Intent(context, ExoDetailActivity.class);
                intent.putExtra("exo", item);
                intent.putExtra("resolved", true);
                context.startActivity(intent);
            });
            viewHolder.arrow.setVisibility(View.VISIBLE);
            // Shows only the text before the first space of created_at; a value with no space is
            // shown whole, and an empty value gives an empty label.
            String[] dates = item.getCreated_at().split(" ");
            viewHolder.date.setText(dates[0]);
            viewHolder.time.setText(Utils.getExoDate(item.getCreated_at()));
        }

        viewHolder.contactBtn.setOnClickListener(v -> {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("exo", item);
            context.startActivity(intent);
        });

        viewHolder.userName.setText(item.getName());
        viewHolder.ratingBar.setRating((float) item.getRate());
        viewHolder.title.setText(item.getMatiere()+" - "+item.getChapitre());

        // The badge is shown only for a positive count and is hidden explicitly otherwise, because
        // a recycled holder may still show the previous row's count.
        if(item.getNb_messages() > 0){
            viewHolder.countMessages.setText(""+item.getNb_messages());
            viewHolder.countMessages.setVisibility(View.VISIBLE);
        }else{
            viewHolder.countMessages.setVisibility(View.GONE);
        }

        // A non-cancelable indeterminate dialog blocks the screen until the delete call answers,
        // on either the response path or the failure path.
        viewHolder.deleteBtn.setOnClickListener(v -> {

            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            ApiCall.deleteExo(item.getId(), new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if(progressDialog != null) progressDialog.dismiss();
                    // Success requires a 2xx status and a non-null body; any other response shows
                    // error_msg and leaves the list untouched.
                    if(response.isSuccessful() && response.body() != null){
                        Toast.makeText(context, context.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                        // Removes the entry at the position captured at bind time, then redraws
                        // the whole list.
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

        viewHolder.shareBtn.setOnClickListener(v -> {
            try {
                // The shared text is fixed copy with the item's matiere inserted; it is sent as
                // text/plain with app_name as the subject.
                String text = "Retrouver la résolution de l'exercice dans "+item.getMatiere()+" sur l'appli PostExo";
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                shareIntent.setType("text/plain");
                // The intent is wrapped in a system chooser; any exception while building or
                // starting it shows error_msg instead.
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)));
            } catch(Exception e) {
                Toast.makeText(context, context.getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
            }
        });

        // Assumes the rating bar's progress drawable is a LayerDrawable with at least three
        // layers; the layer at index 2 is tinted with the ARGB value 0xffffff00 on every bind.
        LayerDrawable stars = (LayerDrawable) viewHolder.ratingBar.getProgressDrawable();
        stars.getDrawable(2).setTint(0xffffff00);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v;

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.exo_r_item_layout, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Implemented by the host to fetch the next page; it is called on the main thread from
     * onScrolled.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Looks up each view once per inflated row, so binding does not repeat findViewById.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, userName, date, time, commentTextView, deleteTextView, countMessages;
        LinearLayout commentBtn, deleteBtn, shareBtn;
        ImageView arrow, commentIcon;
        AppCompatRatingBar ratingBar;
        View shareDivider, contactDivider, deleteDivider;
        RelativeLayout contactBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.exo_title);
            userName = itemView.findViewById(R.id.exo_user);
            date = itemView.findViewById(R.id.exo_date);
            time = itemView.findViewById(R.id.exo_time);
            deleteBtn = itemView.findViewById(R.id.delete_btn);
            deleteTextView = itemView.findViewById(R.id.delete_textview);
            commentBtn = itemView.findViewById(R.id.comment_btn);
            ratingBar = itemView.findViewById(R.id.exo_rating);
            commentTextView = itemView.findViewById(R.id.comment_text);
            arrow = itemView.findViewById(R.id.exo_arrow);
            commentIcon = itemView.findViewById(R.id.comment_icon);
            shareBtn = itemView.findViewById(R.id.share_btn);
            shareDivider = itemView.findViewById(R.id.share_divider);
            contactBtn = itemView.findViewById(R.id.contact_btn);
            contactDivider = itemView.findViewById(R.id.contact_divider);
            deleteDivider = itemView.findViewById(R.id.delete_divider);
            countMessages = itemView.findViewById(R.id.nb_messages);
        }
    }
}
