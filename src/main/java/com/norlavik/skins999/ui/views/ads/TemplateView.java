/*
 * Lays out a native ad's headline, body and call-to-action as three stacked TextViews built in
 * code, with no layout file. setNativeAd() fills them from the ad, and subclasses may hide any of
 * the views.
 */
package com.norlavik.skins999.ui.views.ads;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Shows a native ad (the preview's): its headline, text and call to action, in views built here.
 */
public class TemplateView extends FrameLayout {

    /**
     * Protected so that subclasses such as NativeInstall can hide or restyle single views after
     * the constructor.
     */
    protected final TextView mHeadline;
    protected final TextView mBody;
    protected final TextView mCallToAction;

    public TemplateView(Context context) {
        this(context, null);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The vertical column puts the headline on top, the body in the middle and the call to
        // action at the bottom.
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        mHeadline = new TextView(context);
        mHeadline.setTypeface(Typeface.DEFAULT_BOLD);
        mBody = new TextView(context);
        mCallToAction = new TextView(context);
        mCallToAction.setTypeface(Typeface.DEFAULT_BOLD);
        column.addView(mHeadline);
        column.addView(mBody);
        column.addView(mCallToAction);
        addView(column);
    }

    /**
     * Each call replaces all three texts, and a null nativeAd throws a NullPointerException.
     */
    public void setNativeAd(NativeAd nativeAd) {
        mHeadline.setText(nativeAd.getHeadline());
        mBody.setText(nativeAd.getBody());
        mCallToAction.setText(nativeAd.getCallToAction());
    }
}
