/*
 * Shows a non-cancelable rate-us dialog whose rate action opens this app's store page through
 * ShowOnMarket and sets the "rate_us" preference. Each time the view is built, it randomly picks
 * which of the two text buttons rates and which dismisses. Two cat images count taps toward
 * opening the store page.
 */
package com.norlavik.skins999.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.fragment.app.DialogFragment;

import com.norlavik.skins999.MyApp;
import com.norlavik.skins999.R;
import com.norlavik.skins999.utils.ShowOnMarket;

import java.util.Random;

public class RateDialog extends AppCompatDialogFragment {

    private TextView mButtonRate, mButtonClose;
    private AppCompatRatingBar mRate;
    /**
     * Taps on either cat image share this counter; it resets after the store page opens.
     */
    private int countClick = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FloatingDialog);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.rate_us, container, false);
        mRate = root.findViewById(R.id.rate_rating_bar);
        // Returning true consumes every touch, so the rating bar can't be changed by dragging.
        mRate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateOptions();
            }
        });
        mButtonRate = root.findViewById(R.id.button_rate_ok);
        mButtonClose = root.findViewById(R.id.cancelText_rate);
        final Animation animationFalling = AnimationUtils.loadAnimation(getContext(), R.anim.incoming);
        root.findViewById(R.id.rate_us_cat_bad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animationFalling);
                countClickManipulate();
            }
        });
        root.findViewById(R.id.rate_us_cat_good).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animationFalling);
                countClickManipulate();
            }
        });
        // Half the time the rate button rates and is bold. Otherwise its text becomes cancel and
        // it dismisses, while the close text becomes yes, is bold, and rates.
        if (new Random().nextBoolean()) {
            mButtonRate.setTypeface(mButtonRate.getTypeface(), Typeface.BOLD);
            mButtonRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rateOptions();
                }
            });
            mButtonClose.setOnClickListener(v -> dismissAllowingStateLoss());
        } else {
            mButtonRate.setText(getString(R.string.edit_cancel));
            mButtonRate.setOnClickListener(v -> dismissAllowingStateLoss());
            mButtonClose.setTypeface(mButtonClose.getTypeface(), Typeface.BOLD);
            mButtonClose.setText(getString(R.string.edit_yes));
            mButtonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rateOptions();
                }
            });
        }
        return root;
    }

    /**
     * Opens the store listing for the running app's own package and stores "rate_us" as true;
     * apply writes it asynchronously.
     */
    private void rateOptions() {
        ShowOnMarket.show(getContext(), getActivity().getPackageName());
        MyApp.getSharedPreferences().edit().putBoolean("rate_us", true).apply();
    }

    /**
     * The store page opens on the eleventh tap, since the check is greater than 10, and counting
     * then restarts from zero.
     */
    private void countClickManipulate() {
        countClick++;
        if (countClick > 10) {
            ShowOnMarket.show(getContext(), getActivity().getPackageName());
            countClick = 0;
        }
    }
}
