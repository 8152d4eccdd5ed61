/*
 * Pages through a level's resolved exercises fetched with ApiCall.getResolvedExos and lists them,
 * in two columns on tablets. Each request records the reload count when sent, and both callbacks
 * drop the reply if reload has run since. A stale page therefore cannot land in a freshly cleared
 * list or hide the bar of the newer load. Page 1 builds a new ExoResoluAdapter whose load-more
 * callback fetches the next page, and later pages reuse it.
 */
package com.telvifen.apps.postexoma.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvifen.apps.postexoma.R;
import com.telvifen.apps.postexoma.adapter.ExoResoluAdapter;
import com.telvifen.apps.postexoma.model.Exo;
import com.telvifen.apps.postexoma.model.Level;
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

/**
 * Paged list of a level's resolved exercises. Unlike ClassFragment, it loads in onCreateView and
 * clears the list only in reload, so every response to a request sent since then appends.
 */
public class ClassResoluFragment extends Fragment {

    RecyclerView recyclerView;
    LinearLayout emptyLayout;
    ProgressBar progressBar;
    Level matiere;
    Context mContext;
    TextView emptyTextView;

    SwipeRefreshLayout refreshLayout;

    List<Exo> exos = new ArrayList<>();
    ExoResoluAdapter adapter;

    /**
     * The 1-based number of the page last requested. Load-more increments it, reload resets it to
     * 1, and a failed later page steps it back.
     */
    int currentPage = 1;
    /** Bumped by reload, so replies to requests sent before the latest reload are ignored. */
    int reloads;

    boolean isFragmentCreated;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class, container, false);

        recyclerView = view.findViewById(R.id.class_exo_recyclerview);
        emptyLayout = view.findViewById(R.id.empty_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        refreshLayout  = view.findViewById(R.id.refresh_layout);
        emptyTextView  = view.findViewById(R.id.empty_textview);

        mContext = getActivity();

        matiere = (Level) getArguments().getSerializable("class");

        if (Utils.isTablet(getActivity())) {
            recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        recyclerView.setHasFixedSize(true);

        if (Utils.getConnectedUser() != null && Utils.getConnectedUser().getIs_prof() == 1) {
            emptyTextView.setText(mContext.getString(R.string.exos_prof_empty));
        } else {
            emptyTextView.setText(mContext.getString(R.string.exos_empty));
        }

        // This first request is sent with reloads at its starting value; if setUserVisibleHint
        // reloads right after, its reply is discarded.
        getExos();

        isFragmentCreated = true;

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        refreshLayout.setOnRefreshListener(() -> {
            reload();
        });

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isFragmentCreated) {
            // isFragmentCreated keeps this from running before onCreateView has found the views.
            reload();
        }
    }

    public void reload() {
        // The counter is bumped before getExos captures it, so only the request sent here counts
        // as current.
        currentPage = 1;
        reloads++;
        exos.clear();
        getExos();
    }

    private void getExos() {
        if (currentPage == 1) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Example: a page-2 request leaves with sentAfter 0, then a pull-to-refresh raises reloads
        // to 1. That reply returns at once and never appends to the list the refresh cleared.
        final int sentAfter = reloads;
        ApiCall.getResolvedExos(matiere.getId(), currentPage, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (sentAfter != reloads) return;
                if (ClassResoluFragment.this.progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // Items come from body.exos.data and are appended as they are; unlike
                // ClassFragment there is no archive filter for teachers.
                if (response.isSuccessful() && response.body() != null) {
                    List<Exo> items = GsonHelper.getGson().fromJson(response.body().getAsJsonObject("exos").getAsJsonArray("data"),
                            new TypeToken<List<Exo>>() {
                            }.getType());
                    exos.addAll(items);
                }

                setAdapter();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A stale failure is dropped too, so it cannot step back currentPage for the newer
                // load.
                if (sentAfter != reloads) return;
                if (ClassResoluFragment.this.progressBar != null) {
                    ClassResoluFragment.this.progressBar.setVisibility(View.GONE);
                }

                setAdapter();
                refreshLayout.setRefreshing(false);
                // The failed later page is asked for again on the next scroll.
                if (currentPage > 1) currentPage--;
            }
        });
    }

    private void setAdapter() {
        if (exos.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // currentPage is read when setAdapter runs after the reply; page 1 gets a fresh
            // adapter on the same exos list.
            if (currentPage == 1) {
                adapter = new ExoResoluAdapter(mContext, exos, recyclerView);
                recyclerView.setAdapter(adapter);

                adapter.setOnLoadMoreListener(new ExoResoluAdapter.OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        // The page is advanced before fetching, so getExos requests it and a
                        // failure can step it back.
                        currentPage++;
                        getExos();
                    }
                });
            } else {
                adapter.setLoaded();
            }

        } else {
            // An empty first page hides the list; the previous adapter, if any, stays attached.
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }
}
