/*
 * Renders a chat thread with three kinds of row: messages from the connected user, messages whose
 * user id is 0, and messages from anyone else. getItemViewType picks the kind, onCreateViewHolder
 * inflates the matching layout and onBindViewHolder fills it, so all three must agree on the type
 * codes. The constructor also attaches a scroll listener that calls OnLoadMoreListener once the
 * last visible row reaches the end of the list. The loading flag then blocks further calls until
 * the owner adds items and calls setLoaded.
 */
package com.telvifen.apps.postexoma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.R;
import com.telvifen.apps.postexoma.model.Chat;
import com.telvifen.apps.postexoma.util.Utils;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These type codes are returned by getItemViewType and matched in onCreateViewHolder; any code
     * other than sender or admin falls through to the receiver layout.
     */
    private static int TYPE_SENDER = 1;
    private static int TYPE_RECEIVER = 2;
    private static int TYPE_ADMIN = 3;
    ArrayList<Chat> items;
    Context context;
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    private int lastVisibleItem, totalItemCount;
    /**
     * This sets how close to the end counts as reaching it. With 20 items, a last visible position
     * of 19 gives 20 <= 20 and triggers loading, while 18 gives 20 <= 19 and does not, so loading
     * starts only once the final row is visible.
     */
    private int visibleThreshold = 1;

    public ChatAdapter(Context context, ArrayList<Chat> items,  final RecyclerView recyclerView) {
        // The recyclerView must use a LinearLayoutManager. If the cast or any other step throws,
        // the exception is caught and no scroll listener is attached, so load-more never fires.
        try {
            this.context = context;
            this.items = items;

            //Setup the scroll listener
            final LinearLayoutManager linearLayoutManager =
                    (LinearLayoutManager) recyclerView
                            .getLayoutManager();

            recyclerView
                    .setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();
                            if ( !loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                // End has been reached
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                // The flag is set even when no listener is registered, so no later
                                // scroll triggers another request until setLoaded clears it.
                                loading = true;
                            }
                        }
                    });
        }
        catch (Exception e)
        {

        }


    }

    /**
     * Call this after new items are appended: it redraws every row and clears the flag so the next
     * scroll to the end can request more.
     */
    public void setLoaded() {
        notifyDataSetChanged();
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Chat chat = items.get(position);
        String postedAt = Utils.formatDate(chat.getCreated_at());

        if(holder instanceof SenderHolder) {
            final SenderHolder senderHolder = (SenderHolder) holder;
            senderHolder.date.setText(postedAt);
            senderHolder.msg.setText(chat.getContent());
        }
        else if(holder instanceof AdminHolder){
            final AdminHolder adminHolder = (AdminHolder) holder;
            adminHolder.msg.setText(chat.getContent());
        }
        else{
            final ReceiverHolder receiverHolder = (ReceiverHolder) holder;
            receiverHolder.date.setText(postedAt);
            receiverHolder.msg.setText(chat.getContent());

            // The first row always shows the avatar. A later row hides it (INVISIBLE keeps its
            // space) when the previous message's user id differs from the connected user's id. So
            // in two consecutive incoming messages, only the first shows the picture.
            if(position > 0 && items.get(position - 1).getUser_id() != Utils.getConnectedUser().getUserId())
                receiverHolder.imageView.setVisibility(View.INVISIBLE);
            else {
                receiverHolder.imageView.setVisibility(View.VISIBLE);
                // The picture is the opposite role to the connected user: the prof image when
                // is_prof is anything but 1, and the student image when it is 1.
                if(Utils.getConnectedUser().getIs_prof() != 1) {
                    receiverHolder.imageView.setImageResource(R.drawable.prof);
                }
                else {
                    receiverHolder.imageView.setImageResource(R.drawable.student);
                }
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == TYPE_SENDER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sender_item_layout, parent, false);
            return new SenderHolder(view);
        }
        else if(viewType == TYPE_ADMIN) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.admin_item_layout, parent, false);
            return new AdminHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.receiver_item_layout, parent, false);
            return new ReceiverHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The connected user's id is checked first, so if that id were 0, those messages would
        // become sender rows rather than admin rows.
        if(items.get(position).getUser_id() == Utils.getConnectedUser().getUserId())
            return TYPE_SENDER;
        else if(items.get(position).getUser_id() == 0)
            return TYPE_ADMIN;
        else
            return TYPE_RECEIVER;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class SenderHolder extends  RecyclerView.ViewHolder{
        TextView msg, date;
        public SenderHolder(View v) {
            super(v);
            this.msg = v.findViewById(R.id.sender_msg);
            this.date = v.findViewById(R.id.sender_date);
        }
    }

    class AdminHolder extends  RecyclerView.ViewHolder{
        TextView msg;
        public AdminHolder(View v) {
            super(v);
            // The admin row reads R.id.sender_msg, so admin_item_layout has to define a view with
            // that id.
            this.msg = v.findViewById(R.id.sender_msg);
        }
    }

    class ReceiverHolder extends  RecyclerView.ViewHolder{
        TextView msg, date;
        ImageView imageView;
        public ReceiverHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.receiver_image);
            this.msg = v.findViewById(R.id.receiver_msg);
            this.date = v.findViewById(R.id.receiver_date);
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
