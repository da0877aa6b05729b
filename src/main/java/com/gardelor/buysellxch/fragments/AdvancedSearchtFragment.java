/*
 * Shows an advanced advert search form and turns it into a JSON search request. The category is
 * picked in a separate FragmentLauncherActivity that hosts CategoriesFragment in chooser mode.
 * onActivityResult stores the chosen id in selectedCategoryId, and the search listener reads it
 * from there. Pressing search validates the text, builds the request and swaps this form for an
 * AdvertListFragment of results. The action bar subtitle is set here and reset in onDetach.
 */
package com.gardelor.buysellxch.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gardelor.buysellxch.FragmentLauncherActivity;
import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.threads.AsyncUITask;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedSearchtFragment extends Fragment implements AsyncUITask.IUIExpensiveTask {
    public static final int CALLBACK_LOADAD = 0;
    private AdItem adItem = new AdItem();
    private ActionBar actionBar;
    private Button btnCategory, btnSearch, btnSearchClear;

    private EditText edSearchText, edPriceMin, edPriceMax, edLocation;
    private CheckBox checkUrgent, checkFeatured, checkPhotos, registerInterest;
    /**
     * Stays -1 until a category result arrives, and is sent as "categoryid" unchanged if none was
     * chosen.
     */
    private long selectedCategoryId = -1;
    /**
     * Request code for the category chooser; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int RESULT_SEARCH_CATEGORY = 1001;

    public static AdvancedSearchtFragment newInstance() {
        AdvancedSearchtFragment fragment = new AdvancedSearchtFragment();
        return fragment;
    }

    public AdvancedSearchtFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_adv_search, container, false);
        btnCategory = (Button) v.findViewById(R.id.btnCategory);
        btnSearch = (Button) v.findViewById(R.id.btnSearch);
        btnSearchClear = (Button) v.findViewById(R.id.btnSearchClear);
        edSearchText = (EditText) v.findViewById(R.id.edSearchText);
        edPriceMin = (EditText) v.findViewById(R.id.edPriceMin);
        edPriceMax = (EditText) v.findViewById(R.id.edPriceMax);
        edLocation = (EditText) v.findViewById(R.id.edLocation);
        checkUrgent = (CheckBox) v.findViewById(R.id.checkUrgent);
        checkFeatured = (CheckBox) v.findViewById(R.id.checkFeatured);
        checkPhotos = (CheckBox) v.findViewById(R.id.checkPhotos);
        registerInterest = (CheckBox) v.findViewById(R.id.registerInterest);
        btnCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // FragmentLauncherActivity receives the fragment class to host plus its arguments
                // bundle: a root parent id of "-1", an empty title and chooser mode on.
                Intent categoryChooser = new Intent(getActivity(), FragmentLauncherActivity.class);

                categoryChooser.putExtra("classname", CategoriesFragment.class);
                Bundle args = new Bundle();
                args.putString("parentid", "-1");
                args.putString("title", "");
                args.putBoolean("chooser", true);

                categoryChooser.putExtra("arguments", args);
                // Started from the activity rather than the fragment, so the activity receives the
                // result under code 1001. This fragment's onActivityResult sees it only if the
                // activity passes it on.
                getActivity().startActivityForResult(categoryChooser, RESULT_SEARCH_CATEGORY);

            }
        });

        btnSearch.setOnClickListener(searchListener);
        btnSearchClear.setOnClickListener(clearSearchlistener);

        // Requires the host to be an ActionBarActivity; any other host makes this cast throw.
        actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();


        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle("Advanced Search");

        setHasOptionsMenu(true);
        new AsyncUITask(this, CALLBACK_LOADAD).execute();
        return v;
    }

    private View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Text shorter than three characters is rejected, so "tv" shows the error and "tvs"
            // passes. No other field is checked, so the price fields may go out as empty or
            // non-numeric strings.
            if (edSearchText.getText().length() < 3) {
                edSearchText.setError("Sorry, please type a more meaningful text");
            } else {
                JSONObject request = new JSONObject();
                try {
                    request.put("criteria", edSearchText.getText().toString());
                    request.put("categoryid", selectedCategoryId);
                    request.put("minPrice", edPriceMin.getText().toString());
                    request.put("maxPrice", edPriceMax.getText().toString());
                    request.put("location", edLocation.getText().toString());
                    request.put("urgent", checkUrgent.isChecked());
                    request.put("featured", checkFeatured.isChecked());
                    request.put("photos", checkPhotos.isChecked());
                    request.put("interest", registerInterest.isChecked());
                    // Asks for the first page: starting at result 0, at most 15 results.
                    request.put("index", 0);
                    request.put("limit", 15);
                    actionBar.setSubtitle("Please wait...");
                    Fragment fragment = AdvertListFragment.newInstanceBySearchResult("Search Results", request.toString());
                    // Replaces whatever is in R.id.container and adds the step to the back stack,
                    // so Back returns to this form with its fields kept.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment)

                            .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .addToBackStack(null)
                            .commit();
                } catch (JSONException e) {
                    // put throws only on a bad key or value; if it does, the trace is printed and
                    // no navigation happens.
                    e.printStackTrace();
                }
            }
        }
    };
    private View.OnClickListener clearSearchlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // selectedCategoryId and the category button text are left as they are, so a picked
            // category still applies to the next search.
            edSearchText.setText("");
            edPriceMin.setText("");
            edPriceMax.setText("");
            edLocation.setText("");
            checkUrgent.setChecked(false);
            checkFeatured.setChecked(false);
            checkPhotos.setChecked(false);
            registerInterest.setChecked(false);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the whole host activity instead of popping the fragment back stack, and
        // turns the Up arrow off first.
        if (item.getItemId() == android.R.id.home) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getActivity().finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("VIK", "TabBasicInfoFragment fragment attach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // actionBar is set only in onCreateView, so it is null if the view was never created.
        if (actionBar != null) {
            actionBar.removeAllTabs();
            actionBar.setSubtitle("");
        }
    }

    @Override
    public void preconfigure(int callbackid) {

    }

    @Override
    public void loadInBackground(int callbackid) {

    }

    @Override
    public void updateUI(int callbackid) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("SVS", "Activity result");
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_SEARCH_CATEGORY) {
            if (resultCode == Activity.RESULT_OK) {
                // Assumes data and its extras are non-null on RESULT_OK. getLong gives 0 if the
                // key is absent, which would then be sent as the category id.
                selectedCategoryId = data.getExtras().getLong("selectedcategoryid");
                String pathTitle = data.getExtras().getString("selectedtitle");

                // The button shows the title returned by the chooser in place of its label.
                btnCategory.setText(pathTitle);
            }
        }
    }
}
