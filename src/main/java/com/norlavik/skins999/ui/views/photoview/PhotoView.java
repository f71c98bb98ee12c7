package com.norlavik.skins999.ui.views.photoview;

import android.content.Context;

/**
 * The zoomable picture of one instruction page: pinch and double-tap zoom come from the
 * PhotoView library.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }
}
