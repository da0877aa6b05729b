package com.gardelor.buysellxch.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Date dialog opened on today's date. The chosen date goes to the parent fragment, which must
 * implement DatePickerDialog.OnDateSetListener.
 */
public class DatePickerFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = Calendar.getInstance();
		return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getParentFragment(),
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
}
