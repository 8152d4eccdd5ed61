package com.telvifen.apps.postexoma.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.telvifen.apps.postexoma.fragment.ArchiveFragment;
import com.telvifen.apps.postexoma.fragment.ClassFragment;
import com.telvifen.apps.postexoma.fragment.ClassResoluFragment;
import com.telvifen.apps.postexoma.model.Level;

import java.util.List;

/**
 * One page per Level, titled by its label. The page is an ArchiveFragment in archive mode, a
 * ClassResoluFragment in resolved mode, and a ClassFragment otherwise; each gets its Level under
 * the "class" argument. The legacy behaviour keeps setUserVisibleHint calls, which the pages use
 * to reload when their tab is shown.
 */
public class ExoPagerAdapter extends FragmentPagerAdapter {

    List<Level> classes;
    boolean isResolu, isArchive;

    public ExoPagerAdapter(List<Level> classes, FragmentManager fm, boolean isResolu, boolean isArchive) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.classes = classes;
        this.isResolu = isResolu;
        this.isArchive = isArchive;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        if (isArchive) fragment = new ArchiveFragment();
        else if (isResolu) fragment = new ClassResoluFragment();
        else fragment = new ClassFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("class", classes.get(position));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return classes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return classes.get(position).getLabel();
    }
}
