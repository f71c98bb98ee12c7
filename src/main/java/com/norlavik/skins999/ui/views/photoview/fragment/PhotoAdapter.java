/*
 * Shows a list of picture urls as full-screen pages in a RecyclerView. Each holder wraps one
 * PhotoView, Picasso fills it on bind, and a single tap on any page is passed to the
 * PhotoCallbacks given at construction. The list is kept by reference, so its size at each query
 * is the item count.
 */
package com.norlavik.skins999.ui.views.photoview.fragment;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.skins999.ui.views.photoview.PhotoView;
import com.norlavik.skins999.ui.views.photoview.interfaces.PhotoCallbacks;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One full-size page per url. The PhotoView only reacts to taps once its picture has loaded.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {
    private ArrayList<String> mUrls;
    private PhotoCallbacks mCallbacks;

    /**
     * callbacks must not be null, because the tap listener calls it without a check.
     */
    public PhotoAdapter(ArrayList<String> urls, PhotoCallbacks callbacks) {
        mUrls = urls;
        mCallbacks = callbacks;
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        PhotoView photo = new PhotoView(parent.getContext());
        // MATCH_PARENT on both axes makes each page fill the list, one picture per screen.
        photo.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        photo.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                mCallbacks.onSingleTapConfirmed();
            }
        });
        return new PhotoViewHolder(photo);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
        // A recycled holder is loaded with the url of its new position, and Picasso replaces any
        // earlier request for the same view.
        Picasso.get().load(mUrls.get(position)).into(holder.photo);
    }

    @Override
    public int getItemCount() {
        return mUrls.size();
    }
}
