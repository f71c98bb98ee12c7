/*
 * Holds the PhotoView that is the whole item view, so the adapter can load into it without a
 * lookup.
 */
package com.norlavik.skins999.ui.views.photoview.fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.skins999.ui.views.photoview.PhotoView;

public class PhotoViewHolder extends RecyclerView.ViewHolder {
    public PhotoView photo;

    public PhotoViewHolder(PhotoView itemView) {
        super(itemView);
        photo = itemView;
    }
}
