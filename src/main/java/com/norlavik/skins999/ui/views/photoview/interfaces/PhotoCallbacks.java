package com.norlavik.skins999.ui.views.photoview.interfaces;

public interface PhotoCallbacks {
    /**
     * A tap on a picture that is not part of a double tap.
     */
    void onSingleTapConfirmed();
}
