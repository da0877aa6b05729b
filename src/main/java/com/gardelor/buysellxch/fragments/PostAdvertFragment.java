/*
 * Runs a five-step ad-posting wizard as action-bar tabs, putting one step fragment into the tab
 * container each time a tab is selected. The arguments choose new or edit mode, and in edit mode
 * onCreate loads the stored ad and its photos from the local database. The step fragments call
 * back through the IPostAdvertListener methods to set the image and feature prices, add summary
 * entries, record a payment click, read the shared ad and photos, and switch tabs. updatePrice
 * adds the two prices and rebuilds the options menu so that onPrepareOptionsMenu shows the total,
 * and onDetach takes the tabs away again.
 */
package com.gardelor.buysellxch.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.interfaces.IPostAdvertListener;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.AdvertPhoto;
import com.gardelor.buysellxch.server.DB;
import com.gardelor.buysellxch.threads.AsyncUITask;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class PostAdvertFragment extends Fragment implements AsyncUITask.IUIExpensiveTask, ActionBar.TabListener, IPostAdvertListener {

	/**
	 * Argument keys and screen-type values; the screen type is compared ignoring case, so "UPDATE"
	 * also selects edit mode.
	 */
	public static final String ARG_ADID = "adid";
	public static final String ARG_SCREEN_TYPE = "screentype";
	public static final String SCREEN_EDIT = "update";
	public static final String SCREEN_NEW = "new";
	private TextView txtCategory;
	long categoryid;
	private String categoryTitle;
	private String breadcrumb;
	private LinearLayout tabContainer;
	private ArrayList<AdvertPhoto> advertPhotos;
	private ActionBar actionBar;
	/**
	 * Starts as an empty ad for new posts; in edit mode onCreate replaces it with the stored ad,
	 * and getAdItem recreates it if it is null.
	 */
	private AdItem adItem = new AdItem();
	private String screenType;
	/**
	 * currentPrice is only ever set to imagePrice + featuresPrice; for example an image price of
	 * 50 and a features price of 100 give 150, shown as "Rs " plus the formatted amount.
	 */
	private double currentPrice = 0;
	private double imagePrice = 0;
	private double featuresPrice = 0;
	
	private boolean paymentButtonClicked = false;
	/**
	 * Created on the first addToSummary call, so getSummary returns null until some step adds an
	 * entry.
	 */
	HashMap<String, String> summary;
	private long adid = -1;
	public static final int CALLBACK_LOADAD = 0;
	
	/**
	 * These numbers are both the tab tags and the tab positions, because the tabs are added in
	 * this order; onTabSelected and changeTab rely on that match.
	 */
	private static final int TAB_STEP_BASIC = 0;
	private static final int TAB_STEP_ITEM_FEATURES = 1;
	private static final int TAB_STEP_PHOTOS = 2;
	private static final int TAB_STEP_FEATURES = 3;
	private static final int TAB_STEP_PAYMENT = 4;
	public interface IPostCallbacks {		
		public void restoreState();
		public void saveState();
	}
	
	
	public static PostAdvertFragment newInstance() {
		PostAdvertFragment fragment = new PostAdvertFragment();			
		
		return fragment;		
	}
	
	public PostAdvertFragment() {
		// Required empty public constructor
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arg = getArguments();
		// Needs arguments that the caller sets, because newInstance sets none; a null screen type
		// would throw on the comparison below.
		screenType = arg.getString(ARG_SCREEN_TYPE);		
		adid = arg.getLong(ARG_ADID);		
		if(screenType.equalsIgnoreCase(SCREEN_EDIT)) {
			// EDIT Fragment			
			if(adid < 0) {
			}
			// Both local lookups use the ad id as a string key.
			adItem = DB.getInstance(getActivity()).getLocalAd(String.valueOf(adid));
			advertPhotos = DB.getInstance(getActivity()).retrieveLocalMediaItem(String.valueOf(adid));
			Log.i("ADLOG", "we found " + advertPhotos.size());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_post_ad, container, false);		
		tabContainer = (LinearLayout) v.findViewById(R.id.tabcontainer);		
		txtCategory = (TextView) v.findViewById(R.id.categoryText);				
		Bundle bundle = getArguments();	

		// The category id, title and breadcrumb come from the arguments; only the breadcrumb is
		// shown, in the header line.
		long categoryid = bundle.getLong("selectedcategoryid");				
		this.categoryTitle = bundle.getString("selectedcategory");				
		this.breadcrumb = bundle.getString("selectedtitle");
		
		// Set the adItem obj value
		adItem.setCategoryid(categoryid);				
		
		txtCategory.setText(Html.fromHtml("<b>Selected Category: </b><i>" + this.breadcrumb +"</i>"));
		actionBar = ((ActionBarActivity) getActivity())
				.getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Tabs are cleared before being added, so creating the view again does not stack a second
		// set of five tabs.
		actionBar.removeAllTabs();
		actionBar.addTab(actionBar.newTab().setTag(TAB_STEP_BASIC)
				.setText("Step 1 - Basic")
	            .setTabListener(this));
		
		actionBar.addTab(actionBar.newTab().setTag(TAB_STEP_ITEM_FEATURES)
				.setText("Step 2 - Item specs")
	            .setTabListener(this));
		
		actionBar.addTab(actionBar.newTab().setTag(TAB_STEP_PHOTOS)
				.setText("Step 3 - Photos")
				.setTabListener(this));
		
		actionBar.addTab(actionBar.newTab().setTag(TAB_STEP_FEATURES)
				.setText("Step 4 - Features")
				.setTabListener(this));
		
		actionBar.addTab(actionBar.newTab().setTag(TAB_STEP_PAYMENT)
				.setText("Step 5 - Payment")
				.setTabListener(this));
		
		Log.i("APPLOG", "PostAdvertFragment actionbar set");
		actionBar.setDisplayHomeAsUpEnabled(true);
		if(SCREEN_EDIT.equalsIgnoreCase(screenType)) {
			// The first added tab is already selected, so selecting step 1 directly would only be
			// a reselect, which does nothing here; going through step 4 first makes the second
			// call a real selection that runs onTabSelected again.
			actionBar.selectTab(actionBar.getTabAt(TAB_STEP_FEATURES)); // Converge at fragment to be made visible		
			actionBar.selectTab(actionBar.getTabAt(TAB_STEP_BASIC));
		}
		if(SCREEN_EDIT.equalsIgnoreCase(screenType)) {
			actionBar.setSubtitle("Editting - " + adItem.getTitle());
		}
		
        setHasOptionsMenu(true);
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The task runs loadInBackground with CALLBACK_LOADAD, which records the analytics event
		// off the main thread; preconfigure and updateUI do nothing.
		new AsyncUITask(this, CALLBACK_LOADAD).execute();
		
		return v;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.post_ad, menu);
	  }
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.menu_ad_price);
		if(menuItem != null) {
			// Shows the last total set by updatePrice or getCurrentPrice; this runs again whenever
			// the menu is invalidated.
			menuItem.setTitle("Rs " + Helper.getFormattedCurrency(currentPrice)); // Show the current price
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean processed = false;
		switch (item.getItemId()) {
		// Up hides the up arrow and finishes the whole host activity instead of stepping back
		// through the tabs.
		case android.R.id.home:
			((ActionBarActivity) getActivity())
			.getSupportActionBar().setDisplayHomeAsUpEnabled(false);		
			getActivity().finish();
			processed = true;
			break;
		default:
			processed = super.onOptionsItemSelected(item);
		}
		
	    return processed;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("APPLOG", "PostAdvertFragment fragment attach");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// actionBar stays null if the view was never created, so the tab cleanup is skipped in
		// that case.
		if(actionBar != null) {
			actionBar.removeAllTabs();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}		
	}
	
	@Override
	public void preconfigure(int callbackid) {
	}
	
	@Override
	public void loadInBackground(int callbackid) {
		if(callbackid == CALLBACK_LOADAD) {
			// Log it upfront 
			FlurryAgent.onEvent("POSTAD-CLICK");
		}
	}
	
	@Override
	public void updateUI(int callbackid) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Log.i("APPLOG", tab.getPosition() + " - position");
		Fragment fragment = null;
		// A new step fragment is built on every selection, and it replaces the current one inside
		// the child fragment manager with its own back-stack entry.
		switch(tab.getPosition()) {
		case TAB_STEP_BASIC:
			fragment = TabBasicInfoFragment.newInstance();
			break;
		case TAB_STEP_ITEM_FEATURES:
			fragment = TabItemFeaturesFragment.newInstance();
			break;
		case TAB_STEP_PHOTOS:
			fragment = TabPhotoFragment.newInstance();
			break;
		case TAB_STEP_FEATURES:
			fragment = TabFeaturesFragment.newInstance();
			break;
		case TAB_STEP_PAYMENT:
			fragment = TabPaymentFragment.newInstance();
			break;
		}
		if(fragment != null) {
			getChildFragmentManager().beginTransaction()
			.replace(R.id.tabcontainer, fragment)
			.addToBackStack(null)
			.commit();			
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
	
	/**
	 * Recomputes the total without refreshing the menu; updatePrice also does the refresh.
	 */
	@Override
	public double getCurrentPrice() {
		// Update the price by adding what we have..
		currentPrice = imagePrice + featuresPrice;
		return currentPrice;
	}
	
	/**
	 * This function will set the image price independently
	 */
	@Override
	public void setImagePrice(double price) {
		this.imagePrice = price;
	}
	
	
	/**
	 * Set's the features price independently
	 */
	@Override
	public void setFeaturesPrice(double price) {
		this.featuresPrice = price;
	}
	
	@Override
	public void addToSummary(String name, String value) {
		if(summary == null) {
			summary = new HashMap<String, String>();
		}
		summary.put(name, value);
	}
	
	
	@Override
	public HashMap<String, String> getSummary() {
		return summary;
	}
	
	/**
	 * Function returns whether payment button is clicked.
	 */
	@Override
	public boolean isPaymentButtonClicked() {
		return paymentButtonClicked;
	}
	
	/**
	 * Function is called - whenever payment button is clicked.
	 */
	@Override
	public void paymentButtonClicked() {
		paymentButtonClicked = true;
	}

	@Override
	public void changeTab(int tabno) {
		// Selecting a tab runs onTabSelected, so tabno must be a position from 0 to 4.
		actionBar.selectTab(actionBar.getTabAt(tabno));
	}

	@Override
	public ArrayList<AdvertPhoto> getAdvertPhotos() {		
		// A new ad with no stored photos gets the default empty photo list the first time it is
		// asked for.
		if(advertPhotos == null) {
			advertPhotos = AdvertPhoto.getEmptyPhotos();			
		}
		return advertPhotos;
	}

	@Override
	public AdItem getAdItem() {
		if(adItem == null) {
			adItem = new AdItem();
		}
		return adItem;
	}

	@Override
	public String getScreenType() {
		return screenType;
	}

	@Override
	public void updatePrice() {
		currentPrice = imagePrice + featuresPrice;		
		// Invalidating the menu makes onPrepareOptionsMenu run again, which puts the new total
		// into the price item.
		getActivity().supportInvalidateOptionsMenu();

	}
}
