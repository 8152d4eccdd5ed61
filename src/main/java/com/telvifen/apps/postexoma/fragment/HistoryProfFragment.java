/*
 * Shows a paged list of Virement records from the server, with pull-to-refresh and loading of more
 * items on scroll. currentPage and the virements list are shared by all methods. getHistory
 * requests currentPage and appends the items it gets back. setAdapter builds a new HistoryAdapter
 * only when currentPage is 1, and otherwise tells the existing adapter that loading is done.
 * reload resets both fields before fetching page 1 again, and the adapter's load-more listener
 * raises currentPage and calls getHistory, which closes the loop.
 */
package com.telvifen.apps.postexoma.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvifen.apps.postexoma.R;
import com.telvifen.apps.postexoma.adapter.HistoryAdapter;
import com.telvifen.apps.postexoma.model.Virement;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.util.Utils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryProfFragment extends Fragment {

    RecyclerView recyclerView;
    LinearLayout emptyLayout;
    ProgressBar progressBar;
    SwipeRefreshLayout refreshLayout;

    int currentPage = 1;
    HistoryAdapter adapter;
    List<Virement> virements = new ArrayList<>();
    Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        
        recyclerView = view.findViewById(R.id.history_recyclerview);
        emptyLayout = view.findViewById(R.id.empty_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        refreshLayout = view.findViewById(R.id.refresh_layout);

        mContext = getActivity();

        // Tablets get a two-column grid; other devices get a single vertical list.
        if (Utils.isTablet(getActivity()))
            recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        else {
            LinearLayoutManager manager = new LinearLayoutManager(mContext);
            manager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(manager);
        }
        recyclerView.setHasFixedSize(true);

        // The first page is requested as soon as the view exists, and the progress bar shows only
        // for page 1.
        getHistory();

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        refreshLayout.setOnRefreshListener(() -> reload());

        return view;
    }

    private void reload() {
        // The page must be reset and the list cleared before fetching, so that setAdapter sees
        // page 1 and builds a fresh adapter instead of appending to old rows.
        currentPage = 1;
        virements.clear();
        getHistory();
    }

    private void getHistory() {
        if (currentPage == 1) progressBar.setVisibility(View.VISIBLE);
        ApiCall.getVirements(currentPage, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    // Items come from the "data" array inside the "virements" object, and a
                    // successful but empty page adds nothing.
                    List<Virement> virementList = GsonHelper.getGson().fromJson(response.body().getAsJsonObject("virements").getAsJsonArray("data"), new TypeToken<List<Virement>>() {
                    }.getType());
                    virements.addAll(virementList);
                }
                // setAdapter also runs after an unsuccessful reply, so an empty list still
                // switches to the empty layout.
                setAdapter();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                setAdapter();
                refreshLayout.setRefreshing(false);
                // The failed later page is asked for again on the next scroll.
                if (currentPage > 1) currentPage--;
            }
        });
    }

    private void setAdapter() {
        if (virements.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // For page 2 onward, the adapter already holds this same list object with the new
            // items appended, so it only needs to hear that loading has finished.
            if (currentPage == 1) {
                adapter = new HistoryAdapter(mContext, virements, recyclerView);
                recyclerView.setAdapter(adapter);
                adapter.setOnLoadMoreListener(() -> {
                    // Example: with page 1 shown, reaching the end sets currentPage to 2, and the
                    // reply to getHistory is appended to the list.
                    currentPage = currentPage + 1;
                    getHistory();
                });
            } else {
                adapter.setLoaded();
            }
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }
}
