/*
 * A dialog that shows the current filter settings, read from shared preferences, and reports the
 * user's choice to a listener. On OK the listener gets the radio index and both checkbox states;
 * on Reset it gets a reset call. Both buttons then close the dialog.
 */
package com.gardelor.buysellxch.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardelor.buysellxch.R;

/**
 * Allows user to select and display desired filters.
 * */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FilterFragment extends DialogFragment {

    /**
     * Receives the choices. It is set by the constructor or, after recreation, taken from the
     * target fragment in onCreate.
     */
    private IFilterActions listener;
    private RadioGroup radioGroup;
    private CheckBox chkPhoto, chkPrice;

    /**
     * @param listener
     *            allows dialog to pass filter choices back to calling
     *            fragment.
     */
    public static FilterFragment newInstance(IFilterActions listener) {
        // The listener is held in a field set by the constructor and is not placed in the fragment
        // arguments. A listener fragment is also the target, which a recreated dialog reads back.
        FilterFragment f = new FilterFragment(listener);
        if (listener instanceof Fragment) f.setTargetFragment((Fragment) listener, 0);

        return f;
    }

    /**
     * Used by the system when it recreates the dialog, in which case the listener starts out null.
     */
    public FilterFragment() {}

    public FilterFragment(IFilterActions listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null target fragment must implement IFilterActions, or this cast throws
        // ClassCastException.
        if (listener == null) listener = (IFilterActions) getTargetFragment();
        int style = STYLE_NORMAL, theme = 0;
        // Theme 0 lets DialogFragment pick the default theme for STYLE_NORMAL.
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.adlist_filter, container, false);
        getDialog().setTitle("Filter");
        chkPhoto = (CheckBox)v.findViewById(R.id.chkPhoto);
        chkPrice = (CheckBox)v.findViewById(R.id.chkPrice);
        radioGroup = (RadioGroup) v.findViewById(R.id.radioFilterChoice);
        // Reads the stored settings from "APP_GLOBAL"; this dialog only reads them and hands new
        // values to the listener. FILTERINDEX defaults to 0, the first radio button, and must be
        // below the group's child count.
        SharedPreferences prefs = getActivity().getSharedPreferences("APP_GLOBAL", Context.MODE_PRIVATE);
        int index = prefs.getInt("FILTERINDEX", 0);
        boolean photoOnly = prefs.getBoolean("PHOTOONLY", false);
        boolean priceOnly = prefs.getBoolean("PRICEONLY", false);
        ((RadioButton)radioGroup.getChildAt(index)).setChecked(true);
        chkPhoto.setChecked(photoOnly);
        chkPrice.setChecked(priceOnly);

        Button btnOK = (Button) v.findViewById(R.id.btnFilterConfirm);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int radioButtonID = radioGroup.getCheckedRadioButtonId();
                View radioButton = radioGroup.findViewById(radioButtonID);
                // Position of the checked button among the group's children, so the layout order
                // defines each value; e.g. the third button gives 2.
                int idx = radioGroup.indexOfChild(radioButton);
                listener.onDialogOkClicked(idx, chkPhoto.isChecked(), chkPrice.isChecked());
                dismiss();
            }
        });
        Button btnReset = (Button) v.findViewById(R.id.btnFilterReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDialogResetClicked();
                dismiss();
            }
        });


        return v;
    }

    public interface IFilterActions {
        /**
         * filtersGroup is the radio button index counted from 0, and the two booleans are the
         * photo and price checkbox states.
         */
        void onDialogOkClicked(int filtersGroup, boolean photoChecked, boolean priceChecked);
        void onDialogResetClicked();
    }

}
