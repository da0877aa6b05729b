/*
 * Edits an advert's title, description, price and contact details, all kept in an AdItem owned by
 * a parent fragment that implements IPostAdvertListener. The fields are filled from that AdItem
 * when the AsyncUITask's preconfigure step calls restoreState. saveState writes them back on every
 * onPause, so the typed text lives in the shared AdItem rather than in this fragment. The Next
 * button only asks the parent to change to tab 1.
 */
package com.gardelor.buysellxch.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.interfaces.IPostAdvertListener;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.ContactInfo;
import com.gardelor.buysellxch.threads.AsyncUITask;

public class TabBasicInfoFragment extends Fragment implements AsyncUITask.IUIExpensiveTask, PostAdvertFragment.IPostCallbacks {

	/**
	 * Callback id for AsyncUITask; only preconfigure acts on it, by restoring the form.
	 */
	public static final int CALLBACK_LOADAD = 0;
	private IPostAdvertListener listener;
	private ActionBar actionBar;
	private Button btnNext;
	private AdItem adItem;

	private EditText txtTitle;
	private EditText txtDescription;
	private EditText txtPhone;
	private EditText txtMobile;
	private EditText txtSkype;
	private EditText txtEmail;
	private EditText txtPrice;
	private EditText txtSMS;

	public static TabBasicInfoFragment newInstance() {
		TabBasicInfoFragment fragment = new TabBasicInfoFragment();
		return fragment;
	}

	public TabBasicInfoFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("VIK", "TabBasicInfoFragment fragment attach");
		try {
			// The parent fragment, not the activity, must implement IPostAdvertListener; any other
			// parent type is rethrown as a ClassCastException with an explanatory message.
			listener = (IPostAdvertListener) getParentFragment();
			// Kept here, but saveState and restoreState fetch it again from the listener, so both
			// always work on the parent's current AdItem.
			adItem = listener.getAdItem();

		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Parent Fragment must implement IPostAdvertListener.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_post_step_1, container, false);
		actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		txtTitle = (EditText) v.findViewById(R.id.edTitle);
		txtDescription = (EditText) v.findViewById(R.id.edDescription);
		txtPrice = (EditText) v.findViewById(R.id.edPrice);
		txtPhone = (EditText) v.findViewById(R.id.edPhone);
		txtSMS = (EditText) v.findViewById(R.id.edSMS);
		txtMobile = (EditText) v.findViewById(R.id.edMobile);
		txtSkype = (EditText) v.findViewById(R.id.edSkype);
		txtEmail = (EditText) v.findViewById(R.id.edEmail);

		btnNext = (Button) v.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the tab index is handed over; the parent decides how tab 1 is shown.
				listener.changeTab(1);
				
			}
		});
		
		
		setHasOptionsMenu(true);
		// Runs restoreState through preconfigure once the views exist; loadInBackground and
		// updateUI do nothing.
		new AsyncUITask(this, CALLBACK_LOADAD).execute();
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saving before super.onPause copies the edited text into the shared AdItem each time this
		// fragment pauses.
		saveState();
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void preconfigure(int callbackid) {
		if (callbackid == CALLBACK_LOADAD) {
			restoreState();
		}
	}

	@Override
	public void loadInBackground(int callbackid) {
		
	}

	@Override
	public void updateUI(int callbackid) {

	}

	@Override
	public void saveState() {

		adItem = listener.getAdItem();
		adItem.setTitle(txtTitle.getText().toString());
		adItem.setDescription(txtDescription.getText().toString());
		adItem.setDisplayPrice(txtPrice.getText().toString());

		// The ContactInfo returned by the AdItem is edited in place and then set back on it.
		ContactInfo cinfo = adItem.getContactInfo();
		cinfo.setPhone(txtPhone.getText().toString());
		cinfo.setMobile(txtMobile.getText().toString());
		cinfo.setSkype(txtSkype.getText().toString());
		cinfo.setSms(txtSMS.getText().toString());
		cinfo.setEmail(txtEmail.getText().toString());

		adItem.setContactInfo(cinfo);
	}

	@Override
	public void restoreState() {

		// Reads the parent's current AdItem, so values saved by an earlier onPause are shown again
		// when the form is rebuilt.
		adItem = listener.getAdItem();
		txtTitle.setText(adItem.getTitle());
		txtDescription.setText(adItem.getDescription());
		txtPrice.setText(adItem.getDisplayPrice());
		
		ContactInfo cinfo = adItem.getContactInfo();
		txtPhone.setText(cinfo.getPhone());
		txtMobile.setText(cinfo.getMobile());
		txtSkype.setText(cinfo.getSkype());
		txtSMS.setText(cinfo.getSms());
		txtEmail.setText(cinfo.getEmail());
		
		
		
	}

}
