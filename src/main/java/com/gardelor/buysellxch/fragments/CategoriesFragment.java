/*
 * Shows one level of a category tree as a list and lets the user go down it level by level. Each
 * deeper level is a new instance of this fragment, pushed onto the back stack with the parent id
 * and a growing breadcrumb title. Categories load through AsyncUITask into allCategories and an
 * adapter, and updateUI then attaches the adapter to the list. Tapping a leaf either returns the
 * choice to the calling activity as a result (chooser mode) or opens that category's adverts.
 */
package com.gardelor.buysellxch.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.adapters.CategoryAdapter;
import com.gardelor.buysellxch.models.CategoryItem;
import com.gardelor.buysellxch.server.DB;
import com.gardelor.buysellxch.threads.AsyncUITask;

import java.util.ArrayList;

/**
 * Handles category lists and provides selection action.
 * */
public class CategoriesFragment extends Fragment implements AsyncUITask.IUIExpensiveTask {

    /**
     * Bundle argument keys. The three ARG_SELECTED_* keys are used instead as extras on the result
     * Intent returned in chooser mode.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_SELECTED_CATEGORY = "selectedcategory";
    public static final String ARG_SELECTED_ID = "selectedcategoryid";
    public static final String ARG_SELECTED_TITLE = "selectedtitle";
    public static final String ARG_CHOOSER = "chooser";
    public static final String ARG_CATEGORY_ID = "parentid";

    /**
     * Categories of the current level, filled by loadInBackground; click positions index into it
     * once header rows are subtracted.
     */
    private ArrayList<CategoryItem> allCategories;
    private CategoryAdapter adapter;
    private ListView catListView;
    /**
     * Breadcrumb built from parent titles, each ending in " > ", and shown as the action bar
     * subtitle.
     */
    private String title;
    /**
     * Parent category id as a decimal string, with "-1" meaning the root level; it must parse with
     * Long.parseLong wherever a header is built.
     */
    private String categoryId;
    /**
     * In chooser mode a leaf tap ends the activity with a result instead of opening an advert
     * list, and no header row is added.
     */
    private boolean isCategoryChooserIntent = false;

    /**
     * Callback id handed to AsyncUITask and matched in loadInBackground and updateUI.
     */
    private static final int LOAD_LISTVIEW = 1;

    /**
     * Creates the fragment in browsing mode; the values go into arguments, which survive fragment
     * recreation, rather than into fields.
     */
    public static CategoriesFragment newInstance(String title, String categoryid) {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY_ID, categoryid);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_CHOOSER, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstance but with chooser mode switched on.
     */
    public static CategoriesFragment newChooserInstance(String title, String categoryid) {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY_ID, categoryid);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_CHOOSER, true);
        fragment.setArguments(args);
        return fragment;
    }

    public CategoriesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, so the fragment has to be created through one of the two
        // factories.
        title = getArguments().getString(ARG_TITLE);
        categoryId = getArguments().getString(ARG_CATEGORY_ID);
        isCategoryChooserIntent = getArguments().getBoolean(ARG_CHOOSER);
        if (categoryId == null) categoryId = "-1";  // root category
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_categories, container, false);
        catListView = (ListView) v.findViewById(R.id.catListView);

        // The "all adverts" header appears only when browsing below the root. It is added here,
        // before updateUI sets the adapter, because ListView on older Android versions accepts
        // header views only before an adapter is set.
        if (!isCategoryChooserIntent) {
            if (!categoryId.equalsIgnoreCase("-1")) {
                addListHeaderView(inflater, container);
            }
        }
        ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setSubtitle( title );
        if (isCategoryChooserIntent) {
            actionBar.setTitle("Please select your category");
        }
        setHasOptionsMenu(true);

        // Starts the load; the list stays empty until updateUI attaches the adapter.
        new AsyncUITask( this, LOAD_LISTVIEW ).execute();

        return v;
    }

    private void addListHeaderView(LayoutInflater inflater, ViewGroup container) {
        DB db = DB.getInstance(getActivity());
        // Example: for categoryId "12" the name of category 12 is looked up, and a null or empty
        // name falls back to "All", giving "View all ads in <i>All</i>".
        String display = db.getCategoryName(Long.parseLong(categoryId));
        if (display == null || display.isEmpty()) display = "All";
        String headerTitle = "View all ads in <i>" + display + "</i>";
        // add a headerview using simpler UI
        // include all advert inside this category.
        View headerView = inflater.inflate(R.layout.rowitem_categories, catListView, false);
        headerView.setBackgroundResource( R.color.palette_green1 );
        headerView.findViewById( R.id.imgcategorynode ).setVisibility( View.GONE );
        TextView categoryName = (TextView) headerView.findViewById( R.id.txtCategoryName );
        categoryName.setTextColor(getResources().getColor(R.color.white));
        categoryName.setTypeface(Typeface.DEFAULT_BOLD);
        // Html.fromHtml renders the <i> tags, so the category name shows in italics.
        categoryName.setText(Html.fromHtml(headerTitle));
        // Copied into a final local so the anonymous listener can read it.
        final String finalDisplay = display;
        headerView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("SVS", "Fetching all in this category");
                String newTitle = "All in " + finalDisplay;
                // Opens every advert in this category on the back stack, so Back returns to this
                // list.
                Fragment fragment = AdvertListFragment.newInstanceByCategory(newTitle, Long.parseLong(categoryId));
                getFragmentManager().beginTransaction().replace(R.id.container, fragment)
                        .addToBackStack(null).commit();
            }
        });
        catListView.addHeaderView(headerView);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Example: with the header present, tapping position 3 picks allCategories index 2; at
            // the root or in chooser mode there is no header and the position is used unchanged.
            int headercount = catListView.getHeaderViewsCount();
            CategoryItem tip = allCategories.get(position - headercount);
            // Extends the breadcrumb, e.g. "Cars > " plus "Sedans" gives "Cars > Sedans > ".
            String newTitle = title + tip.getTitle() + " > ";
            if (!tip.isEndNode()) { // is parent
                Fragment fragment = CategoriesFragment.newInstance(newTitle, String.valueOf(tip.getId()));
                // newInstance always turns chooser mode off, so this overwrites the flag to carry
                // the current mode down to the next level.
                fragment.getArguments().putBoolean(ARG_CHOOSER, isCategoryChooserIntent);
                getFragmentManager().beginTransaction().replace( R.id.container, fragment)
                        .addToBackStack(null).commit();
            } else { // is child
                if (isCategoryChooserIntent) {
                    // The caller receives the leaf's title, its id and the full breadcrumb path.
                    Intent data = new Intent();
                    data.putExtra(ARG_SELECTED_CATEGORY, tip.getTitle());
                    data.putExtra(ARG_SELECTED_ID, tip.getId());
                    data.putExtra(ARG_SELECTED_TITLE, newTitle);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else {
                    Fragment fragment = AdvertListFragment.newInstanceByCategory(newTitle, tip.getId());
                    getFragmentManager().beginTransaction().replace(R.id.container, fragment)
                            .addToBackStack(null).commit();
                }
            }
        }
    };
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up works like Back: it clears the up arrow and subtitle this fragment set, then
        // onBackPressed pops the last transaction or, if none is left, ends the activity.
        if (item.getItemId() == android.R.id.home) {
            ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled( false );
            ((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle("");
            getActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void preconfigure(int callbackid) {

    }

    @Override
    public void loadInBackground(int callbackid) {
        switch ( callbackid ) {
            case LOAD_LISTVIEW:
                DB db = DB.getInstance(getActivity());
                allCategories = db.getCategoryItems(categoryId);
                // Each load gets an adapter over its own list, the one the clicks index.
                adapter = new CategoryAdapter(getActivity(), allCategories);
                break;
        }
    }

    @Override
    public void updateUI(int callbackid) {
        switch (callbackid) {
            case LOAD_LISTVIEW:
                // The first load sets the adapter and the click listener; any later load only
                // notifies the adapter held in the field.
                if (catListView.getAdapter() == null) {
                    catListView.setAdapter(adapter);
                    catListView.setOnItemClickListener(itemClickListener);
                } else {
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
