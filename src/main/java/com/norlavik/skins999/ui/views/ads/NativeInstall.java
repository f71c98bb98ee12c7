package com.norlavik.skins999.ui.views.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The install dialog's native ad: like TemplateView without the ad's text, for the small card.
 */
public class NativeInstall extends TemplateView {

    public NativeInstall(Context context) {
        this(context, null);
    }

    public NativeInstall(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBody.setVisibility(View.GONE);
    }
}
