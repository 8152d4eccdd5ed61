/*
 * Pager adapter that creates a zoomable PhotoView for each URL on demand, fills the page with it,
 * and removes it when the pager drops the page. instantiateItem returns the view itself as the
 * page key, which is why isViewFromObject compares by identity.
 */
package com.telvifen.apps.postexoma.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;

/**
 * One zoomable page per image URL, loaded with Glide.
 */
public class ExoImageAdapter extends PagerAdapter {

    Context context;
    ArrayList<String> imageUrls;

    public ExoImageAdapter(Context context, ArrayList<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PhotoView imageView = new PhotoView(context);
        Glide.with(context).load(imageUrls.get(position)).into(imageView);
        // Adding the view with match-parent width and height makes each page fill the pager.
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
