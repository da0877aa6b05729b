/*
 * Fragment of the advert posting flow where the user lists key/value features for the AdItem
 * shared through the parent fragment, with optional preset keys for the item's category.
 * onCreateView starts an AsyncUITask whose preconfigure copies the item's features into a
 * SortedSet and whose updateUI builds a ListView header with the entry fields, backed by a
 * FeatureAdapter over tempList; loadInBackground queues the category's preset download with
 * DataUpdater. Presets arrive from the network in onDataLoadedSuccessfully or, when the cache is
 * valid, from DB through a second AsyncUITask, and they become editable rows only if the advert
 * has no features yet. Additions go into adFeatures and are mirrored into tempList by
 * notifyAdapter, and onPause writes the set back to the AdItem.
 */
package com.gardelor.buysellxch.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelor.buysellxch.Application;
import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.adapters.FeatureAdapter;
import com.gardelor.buysellxch.interfaces.IPostAdvertListener;
import com.gardelor.buysellxch.interfaces.NetworkOperationListener;
import com.gardelor.buysellxch.models.AdFeature;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.PresetFeature;
import com.gardelor.buysellxch.server.DB;
import com.gardelor.buysellxch.threads.AsyncUITask;
import com.gardelor.buysellxch.threads.DataUpdater;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

public class TabItemFeaturesFragment extends Fragment implements AsyncUITask.IUIExpensiveTask,
		PostAdvertFragment.IPostCallbacks, FeatureAdapter.ITabItemFeatureListener,
		NetworkOperationListener {

	public static final int CALLBACK_LOAD_DEFAULT = 0;
	/**
	 * Callback id for the DB read that onCacheValid starts.
	 */
	public static final int CALLBACK_LOAD_FROM_CACHE = 1;

	private IPostAdvertListener listener;
	private ActionBar actionBar;
	private Button btnAddFeature;
	private Button btnNext;
	private EditText edFeatureKey;
	private EditText edFeatureValue;
	private ListView featureListView;
	private AdItem adItem;
	/**
	 * Working set of features: preconfigure takes it from the AdItem, or makes a new TreeSet when
	 * the item has none, and saveState hands it back.
	 */
	private SortedSet<AdFeature> adFeatures;
	private FeatureAdapter adapter;
	/**
	 * The list the adapter shows; it is filled from adFeatures, so after each change in the set it
	 * has to be refilled, which notifyAdapter does.
	 */
	private ArrayList<AdFeature> tempList = new ArrayList<AdFeature>();
	private TextView title;
	private static final int SELECT_PICTURE = 10;
	private LinearLayout presetContainer;

	/**
	 * Preset keys for the item's category; null until a network or cache load fills it.
	 */
	private SortedSet<PresetFeature> presetFeatures = null;

	public static TabItemFeaturesFragment newInstance() {

		TabItemFeaturesFragment fragment = new TabItemFeaturesFragment();

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Log.i("VIK", "TabBasicInfoFragment fragment attach");

		try {
			listener = (IPostAdvertListener) getParentFragment();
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

		View v = inflater.inflate(R.layout.fragment_ad_features, container, false);

		actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		featureListView = (ListView) v.findViewById(R.id.featureListView);
		btnNext = (Button) v.findViewById(R.id.btnNext);

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.changeTab(2);

			}
		});

		setHasOptionsMenu(true);

		// Restores features in preconfigure, then builds the header and adapter in updateUI.
		new AsyncUITask(this, CALLBACK_LOAD_DEFAULT).execute();

		return v;
	}

	/**
	 * Handles preset rows first: each row with a non-empty value becomes a feature ordered by its
	 * row position, starting at 1, and the rows then slide out. The typed pair comes next: an
	 * empty key or value stops there, a key matching an existing one in any letter case replaces
	 * that feature's value, and any other key becomes a new feature with order one past the set's
	 * last element, so a last order of 3 gives 4.
	 */
	private void checkAndAddFeature() {

		if (adFeatures == null) {
			adFeatures = new TreeSet<AdFeature>();
		}

		if (presetContainer.getChildCount() > 0) {

			String featurekey, featureval;
			int order;

			for (int i = 0; i < presetContainer.getChildCount(); i++) {
				LinearLayout container = (LinearLayout) presetContainer.getChildAt(i);

				EditText tempText = (EditText) container.findViewWithTag("tagFeatureKey");

				featurekey = tempText.getText().toString();

				tempText = (EditText) container.findViewWithTag("tagFeatureValue");

				featureval = tempText.getText().toString();

				order = i + 1;

				AdFeature feature = new AdFeature();
				feature.setOrder(order);
				feature.setKey(featurekey);
				feature.setValue(featureval);

				// Rows with an empty value are dropped, so untouched presets add nothing.
				if (featureval.length() > 0) {
					adFeatures.add(feature);
				}

			}

			notifyAdapter();

			presetContainer.setAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.abc_slide_out_top));

			presetContainer.getAnimation().setDuration(500);

			presetContainer.getAnimation().setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// The rows are removed only when the animation ends, so the slide-out plays on
					// the filled rows before the container is hidden.
					presetContainer.removeAllViews();
					presetContainer.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

		}

		int order;

		// Computed after the preset rows were added, so it accounts for them too.
		if (adFeatures.size() == 0) {
			order = 1;
		}
		else {
			order = adFeatures.last().getOrder() + 1;
		}

		if (edFeatureKey.getText().length() == 0 || edFeatureValue.getText().length() == 0) {
			return;
		}

		String key = edFeatureKey.getText().toString();
		String value = edFeatureValue.getText().toString();

		// The fields are cleared before the key search, so they end up empty whether the pair
		// updates or adds.
		edFeatureKey.setText("");
		edFeatureValue.setText("");

		boolean matchFound = false;

		for (AdFeature appFeature : adFeatures) {
			if (appFeature.getKey().equalsIgnoreCase(key)) {
				appFeature.setValue(value);
				matchFound = true;
				Log.i("SVS", "feature updated");

				notifyAdapter();
				break;
			}
		}

		if (!matchFound) {
			AdFeature feature = new AdFeature();
			feature.setKey(key);
			feature.setValue(value);
			feature.setOrder(order);
			adFeatures.add(feature);
			Log.i("SVS", "new feature added " + adFeatures.size());
			notifyAdapter();
		}

	}

	private void notifyAdapter() {

		// Before updateUI the adapter is null and nothing is mirrored; updateUI copies the set
		// into tempList itself.
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();

			tempList.clear();
			tempList.addAll(adFeatures);

			adapter.notifyDataSetChanged();

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag;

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

			restoreState();

			if (adFeatures == null) {
				adFeatures = new TreeSet<AdFeature>();
			}
		}

	}

	@Override
	public void loadInBackground(int callbackid) {

		if (callbackid == CALLBACK_LOAD_DEFAULT) {

			// Registers this fragment with the application's DataUpdater and queues a GET for the
			// category's presets under tag 7; the answer comes back through
			// onDataLoadedSuccessfully or onCacheValid, and both check that tag.
			final Application application = (Application) getActivity().getApplication();
			final DataUpdater du = application.getDataUpdater();

			du.attachListener(this);

			du
					.addDownloadUrl(
							"presetfeatures/" + adItem.getCategoryid(),
							7, "GET", false);

			Log.i("SVS", "URL added ");

		}
		else if (callbackid == CALLBACK_LOAD_FROM_CACHE) {
			// Runs on the background side of AsyncUITask; updateUI then shows the rows.
			presetFeatures = DB.getInstance(getActivity()).getPresetFeatures(
					String.valueOf(adItem.getCategoryid()));
		}

	}

	@Override
	public void updateUI(int callbackid) {

		if (callbackid == CALLBACK_LOAD_DEFAULT) {

			// The header is built here instead of in onCreateView, so edFeatureKey, btnAddFeature
			// and presetContainer stay null until this runs.
			tempList.clear();
			tempList.addAll(adFeatures);

			View v = getActivity().getLayoutInflater().inflate(
					R.layout.headerview_adfeatures, null);
			title = (TextView) v.findViewById(R.id.featureTitle);
			edFeatureKey = (EditText) v.findViewById(R.id.edFeatureKey);
			edFeatureValue = (EditText) v.findViewById(R.id.edFeatureValue);
			btnAddFeature = (Button) v.findViewById(R.id.btnAddFeature);
			presetContainer = (LinearLayout) v.findViewById(R.id.presetfeaturecontainer);

			btnAddFeature.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					checkAndAddFeature();
				}
			});

			title.setText(listener.getAdItem().getTitle());

			adapter = new FeatureAdapter(getActivity(), this, tempList);

			// The header is added before setAdapter, which older ListView versions require.
			featureListView.addHeaderView(v);
			featureListView.setAdapter(adapter);
		}
		else if (callbackid == CALLBACK_LOAD_FROM_CACHE) {
			showPresetFeatures();
		}

	}

	@Override
	public void saveState() {
		// Re-reads the AdItem from the parent so the features go to the item the parent currently
		// holds.
		this.adItem = listener.getAdItem();
		adItem.setFeatures(adFeatures);

	}

	@Override
	public void restoreState() {
		this.adItem = listener.getAdItem();
		adFeatures = adItem.getFeatures();

	}

	@Override
	public void onItemDelete(AdFeature object) {

		// Removes only from the set that saveState writes back to the AdItem.
		adFeatures.remove(object);

	}

	private void showPresetFeatures() {
		// Presets appear only when the category has some and the advert has no features yet, so an
		// advert that already has features shows no preset rows. Each row is filled with the
		// preset key, and its value is left for the user.
		if (presetFeatures != null && presetFeatures.size() != 0) {
			
			if(adFeatures == null || adFeatures.size() <= 0){

				LayoutInflater inflater = getActivity().getLayoutInflater();

				for (PresetFeature feature : presetFeatures) {

					View row = inflater.inflate(R.layout.presetfeaturerow, null);

					EditText tempText = ((EditText) row.findViewWithTag("tagFeatureKey"));

					tempText.setText(feature.getFeaturekey());

					presetContainer.addView(row);
				}
			}

		}
	}

	@Override
	public void onDataLoadedSuccessfully(Object parsedObject, int tag) {
		if (tag == 7) {

			// Tag 7 carries a TreeSet of presets; it is copied into the existing set so that the
			// field keeps a single instance.
			TreeSet<PresetFeature> temp = (TreeSet<PresetFeature>) parsedObject;

			if (presetFeatures == null) {
				presetFeatures = new TreeSet<PresetFeature>();
			}

			presetFeatures.clear();
			presetFeatures.addAll(temp);

			// Posting to the main looper makes the view changes in showPresetFeatures run on the
			// UI thread, whatever thread delivers this callback.
			final Handler mainHandler = new Handler(Looper.getMainLooper());

			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					showPresetFeatures();

				}
			});

		}

	}

	@Override
	public void onNetworkFail(int tag) {

	}

	@Override
	public void onCacheValid(int tag) {
		if (tag == 7) {

			// Cached presets are read from DB through AsyncUITask.
			new AsyncUITask(this, CALLBACK_LOAD_FROM_CACHE).execute();
		}

	}
}
