package com.norlavik.skins999.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.norlavik.skins999.MyApp;
import com.norlavik.skins999.R;
import com.norlavik.skins999.ui.activities.MainActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Asks the user's age, which sets the ad and analytics settings (MainActivity.acceptedAge). It
 * can't be dismissed without an age; an empty or non-numeric entry is refused and the dialog stays.
 */
public class SetAgeDialog extends AppCompatDialogFragment {

    private EditText mAgeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAgeText = new EditText(requireContext());
        mAgeText.setSingleLine(true);
        mAgeText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mAgeText.setHint(R.string.age_hint);
        return new MaterialAlertDialogBuilder(requireContext(), R.style.MyDialogTheme)
                .setTitle(R.string.age_title)
                .setView(mAgeText)
                .setPositiveButton(R.string.alert_ok, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here rather than through the builder, so that a refused age leaves the dialog open.
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> acceptAge());
    }

    private void acceptAge() {
        int age;
        try {
            age = Integer.parseInt(mAgeText.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), R.string.age_error, Toast.LENGTH_SHORT).show();
            return;
        }
        MyApp.getSharedPreferences().edit()
                .putBoolean("age_dialog", false)
                .putInt("current_age", age)
                .apply();
        ((MainActivity) requireActivity()).acceptedAge(age);
        dismissAllowingStateLoss();
    }
}
