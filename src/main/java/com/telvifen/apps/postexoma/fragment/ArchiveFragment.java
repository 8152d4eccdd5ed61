/*
 * Shows the archived exercises held in the local Cache for one subject level, passed in the
 * arguments under "class". They appear as a two-column grid on tablets and a vertical list
 * otherwise. The list is rebuilt from the cache when the view is created, on each
 * swipe-to-refresh, and whenever the fragment becomes visible after creation. No network call is
 * involved, so each load finishes within the same call.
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
import com.telvifen.apps.postexoma.adapter.ArchiveAdapter;
import com.telvifen.apps.postexoma.model.Exo;
import com.telvifen.apps.postexoma.model.Level;
import com.telvifen.apps.postexoma.util.Cache;
import com.telvifen.apps.postexoma.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ArchiveFragment extends Fragment {

    RecyclerView recyclerView;
    LinearLayout emptyLayout;
    ProgressBar progressBar;
    Level matiere;
    Context mContext;

    SwipeRefreshLayout refreshLayout;

    List<Exo> exos = new ArrayList<>();
    ArchiveAdapter adapter;

    /**
     * Set at the end of onCreateView. setUserVisibleHint can arrive before the views exist, and
     * reloading then would touch null views.
     */
    boolean isFragmentCreated;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class, container, false);

        recyclerView = view.findViewById(R.id.class_exo_recyclerview);
        emptyLayout = view.findViewById(R.id.empty_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        refreshLayout  = view.findViewById(R.id.refresh_layout);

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
            reload();
        }
    }

    public void reload() {
        // getExos only appends, so the list must be emptied first or each reload would duplicate
        // every match.
        exos.clear();
        getExos();
    }

    private void getExos() {
        // The cache read below is synchronous, so this bar is hidden again before getExos returns.
        progressBar.setVisibility(View.VISIBLE);

        List<Exo> allExos = new ArrayList<>(Cache.getArchivedExos().values());
        for (int i = 0; i < allExos.size(); i++) {
            // Matching ignores case: an exercise whose subject is "MATHS" is kept for a level
            // labelled "Maths".
            if (allExos.get(i).getMatiere().equalsIgnoreCase(matiere.getLabel())) {
                exos.add(allExos.get(i));
            }
        }

        setAdapter();
        progressBar.setVisibility(View.GONE);
        // Ends the swipe animation when the load came from pull-to-refresh; it has no visible
        // effect otherwise.
        refreshLayout.setRefreshing(false);

    }

    private void setAdapter() {
        // A new adapter is built on every non-empty load; with no matches the old adapter stays
        // attached to the now hidden list.
        if (exos.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            adapter = new ArchiveAdapter(mContext, exos);
            recyclerView.setAdapter(adapter);

        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

}
