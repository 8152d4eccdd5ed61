/*
 * Shows the chat thread for one exercise and lets the user post to it. onCreate attaches an
 * adapter over an empty list, then getChat fetches the thread behind a blocking loading dialog;
 * its callbacks replace the chats list and call setChatAdapter, which rebuilds the adapter and
 * scrolls to the newest message. sendMessage posts the input text and on success calls getChat
 * again, so the list on screen comes only from the server.
 */
package com.telvifen.apps.postexoma;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.adapter.ChatAdapter;
import com.telvifen.apps.postexoma.model.Chat;
import com.telvifen.apps.postexoma.model.Exo;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatActivity extends AppCompatActivity {

    AppCompatEditText editText;
    RecyclerView recyclerView;
    /**
     * Holds the messages shown; getChat swaps in a new list object rather than filling this one,
     * which is why setChatAdapter builds a new adapter.
     */
    ArrayList<Chat> chats = new ArrayList<>();
    ChatAdapter chatAdapter;
    Exo exo;
    private ProgressDialog progressDialog;
    int currentPage = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        editText = findViewById(R.id.chat_edit);
        recyclerView = findViewById(R.id.chat_recyclerview);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The caller must pass a serializable Exo under this key; without it exo is null and
        // getChat throws on exo.getId().
        exo = (Exo)getIntent().getSerializableExtra("exo");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user can't dismiss it while a request is in flight; only the
        // callbacks close it.
        progressDialog.setCancelable(false);

        // Attached at once over the still-empty list so the RecyclerView has an adapter before the
        // first reply arrives.
        chatAdapter = new ChatAdapter(this, chats, recyclerView);
        recyclerView.setAdapter(chatAdapter);

        getChat();

    }

    @Override
    protected void onDestroy() {
        // The loading dialog goes with the screen, so a reply that lands later has none to close.
        progressDialog.dismiss();
        super.onDestroy();
    }

    public void getChat() {

        progressDialog.show();

        ApiCall.getChat(exo.getId(), new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (progressDialog != null) {

                    progressDialog.dismiss();
                }

                if (response.isSuccessful() && response.body() != null) {

                    // The messages are read from the nested data.data array and parsed into a new
                    // list that replaces chats.
                    JsonArray jsonArray = response.body().getAsJsonObject("data").getAsJsonArray("data");

                    chats = GsonHelper.getGson().fromJson(jsonArray, new TypeToken<List<Chat>>() {}.getType());
                    Log.e("ChatActivity", "get chat response: " + response.body());

                } else {

                    Toast.makeText(ChatActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                }

                // Called on both branches; after an error chats still holds the previous list, so
                // the screen keeps what it showed.
                setChatAdapter();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                if (progressDialog != null) {

                    progressDialog.dismiss();
                }

                Toast.makeText(ChatActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();

                setChatAdapter();
            }
        });
    }

    /**
     * Acts only on a non-empty list, so an empty thread leaves the adapter and the input text as
     * they were. On page 1 it builds a new adapter over the current chats object, scrolls to the
     * last position (five messages give position 4) and clears the input, which is how the text
     * box empties after a send; on other pages it only calls setLoaded on the existing adapter.
     */
    public void setChatAdapter() {

        if (chats.size() > 0) {

            if (currentPage == 1) {

                chatAdapter = new ChatAdapter(this, chats, recyclerView);
                recyclerView.setAdapter(chatAdapter);
                recyclerView.scrollToPosition(chats.size() - 1);

                editText.setText("");
            } else {

                chatAdapter.setLoaded();
            }
        }
    }

    public void sendMessage() {

        // The text is sent as typed, with no trimming or empty check, and the box is cleared only
        // later by setChatAdapter once the refetched thread is shown.
        String message = editText.getText().toString();
        ApiCall.postMessage(exo.getId(), message, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful() && response.body() != null) {

                    Log.e("ChatActivity", "post message response: " + response.body());
                    // After a successful post the whole chat is fetched again, unless the screen is
                    // already closed. Nothing is inserted locally.
                    if (!isDestroyed()) getChat();
                } else {

                    Toast.makeText(ChatActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                Toast.makeText(ChatActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.back_btn:

                finish();
                break;

            case R.id.send_btn:

                sendMessage();
                break;
        }
    }
}
