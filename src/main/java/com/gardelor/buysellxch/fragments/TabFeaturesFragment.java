/*
 * Fragment of the advert posting flow where the user picks featured, menu-visible and urgent
 * options plus a start date and a day count, writing each choice into the AdItem it gets from the
 * parent fragment and sending a price and summary lines back to the parent. onAttach takes the
 * parent as IPostAdvertListener along with its AdItem. onCreateView wires the controls only for
 * the "new" screen type and disables them otherwise, then starts an AsyncUITask whose preconfigure
 * fills in today's date if none is set and runs restoreState to push the AdItem back into the
 * views. Date and day-count changes go through setEndDate, and option changes go through
 * calculateFeaturesPrice.
 */
package com.gardelor.buysellxch.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.interfaces.IPostAdvertListener;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.threads.AsyncUITask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TabFeaturesFragment extends Fragment implements AsyncUITask.IUIExpensiveTask,
		PostAdvertFragment.IPostCallbacks, DatePickerDialog.OnDateSetListener {

	/**
	 * Callback id passed to AsyncUITask in onCreateView and checked in preconfigure.
	 */
	public static final int CALLBACK_LOAD_DEFAULT = 0;

	private IPostAdvertListener listener;
	/**
	 * The parent's AdItem; the listeners write each change straight into it, so saveState has
	 * nothing left to copy.
	 */
	private AdItem adItem;

	private RadioGroup radioGroup;
	private CheckBox chkUrgent;
	private EditText txtStartDate;
	private EditText txtNumDays;
	private TextView txtEndDate;
	private Button plusDay;
	private Button minusDay;
	private Button btnNext;

	private ActionBar actionBar;

	public static TabFeaturesFragment newInstance() {

		TabFeaturesFragment fragment = new TabFeaturesFragment();

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Log.i("VIK", "TabBasicInfoFragment fragment attach");

		try {
			// The parent fragment, not the activity, must implement IPostAdvertListener; a
			// mismatch is rethrown as a ClassCastException with a clearer message.
			this.listener = (IPostAdvertListener) getParentFragment();
			adItem = listener.getAdItem();
		}
		catch (final ClassCastException e) {
			throw new ClassCastException("Parent Fragment must implement IPostAdvertListener.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_post_step_2, container, false);

		radioGroup = (RadioGroup) v.findViewById(R.id.featuredRadioGroup);
		chkUrgent = (CheckBox) v.findViewById(R.id.chkUrgent);
		txtStartDate = (EditText) v.findViewById(R.id.adStartDate);
		txtNumDays = (EditText) v.findViewById(R.id.noOfDays);
		txtEndDate = (TextView) v.findViewById(R.id.endDate);
		plusDay = (Button) v.findViewById(R.id.plusDay);
		minusDay = (Button) v.findViewById(R.id.minusDay);
		btnNext = (Button) v.findViewById(R.id.btnNext);

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.changeTab(4);
				
			}
		});

		// Only the "new" screen type, in any letter case, gets listeners. For any other type the
		// else branch disables every input, so the values restoreState shows cannot be changed and
		// the price is never recalculated from this tab.
		if (listener.getScreenType().equalsIgnoreCase("new")) {

			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {

					// Each radio maps to a featured/visible-on-menu pair: featured gives (true,
					// false), featured-menu gives (true, true) and normal gives (false, false).
					// The price is then recomputed from the views, not from adItem.
					if (checkedId == R.id.featuredRadio) {

						adItem.setFeatured(true);
						adItem.setVisibleOnMenu(false);

					}
					else if (checkedId == R.id.featuredMenuRadio) {

						adItem.setFeatured(true);
						adItem.setVisibleOnMenu(true);

					}
					else if (checkedId == R.id.normalRadio) {

						adItem.setFeatured(false);
						adItem.setVisibleOnMenu(false);
					}
					calculateFeaturesPrice();

				}
			});

			chkUrgent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (getParentFragment() == null) {
						Log.i("VIK", "parent fragment is null");
					}

					if (isChecked) {
						adItem.setUrgent(true);
					}
					else {
						adItem.setUrgent(false);
					}
					calculateFeaturesPrice();
					listener.updatePrice();

				}
			});

			txtStartDate.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Only ACTION_DOWN opens the picker, so one touch gesture shows one dialog,
					// and returning false leaves the event to the EditText; this fragment
					// implements OnDateSetListener for the chosen date.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						final DatePickerFragment datePickerFragment = new DatePickerFragment();

						datePickerFragment.show(getChildFragmentManager(), "datePicker");
					}

					return false;
				}
			});

			plusDay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						// Text that is not an integer leaves everything unchanged because the
						// NumberFormatException is swallowed. Otherwise the field, adItem's day
						// count, the end date and the price are updated together.
						int days = Integer.parseInt(txtNumDays.getText().toString());

						days++;

						txtNumDays.setText(String.valueOf(days));
						adItem.setNumDays(days);

						setEndDate();
						calculateFeaturesPrice();

					}
					catch (final NumberFormatException e) {
					}

				}
			});

			minusDay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						int days = Integer.parseInt(txtNumDays.getText().toString());

						// Three is the floor: from 4, one click gives 3, and further clicks at 3
						// do nothing.
						if (days > 3) {
							days--;
							txtNumDays.setText(String.valueOf(days));
							adItem.setNumDays(days);

							setEndDate();
							calculateFeaturesPrice();
						}
					}
					catch (final NumberFormatException e) {
					}

				}
			});

		}
		else {

			radioGroup.findViewById(R.id.featuredRadio).setEnabled(false);
			radioGroup.findViewById(R.id.featuredMenuRadio).setEnabled(false);
			radioGroup.findViewById(R.id.normalRadio).setEnabled(false);
			chkUrgent.setEnabled(false);

			txtStartDate.setEnabled(false);
			txtNumDays.setEnabled(false);
			txtEndDate.setEnabled(false);
			plusDay.setEnabled(false);
			minusDay.setEnabled(false);

		}

		// The host activity must be an ActionBarActivity, or this cast throws.
		actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setHasOptionsMenu(true);

		// Defaults and restored values are applied in preconfigure once the views exist.
		new AsyncUITask(this, CALLBACK_LOAD_DEFAULT).execute();

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag;

		// Up closes the whole host activity rather than going back a tab; the up arrow is switched
		// off first.
		if (item.getItemId() == android.R.id.home) {

			((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			getActivity().finish();

			flag = true;
		}
		else {
			flag = super.onOptionsItemSelected(item);
		}

		return flag;
	}

	@Override
	public void onPause() {

		// saveState is empty here because adItem is already kept current by the listeners.
		saveState();

		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	@Override
	public void preconfigure(int callbackid) {
		if (callbackid == CALLBACK_LOAD_DEFAULT) {

			// Only an empty start field of an advert with no date yet gets today's date. The field
			// shows dd/MM/yyyy while AdItem stores yyyy-MM-dd HH:mm:ss.
			if (txtStartDate.getText().toString().length() == 0 && adItem.getDatePublished() == null) {

				Log.i("SVS", "default date was set");

				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

				Calendar calendar = new GregorianCalendar();

				txtStartDate.setText(formatter.format(calendar.getTime()));

				SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				// Both strings come from the same Calendar, so the field and the stored value show
				// the same day; the stored value also keeps the current time of day.
				adItem.setDatePublished(formatter1.format(calendar.getTime()));

				setEndDate();

			}

			// restoreState runs after the default, so it re-reads the datePublished just set and
			// reformats it into the field, and it also reapplies the radio, urgent and day values.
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

	}

	@Override
	public void restoreState() {

		// A true flag checks the box, but a false flag leaves it as it is. In "new" mode, checking
		// the box fires the urgent listener, which recomputes the price.
		if (adItem.isUrgent()) {
			chkUrgent.setChecked(true);
		}

		// The fourth combination, visible on menu but not featured, has no radio of its own, so it
		// is shown as normal and the flags are reset to match.
		if (adItem.isFeatured() && adItem.isVisibleOnMenu()) {
			radioGroup.check(R.id.featuredMenuRadio);
		}
		else if (adItem.isFeatured() && !adItem.isVisibleOnMenu()) {

			radioGroup.check(R.id.featuredRadio);
		}
		else if (!adItem.isFeatured() && !adItem.isVisibleOnMenu()) {

			radioGroup.check(R.id.normalRadio);
		}

		else {
			radioGroup.check(R.id.normalRadio);
			adItem.setFeatured(false);
			adItem.setVisibleOnMenu(false);
		}

		txtNumDays.setText(String.valueOf(adItem.getNumDays()));

		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			// A null or malformed datePublished lands in the catch and the start field keeps its
			// text; setEndDate still runs and itself skips a null date.
			Date date = formatter.parse(adItem.getDatePublished());

			SimpleDateFormat formatter1 = new SimpleDateFormat("dd/MM/yyyy");
			txtStartDate.setText(formatter1.format(date.getTime()));

		}
		catch (final Exception e) {
			Log.w("SVS", "date published is null");
			e.printStackTrace();
		}
		setEndDate();

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		Log.i("SVS", "date was set");
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

		// DatePicker months are zero-based like GregorianCalendar's, so monthOfYear passes through
		// unchanged. The time is midnight, so the stored value ends in 00:00:00.
		Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);

		txtStartDate.setText(formatter.format(calendar.getTime()));

		SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		adItem.setDatePublished(formatter1.format(calendar.getTime()));

		setEndDate();

	}

	/**
	 * Sets adItem's end date and the label to datePublished plus numDays minus one, so the start
	 * day counts as day one: a start on day 10 with 3 days ends on day 12. Nothing happens while
	 * there is no date, and a parse failure clears the label but keeps adItem's earlier end date.
	 */
	private void setEndDate() {

		if (adItem != null && adItem.getDatePublished() != null) {
			final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			try {
				Date date = formatter.parse(adItem.getDatePublished());
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(date);
				calendar.add(Calendar.DATE, adItem.getNumDays() - 1);

				// Stored in the same yyyy-MM-dd HH:mm:ss pattern as datePublished, while the label
				// uses dd/MM/yyyy.
				adItem.setEndDate(formatter.format(calendar.getTime()));

				Log.i("SVS", "end date " + formatter.format(calendar.getTime()));

				SimpleDateFormat formatter1 = new SimpleDateFormat("dd/MM/yyyy");

				String msg = "Advert will end on " + formatter1.format(calendar.getTime());
				txtEndDate.setText(msg);

			}
			catch (final Exception e) {
				e.printStackTrace();
				txtEndDate.setText("");
			}
		}

	}

	/**
	 * Rebuilds the feature price from the current view state rather than from adItem. Urgent and
	 * featured add 10 each, featured-with-menu adds 20, and the day count adds by band; for
	 * example, urgent plus featured-menu for 10 days gives 10 + 20 + 15 = 45. Summary lines go to
	 * the parent as each part is added, and the total goes to setFeaturesPrice before updatePrice.
	 */
	private void calculateFeaturesPrice() {

		IPostAdvertListener listener = ((IPostAdvertListener) getParentFragment());

		double price = 0.0;

		if (chkUrgent.isChecked()) {

			price += 10.0d;

			listener.addToSummary("Urgent Advert", "Rs 10.00");

		}

		// The normal radio, or no checked radio, adds nothing here.
		switch (radioGroup.getCheckedRadioButtonId()) {

			case R.id.featuredRadio:
				price += 10.0d;
				listener.addToSummary("Featured Advert", "Rs 10.00");

				break;

			case R.id.featuredMenuRadio:
				price += 20.0d;
				listener.addToSummary("Featured Advert", "Rs 10.00");
				listener.addToSummary("Visible on Home Screen", "Rs 10.00");

				break;
		}

		// The day count comes from the text field; text that is not a number counts as adItem's.
		int days;
		try {
			days = Integer.parseInt(txtNumDays.getText().toString());
		}
		catch (final NumberFormatException e) {
			days = adItem.getNumDays();
		}

		// Bands: 1 to 7 days add nothing, 8 to 15 add 15, 16 to 30 add 30, and any other count,
		// such as 31 or more, adds 50.
		if (days > 0 && days <= 4 || (days > 4 && days <= 7)) {
			// up to a week costs nothing extra
		}
		else if (days > 7 && days <= 15) {
			price += 15.0d;
			listener.addToSummary("Number of days", days + "");
			listener.addToSummary("Price", "Rs 15.00");
		}

		else if (days >= 15 && days <= 30) {
			price += 30.0d;
			listener.addToSummary("Number of days", days + "");
			listener.addToSummary("Price", "Rs 30.00");
		}
		else {
			price += 50.0d;
			listener.addToSummary("Number of days", days + "");
			listener.addToSummary("Price", "Rs 50.00");
		}

		listener.setFeaturesPrice(price);
		listener.updatePrice();

	}

}
