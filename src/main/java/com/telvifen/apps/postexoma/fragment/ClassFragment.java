/*
 * Pages through the server's exercises for one level and lists them, in two columns on tablets.
 * Unlike the archive screen, nothing is fetched in onCreateView: the first load comes from
 * onResume or from becoming visible, and reload restarts at page 1. Each reply appends to the
 * shared exos list. A page-1 reply first clears the list and builds a new ExoAdapter whose
 * load-more callback asks for the next page, while later pages only call setLoaded on the existing
 * adapter.
 */
package com.telvifen.apps.postexoma.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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
import com.telvifen.apps.postexoma.adapter.ExoAdapter;
import com.telvifen.apps.postexoma.model.Exo;
import com.telvifen.apps.postexoma.model.Level;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.util.Cache;
import com.telvifen.apps.postexoma.util.Utils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ClassFragment extends Fragment {

    RecyclerView recyclerView;
    LinearLayout emptyLayout;
    ProgressBar progressBar;
    TextView emptyTextView;
    Level matiere;
    Context mContext;

    SwipeRefreshLayout refreshLayout;

    List<Exo> exos = new ArrayList<>();
    ExoAdapter adapter;

    /**
     * The 1-based number of the last requested page. Load-more increments it, reload resets it,
     * and a failed later page steps it back.
     */
    int currentPage = 1;

    boolean isFragmentCreated;
    /**
     * Becomes true once any page-1 reply or failure arrives, after which onResume stops reloading;
     * until then every resume fires a new reload.
     */
    boolean isReloaded;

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

        Log.e("isTab ",Utils.isTablet(getActivity())+"");

        if (Utils.isTablet(getActivity())) {
            recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        recyclerView.setHasFixedSize(true);
        // getIs_prof() == 1 marks a teacher, who gets a different empty-list message; with no
        // connected user the default message is used.
        if (Utils.getConnectedUser() != null && Utils.getConnectedUser().getIs_prof() == 1) {
            emptyTextView.setText(mContext.getString(R.string.exos_prof_empty));
        } else {
            emptyTextView.setText(mContext.getString(R.string.exos_empty));
        }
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
            reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Together with setUserVisibleHint, the first display can send two page-1 requests; the
        // clear in onResponse keeps their items from being added twice.
        if (isFragmentCreated && !isReloaded) {
            reload();
        }
    }

    public void reload() {
        currentPage = 1;
        exos.clear();
        getExos();
    }

    private void getExos() {
        // Only a first page shows the full-screen progress bar; later pages load beneath the items
        // already listed.
        if (currentPage == 1) {
            progressBar.setVisibility(View.VISIBLE);
        }

        ApiCall.getExos(matiere.getId(), currentPage, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (ClassFragment.this.progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // currentPage is read when the reply arrives, not when the request was sent. A
                // page-1 reply clears whatever an earlier page-1 reply added, so overlapping
                // reloads leave one copy.
                if (currentPage == 1) {
                    isReloaded = true;
                    exos.clear();
                }

                if (response.isSuccessful() && response.body() != null) {
                    // Items are read from body.exos.data; a failed or empty-bodied response adds
                    // nothing but still updates the views below.
                    List<Exo> items = GsonHelper.getGson().fromJson(response.body().getAsJsonObject("exos").getAsJsonArray("data"),
                            new TypeToken<List<Exo>>() {
                            }.getType());

                    // Teachers don't see exercises they have already archived
                    if (Utils.getConnectedUser() != null && Utils.getConnectedUser().getIs_prof() == 1) {
                        for (int i = 0; i < items.size(); i++) {
                            // existsInArchive is given the id as a string, so an id of 42 is
                            // looked up as "42".
                            if (!Cache.existsInArchive("" + items.get(i).getId())) {
                                exos.add(items.get(i));
                            }
                        }
                    } else {
                        exos.addAll(items);
                    }
                }

                setAdapter();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failed first page still counts as loaded, so onResume will not keep retrying;
                // the list is emptied and the empty layout shown.
                if (currentPage == 1) {
                    isReloaded = true;
                    exos.clear();
                }
                if (ClassFragment.this.progressBar != null) {
                    ClassFragment.this.progressBar.setVisibility(View.GONE);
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

            // A new adapter is made only for page 1. Each later fetch is triggered from its
            // load-more callback, which increments currentPage before calling getExos.
            if (currentPage == 1) {
                adapter = new ExoAdapter(mContext, exos, recyclerView);
                recyclerView.setAdapter(adapter);

                adapter.setOnLoadMoreListener(() -> {
                    currentPage++;
                    getExos();
                });
            } else {
                // Later pages reuse the adapter created for page 1, which was given this same exos
                // list object.
                adapter.setLoaded();
            }

        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }
}
