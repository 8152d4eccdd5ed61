/*
 * Shows a tabbed pager of exercises with one tab per level fetched from the server, and lets users
 * whose is_prof is 0 open an add-exercise screen. onViewCreated binds the views and reads the
 * isResolu and isArchive flags from the arguments, and onActivityCreated then starts the fetch and
 * sets up the capture button. getClasses fills the classes list from the server reply and saves
 * its raw JSON to the permanent cache. If the reply is unsuccessful or the call fails, it rebuilds
 * the list from that cache instead, and every branch ends in setViewPagerAdapter. When the add
 * screen returns RESULT_OK, the visible tab's fragment is reloaded if it is a ClassFragment.
 */
package com.telvifen.apps.postexoma.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.telvifen.apps.postexoma.AddExoActivity;
import com.telvifen.apps.postexoma.R;
import com.telvifen.apps.postexoma.adapter.ExoPagerAdapter;
import com.telvifen.apps.postexoma.model.Level;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.util.Cache;
import com.telvifen.apps.postexoma.util.Utils;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExoFragment extends Fragment {

    TabLayout tabLayout;
    ViewPager viewPager;
    ImageView captureBtn;

    List<Level> classes = new ArrayList<>();
    Context mContext;
    boolean isResolu, isArchive;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the classes list and flags across activity re-creation such
        // as a rotation.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabLayout = view.findViewById(R.id.exos_tablayout);
        viewPager = view.findViewById(R.id.exos_viewpager);
        captureBtn = view.findViewById(R.id.exos_capture_btn);
        mContext = getActivity();
        // getArguments must not be null here, so the fragment has to be created with a Bundle; a
        // missing key reads as false.
        isResolu = getArguments().getBoolean("isResolu");
        isArchive = getArguments().getBoolean("isArchive");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fetch is asynchronous, so the capture button below is set up before any tab exists.
        getClasses();
        if (Utils.getConnectedUser().getIs_prof() == 0) {
            // Request code 1 is what onActivityResult checks to recognise the add-exercise result.
            captureBtn.setOnClickListener(view -> startActivityForResult(new Intent(mContext, AddExoActivity.class), 1));
            captureBtn.setVisibility(View.VISIBLE);
        }
        else captureBtn.setVisibility(View.GONE);
    }

    private void getClasses() {
        ApiCall.getClasses(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String json = response.body().getAsJsonArray("matieres").toString();
                    classes = GsonHelper.getGson().fromJson(json, new TypeToken<List<Level>>() {}.getType());
                    // The raw array JSON is cached under "classes" so that both fallback branches
                    // can rebuild the same list without the network.
                    Cache.putPermanentObject(json, "classes");
                } else {
                    String json = (String) Cache.getPermanentObject("classes");
                    // When nothing is cached, parsing "[]" gives an empty list rather than null,
                    // so classes.size() in setViewPagerAdapter still works.
                    classes = GsonHelper.getGson().fromJson(json != null ? json : "[]", new TypeToken<List<Level>>() {}.getType());
                }
                setViewPagerAdapter();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                String json = (String) Cache.getPermanentObject("classes");
                classes = GsonHelper.getGson().fromJson(json != null ? json : "[]", new TypeToken<List<Level>>() {}.getType());
                setViewPagerAdapter();
            }
        });
    }

    private void setViewPagerAdapter() {
        // The offscreen limit equals the number of levels, so with 4 levels every tab fragment
        // stays alive while swiping.
        viewPager.setOffscreenPageLimit(classes.size());
        // The callback can arrive after the fragment has left its activity, and this guard then
        // skips the adapter and tab setup.
        if (getActivity() != null && isAdded()) {
            FragmentManager fragmentManager = getChildFragmentManager();
            ExoPagerAdapter adapter = new ExoPagerAdapter(classes, fragmentManager, isResolu, isArchive);
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
            // Add spacing between the tabs
            int offset = Utils.dpToPx(mContext.getResources(), 10);
            // The tab layout's first child is the strip holding one view per tab. The loop stops
            // before the last tab: with 3 tabs, i takes the values 0 and 1, so tab 0 gets 10dp on
            // its left and right, tab 1 gets 10dp on its right, and the last tab gets none.
            ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
            for (int i = 0; i < tabStrip.getChildCount() - 1; i++) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tabStrip.getChildAt(i).getLayoutParams();
                if (i == 0)
                    layoutParams.leftMargin = offset;
                layoutParams.rightMargin = offset;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Fetches the fragment of the visible tab. Only a ClassFragment (pending exercises)
            // lists the new exercise, so only it reloads.
            Object fragment = viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
            if (fragment instanceof ClassFragment) ((ClassFragment) fragment).reload();
        }
    }
}
