/*
 * A list screen for adverts that fills one shared ListView from one of four sources chosen by the
 * fragment arguments: a category, a search, starred ads or the user's own ads. Category and search
 * rows come back through DataUpdater callbacks, tagged 5 and 13. Starred and own rows are read
 * from the local DB inside the AsyncUITask callbacks. Every result is merged into a TreeSet,
 * copied into the adapter's list, snapshotted as originalItems and then re-sorted and filtered by
 * refreshFilter. A category list also pages: an idle scroll at the bottom requests the next window
 * of ten, and a pull-to-refresh starts over from the first page.
 */
package com.gardelor.buysellxch.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.gardelor.buysellxch.Application;
import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.adapters.AdItemsAdapter;
import com.gardelor.buysellxch.interfaces.NetworkOperationListener;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.AdvertPhoto;
import com.gardelor.buysellxch.models.Comparable.DateComparable;
import com.gardelor.buysellxch.models.Comparable.HighPriceComparable;
import com.gardelor.buysellxch.models.Comparable.LowPriceComparable;
import com.gardelor.buysellxch.server.DB;
import com.gardelor.buysellxch.threads.AsyncUITask;
import com.gardelor.buysellxch.threads.DataUpdater;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the AsyncUITask client, the DataUpdater listener, the swipe-refresh listener and the
 * filter dialog's callback target, so all four routes meet in the same fields.
 */
public class AdvertListFragment extends Fragment implements AsyncUITask.IUIExpensiveTask, NetworkOperationListener, SwipeRefreshLayout.OnRefreshListener, FilterFragment.IFilterActions {

    /**
     * Bundle keys written by the newInstance factories and read back in onCreate.
     */
    public static final String ARG_LOAD_TYPE = "loadtype";
    public static final String ARG_CATEGORYID = "categoryid";

    /**
     * Values for ARG_LOAD_TYPE. Each one chooses where loadInBackground takes its rows from and
     * which empty-state image is shown.
     */
    public static final int LOAD_TYPE_CATEGORYID = 0;
    public static final int LOAD_TYPE_SEARCHID = 1;
    public static final int LOAD_TYPE_FAV = 2;
    public static final int LOAD_TYPE_OWN = 3;


    public static final String ARG_DATA = "data";
    public static final String ARG_TITLE = "title";
    private String fragmentTitle = null;

    private ActionBar actionBar = null;

    private ListView adListView = null;
    /**
     * Created once in preconfigure and handed to the adapter. After that it is only cleared and
     * refilled, never reassigned, so the adapter keeps showing this same list.
     */
    private ArrayList<AdItem> items = null;
    /**
     * Unfiltered snapshot of the last merged result. refreshFilter starts from it, so it must be
     * set before refreshFilter runs.
     */
    private ArrayList<AdItem> originalItems = null;
    private AdItemsAdapter adapter = null;
    /**
     * Merge buffer. As a TreeSet it keeps rows in AdItem's natural order and keeps only one of any
     * rows that compare equal.
     */
    private SortedSet<AdItem> tempItems = null;
    private ImageView emptyDataImage = null;
    private SwipeRefreshLayout swiperefreshlayout = null;

    /**
     * The JSON body of a search. It is set only for LOAD_TYPE_SEARCHID and parsed just before it
     * is posted.
     */
    private String dataRequest = "";
    /**
     * Photos keyed by advert id. It exists only for own ads, where it is created in preconfigure,
     * filled in loadInBackground and passed to the adapter.
     */
    private HashMap<Long, ArrayList<AdvertPhoto>> advertphotos = null;

    /**
     * Ids passed to AsyncUITask and handed back to preconfigure, loadInBackground and updateUI so
     * they can tell which load they serve.
     */
    private static final int CALLBACK_LOAD_DEFAULT = 0;
    private static final int CALLBACK_LOADFROMCACHE = 1;
    private static final int CALLBACKID_LOAD_MORE = 2;

    /**
     * These stay at -1 until onCreate reads the arguments. categoryId is set only for category
     * lists.
     */
    private int loadType = -1;
    private long categoryId = -1;

    /**
     * Last values reported by onScroll. onScrollStateChanged reads them to decide whether the
     * bottom has been reached.
     */
    private int list_visibleitem = 0;
    private int list_visibleitemCount;
    private int list_visibleitemTotal;
    /**
     * Paging window sent as startindex and endindex. Each load-more moves it up by ten: 0–10, then
     * 10–20, then 20–30. onRefresh resets it to 0–10.
     */
    private int latest_start_index = 0;
    private int latest_end_limit = 10;

    /**
     * The first visible row when a load-more began. The list is scrolled back to it after the
     * merge.
     */
    private int cached_selection = 0;
    /**
     * True while a load-more is running. While it is set, a merge adds to the current rows; when
     * it is false, the merge replaces them.
     */
    private boolean loadMoreFlag = false;

    /**
     * Set when a load-more request is queued and cleared by its result, a failure, a valid cache
     * or a refresh. It keeps idle scroll events from queueing a second request.
     */
    private boolean isLoading = false;

    /**
     * Footer row used as a load-more indicator. It is inflated once and survives view re-creation,
     * and it is visible only while a load-more runs.
     */
    private View footerLoadMore = null;

    /**
     * Sort and filter choices used by refreshFilter. They are loaded from and saved to the
     * "APP_GLOBAL" preferences.
     */
    private int selectedFilterIndex = 0;
    private boolean filterOnlyPhotos = false;
    private boolean filterOnlyPrice = false;

    private static final int MENU_PRICE_ASC = 1;
    private static final int MENU_PRICE_DESC = 2;
    private static final int MENU_DATE_LATEST = 3;


    /**
     * Builds a fragment that posts JsonRequest to the search endpoint. The title is stored but
     * replaced by "Please wait..." until results arrive.
     */
    public static AdvertListFragment newInstanceBySearchResult(String title, String JsonRequest) {
        AdvertListFragment fragment = new AdvertListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_LOAD_TYPE, LOAD_TYPE_SEARCHID);
        bundle.putString(ARG_DATA, JsonRequest);
        bundle.putString(ARG_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a fragment listing one category's ads. This is the only load type that pages and
     * responds to pull-to-refresh.
     */
    public static AdvertListFragment newInstanceByCategory(String title, long categoryid) {
        AdvertListFragment fragment = new AdvertListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_LOAD_TYPE, LOAD_TYPE_CATEGORYID);
        bundle.putLong(ARG_CATEGORYID, categoryid);
        bundle.putString(ARG_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a fragment listing starred ads read from the local DB, twenty at most.
     */
    public static AdvertListFragment newInstanceByFavorites(String title) {
        AdvertListFragment fragment = new AdvertListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_LOAD_TYPE, LOAD_TYPE_FAV);
        bundle.putString(ARG_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a fragment listing the user's own ads from the local DB. Tapping a row opens it for
     * editing instead of viewing.
     */
    public static AdvertListFragment newInstanceByOwnAds(String title) {
        AdvertListFragment fragment = new AdvertListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_LOAD_TYPE, LOAD_TYPE_OWN);
        bundle.putString(ARG_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    public AdvertListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must come from a newInstance factory. getInt without a default gives 0,
        // which is the category type.
        Bundle bundle = getArguments();
        fragmentTitle = bundle.getString(ARG_TITLE);
        loadType = bundle.getInt(ARG_LOAD_TYPE);
        if (loadType == LOAD_TYPE_CATEGORYID)
            categoryId = bundle.getLong(ARG_CATEGORYID);
        if (loadType == LOAD_TYPE_SEARCHID)
            dataRequest = bundle.getString(ARG_DATA);

        // Records an analytics event that carries the load type as a string.
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("LOADTYPE", String.valueOf(loadType));
        FlurryAgent.onEvent("ADLIST", eventParams);

        this.setHasOptionsMenu(true);

        // Restores the last sort and filter choices, which every instance shares through the same
        // preference keys.
        SharedPreferences prefs = this.getActivity().getSharedPreferences("APP_GLOBAL", Activity.MODE_PRIVATE);
        selectedFilterIndex = prefs.getInt("FILTERINDEX", 0);
        filterOnlyPhotos = prefs.getBoolean("PHOTOONLY", false);
        filterOnlyPrice = prefs.getBoolean("PRICEONLY", false);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_advertlist, container, false);
        adListView = (ListView) v.findViewById(R.id.adListView);
        emptyDataImage = (ImageView) v.findViewById(R.id.emptysetimgview);

        swiperefreshlayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);

        swiperefreshlayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        // The host must be an ActionBarActivity, or this cast throws.
        actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On a re-created view the footer is reused but attached again to the new ListView.
        if (footerLoadMore == null) {
            footerLoadMore = inflater.inflate(R.layout.loadmorelistitem, adListView, false);
            footerLoadMore.setVisibility(View.GONE);
        }

        // The footer is added before the adapter is set in preconfigure. It sits after all data
        // rows, so data positions still start at the header count.
        adListView.addFooterView(footerLoadMore);

        actionBar.setSubtitle(fragmentTitle);
        // A search keeps this placeholder until the tag 13 result sets "Search Results".
        if (loadType == AdvertListFragment.LOAD_TYPE_SEARCHID) {
            actionBar.setSubtitle("Please wait...");
        }


        // Starts the first load with CALLBACK_LOAD_DEFAULT. preconfigure builds the adapter and
        // listeners for that id.
        new AsyncUITask(this, CALLBACK_LOAD_DEFAULT).execute();
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.adlist_menu, menu);
    }

    /**
     * Home turns off the up arrow and finishes the whole activity, not just this fragment. The
     * filter item opens the dialog, and anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        if (item.getItemId() == android.R.id.home) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getActivity().finish();
            isHandled = true;
            return isHandled;
        }

        if (item.getItemId() == R.id.menu_filter) {
            showFilterOptions();
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }


        return isHandled;
    }

    /**
     * Removes any fragment still under the "dialog" tag, then shows a FilterFragment bound to this
     * fragment, so its OK and reset buttons call onDialogOkClicked and onDialogResetClicked.
     */
    private void showFilterOptions() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = FilterFragment.newInstance(this);
        newFragment.show(getFragmentManager(), "dialog");
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("VIK", "TabBasicInfoFragment fragment attach");
    }

    /**
     * Clears the tabs and subtitle this screen used and detaches from the shared DataUpdater so
     * later results no longer reach this fragment.
     */
    public void onDetach() {
        super.onDetach();
        if (actionBar != null) {
            actionBar.removeAllTabs();
            actionBar.setSubtitle("");
        }
        ((Application) getActivity().getApplication()).getDataUpdater().detachListener(this);
    }

    /**
     * The default id wires the list: adapter, click handling and scroll paging. The load-more id
     * only marks a load-more as running and shows the footer.
     */
    @Override
    public void preconfigure(int callbackid) {
        if (callbackid == CALLBACK_LOAD_DEFAULT) {
            // items is kept if it already exists, so a re-created view shows the same list object.
            if (items == null)
                items = new ArrayList<AdItem>();

            // Only own ads get a photo map. Other adapters receive null.
            if (loadType == LOAD_TYPE_OWN) {
                advertphotos = new HashMap<Long, ArrayList<AdvertPhoto>>();
                adapter = new AdItemsAdapter(getActivity(), items, advertphotos);
            } else
                adapter = new AdItemsAdapter(getActivity(), items, null);

            adListView.setAdapter(adapter);
            adListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (loadType != LOAD_TYPE_OWN) {
                        // Subtracting the header count turns a ListView position into an index
                        // into items. Because items holds the filtered, sorted rows the adapter
                        // shows, the index matches what was tapped.
                        AdItem item = items.get(position - adListView.getHeaderViewsCount());


                        // Opens the advert by its id as a string, logs an "AD" event and replaces
                        // the container so back returns to this list.
                        Fragment fragment = AdvertFragment.newInstance(String.valueOf(item.getId()));

                        Map<String, String> eventParams = new HashMap<String, String>();
                        eventParams.put("ADID", String.valueOf(item.getId()));
                        FlurryAgent.onEvent("AD", eventParams);

                        FragmentManager fragmentManager = getFragmentManager();
                        fragmentManager.beginTransaction().
                                replace(R.id.container, fragment).addToBackStack(null).commit();
                    } else {
                        AdItem item = items.get(position - adListView.getHeaderViewsCount());


                        // Own ads open the posting screen in "update" mode, with the advert id,
                        // its category id and the category name looked up from the DB.
                        Fragment fragment = PostAdvertFragment.newInstance();
                        long categoryid = item.getCategoryid();
                        String category = DB.getInstance(getActivity()).getCategoryName(item.getCategoryid());
                        String title = item.getTitle();

                        Log.i("SVS", "title " + title + " category " + category + " idd " + categoryid);

                        Bundle bundle = new Bundle();
                        bundle.putLong("selectedcategoryid", categoryid);
                        bundle.putString("selectedcategory", category);
                        bundle.putString("selectedtitle", category);
                        bundle.putString("screentype", "update");
                        bundle.putLong("adid", item.getId());
                        fragment.setArguments(bundle);
                        FragmentManager fragmentManager = getFragmentManager();
                        fragmentManager.beginTransaction().
                                replace(R.id.container, fragment).addToBackStack(null).commit();
                    }
                }
            });
            // Paging and pull-to-refresh both rely on this listener.
            adListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    boolean enable = false;
                    // Pull-to-refresh stays enabled only while the first row is shown with its top
                    // at the list's top edge, so a pull in mid-list scrolls instead of refreshing.
                    if (adListView != null && adListView.getChildCount() > 0) {
                        // check if the first item of the list is visible
                        boolean firstItemVisible = adListView.getFirstVisiblePosition() == 0;
                        // check if the top of the first item is visible
                        boolean topOfFirstItemVisible = adListView.getChildAt(0).getTop() == 0;
                        // enabling or disabling the refresh layout
                        enable = firstItemVisible && topOfFirstItemVisible;


                    }
                    // With no child views the flag stays false, which disables refresh on an empty
                    // list.
                    swiperefreshlayout.setEnabled(enable);

                    // The check fires once scrolling stops with the last visible row at or past
                    // the total count. That total includes the footer, e.g. first 5 + 6 visible
                    // >= 11. Only a category's ads come in pages.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && loadType == LOAD_TYPE_CATEGORYID)
                        if (!isLoading && (list_visibleitem + list_visibleitemCount) >= (list_visibleitemTotal)) {
                            int loadMoreCount = 10;
                            // The window moves only when a request goes out. While isLoading is
                            // set, the idle event is ignored.
                            latest_start_index = latest_end_limit;
                            latest_end_limit = latest_end_limit + loadMoreCount;
                            cached_selection = list_visibleitem;

                            new AsyncUITask(AdvertListFragment.this, CALLBACKID_LOAD_MORE).execute();
                        }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // These only record the values. The decision waits until scrolling goes idle.
                    list_visibleitem = firstVisibleItem;
                    list_visibleitemCount = visibleItemCount;
                    list_visibleitemTotal = totalItemCount;
                }
            });

        } else if (callbackid == CALLBACKID_LOAD_MORE) {
            // Marks the coming merge as an append and shows the spinner footer until the tag 5
            // result or a failure hides it.
            loadMoreFlag = true;
            footerLoadMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void loadInBackground(int callbackid) {
        if (callbackid == CALLBACK_LOAD_DEFAULT) {
            Application application = (Application) getActivity().getApplication();
            DataUpdater updater = application.getDataUpdater();
            // The listener is attached before the URL is queued, so the tag 5 result or cache
            // notice reaches this fragment.
            if (loadType == LOAD_TYPE_CATEGORYID) {
                updater.attachListener(this);
                updater.addDownloadUrl("ads/" + categoryId, 5, "GET", true);
                Log.i("SVS", "URL added ");
            } else if (loadType == LOAD_TYPE_FAV) {
                // The DB rows go through a TreeSet, so updateUI receives them in AdItem order and
                // without duplicates.
                ArrayList<AdItem> temp = DB.getInstance(getActivity()).getStarredAdItems(0, 20);
                tempItems = new TreeSet<AdItem>();
                tempItems.addAll(temp);

            } else if (loadType == LOAD_TYPE_OWN) {
                // Each own advert's local photos are stored in advertphotos under its id before
                // the rows are added to tempItems.
                ArrayList<AdItem> temp = DB.getInstance(getActivity()).getLocalAdItems(0, 20);
                tempItems = new TreeSet<AdItem>();
                for (AdItem item : temp) {
                    ArrayList<AdvertPhoto> tmpLocalMedia = DB.getInstance(getActivity()).retrieveLocalMediaItem(String.valueOf(item.getId()));
                    advertphotos.put(item.getId(), tmpLocalMedia);
                }
                if (temp != null) {
                    Log.i("SVS", "Aditems count " + temp.size());
                    tempItems.addAll(temp);
                    Log.i("SVS", "tempItems count " + tempItems.size());
                }

            } else if (loadType == LOAD_TYPE_SEARCHID) {
                // If dataRequest is not valid JSON, the exception is printed and no request is
                // queued, so the subtitle keeps "Please wait...".
                try {
                    Application mApp = (Application) getActivity().getApplication();
                    DataUpdater d = mApp.getDataUpdater();
                    d.attachListener(this);
                    d.addDownloadUrlWithJson("ads/search", 13, "POST", new JSONObject(dataRequest));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        } else if (callbackid == CALLBACK_LOADFROMCACHE) {
            // A cache load replaces rows: clearing the flag makes updateUI clear items before the
            // merge. It reads up to twenty rows for the category.
            loadMoreFlag = false;
            if (loadType == LOAD_TYPE_CATEGORYID) {
                ArrayList<AdItem> temp = DB.getInstance(getActivity()).getAdItems(0, 20, String.valueOf(categoryId));
                tempItems = new TreeSet<AdItem>();
                tempItems.addAll(temp);
            }
        } else if (callbackid == CALLBACKID_LOAD_MORE) {
            Log.i("SVS", "We need to pull new content");

            // The window set by onScrollStateChanged is sent as query parameters. For example, the
            // first load-more asks for startindex 10 and endindex 20.
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("startindex", String.valueOf(latest_start_index)));
            params.add(new BasicNameValuePair("endindex", String.valueOf(latest_end_limit)));

            Application application = (Application) getActivity().getApplication();
            DataUpdater updater = application.getDataUpdater();

            // Set here as the request goes out and cleared by whichever callback ends it.
            isLoading = true;
            updater.attachListener(this);
            updater.addDownloadUrlWithMap("ads/" + categoryId, 5, "GET", params);
        }
    }

    /**
     * Each change is posted to the main looper, and posts on one looper run in order. The merge
     * runnable therefore runs before the empty-state runnable below, which then sees the merged
     * count.
     */
    @Override
    public void updateUI(int callbackid) {
        // A cache load shows its rows as the first load does.
        if (callbackid == CALLBACK_LOAD_DEFAULT || callbackid == CALLBACK_LOADFROMCACHE) {
            if (loadType == LOAD_TYPE_CATEGORYID || loadType == LOAD_TYPE_FAV || loadType == LOAD_TYPE_OWN) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tempItems != null) {
                            adapter.notifyDataSetInvalidated();
                            // When not appending, the old rows are dropped first, so the union
                            // below holds only the new rows.
                            if (!loadMoreFlag)
                                items.clear();
                            // When appending, the current rows join the new ones in the TreeSet.
                            // Ten shown rows plus ten loaded rows give at most twenty, fewer where
                            // rows compare equal.
                            if (items.size() > 0) {
                                tempItems.addAll(items);
                            }
                            items.clear();
                            items.addAll(tempItems);
                            // The snapshot is taken before refreshFilter, which rebuilds items
                            // from it.
                            originalItems = new ArrayList<AdItem>(items);
                            refreshFilter();

                        }
                        // Like the tag 5 result, this ends a refresh.
                        swiperefreshlayout.setRefreshing(false);
                        swiperefreshlayout.setEnabled(true);
                    }
                });

            }
        } else if (callbackid == CALLBACKID_LOAD_MORE) {
            // After the merge the list jumps back to the row that was first visible when the
            // load-more began, so the view does not return to the top.
            if (loadType == LOAD_TYPE_CATEGORYID) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tempItems != null) {
                            adapter.notifyDataSetInvalidated();
                            items.addAll(tempItems);
                            refreshFilter();
                            adListView.setSelection(cached_selection);
                        }
                    }
                });

            }
        }
        // The list is hidden and a load-type image is shown when no rows are left. For example,
        // starred ads with no rows show emptydatasetfav. This count is taken after filtering, so a
        // filter that drops every row also shows the image.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (items.size() == 0) {
                    switch (loadType) {
                        case LOAD_TYPE_CATEGORYID:
                        case LOAD_TYPE_SEARCHID:
                            emptyDataImage.setImageResource(R.drawable.emptycategory);
                            break;
                        case LOAD_TYPE_FAV:
                            emptyDataImage.setImageResource(R.drawable.emptydatasetfav);
                            break;
                        case LOAD_TYPE_OWN:
                            emptyDataImage.setImageResource(R.drawable.emptysetmanage);
                            break;
                    }
                    adListView.setVisibility(View.GONE);
                    emptyDataImage.setVisibility(View.VISIBLE);

                } else {
                    adListView.setVisibility(View.VISIBLE);
                    emptyDataImage.setVisibility(View.GONE);

                }


            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("SVS", "Activity result");

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Category results with tag 5 are merged into the list. Search results with tag 13 replace it.
     * After either, the empty state is updated on the main looper.
     */
    @Override
    public void onDataLoadedSuccessfully(final Object parsedObject, final int tag) {
        Log.i("SVS", "Yep we did receive on the networkoperationlistener");
        if (tag == 5) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The parsed result for both tags is cast to a SortedSet of AdItem, so the
                    // parser must produce one or this cast throws.
                    SortedSet<AdItem> tempItems = (SortedSet<AdItem>) parsedObject;

                    adapter.notifyDataSetInvalidated();
                    // A refresh or first load replaces the rows. A load-more keeps them for the
                    // union below.
                    if (!loadMoreFlag)
                        items.clear();

                    // The field is reused as the merge buffer and cleared first, so rows from an
                    // earlier load do not leak in.
                    if (AdvertListFragment.this.tempItems == null)
                        AdvertListFragment.this.tempItems = new TreeSet<AdItem>();

                    AdvertListFragment.this.tempItems.clear();
                    if (items.size() > 0) {
                        AdvertListFragment.this.tempItems.addAll(items);
                    }
                    AdvertListFragment.this.tempItems.addAll(tempItems);


                    items.clear();
                    items.addAll(AdvertListFragment.this.tempItems);
                    // The merged rows become the unfiltered snapshot, then the current sort and
                    // filters are applied.
                    originalItems = new ArrayList<AdItem>(items);
                    refreshFilter();


                    // This restores the row saved when a load-more began. After a refresh
                    // cached_selection still holds the last saved row.
                    adListView.setSelection(cached_selection);


                    // The footer hides only after a load-more. Both flags are then cleared so the
                    // next idle scroll at the bottom may page again.
                    if (loadMoreFlag)
                        footerLoadMore.setVisibility(View.GONE);


                    loadMoreFlag = false;
                    isLoading = false;


                    swiperefreshlayout.setRefreshing(false);
                    swiperefreshlayout.setEnabled(true);
                }
            });

        } else if (tag == 13) {
            // Search results replace items outright, without merging, and the subtitle changes
            // from the placeholder.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    actionBar.setSubtitle("Search Results");
                    SortedSet<AdItem> tempItems = (SortedSet<AdItem>) parsedObject;

                    adapter.notifyDataSetInvalidated();

                    items.clear();
                    items.addAll(tempItems);
                    originalItems = new ArrayList<AdItem>(items);
                    refreshFilter();
                }
            });

        }

        // Same empty-state check as in updateUI, posted after the result runnable so it counts the
        // merged rows.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (items.size() == 0) {
                    switch (loadType) {
                        case LOAD_TYPE_CATEGORYID:
                        case LOAD_TYPE_SEARCHID:
                            emptyDataImage.setImageResource(R.drawable.emptycategory);
                            break;
                        case LOAD_TYPE_FAV:
                            emptyDataImage.setImageResource(R.drawable.emptydatasetfav);
                            break;
                        case LOAD_TYPE_OWN:
                            emptyDataImage.setImageResource(R.drawable.emptysetmanage);
                            break;
                    }
                    adListView.setVisibility(View.GONE);
                    emptyDataImage.setVisibility(View.VISIBLE);

                } else {
                    adListView.setVisibility(View.VISIBLE);
                    emptyDataImage.setVisibility(View.GONE);

                }


            }
        });
    }

    @Override
    public void onNetworkFail(int tag) {
        // Clearing isLoading lets the next idle scroll at the bottom retry. A failed load-more
        // hides its footer and clears loadMoreFlag, and a failed refresh ends its spinner and
        // allows another pull, as their results would.
        isLoading = false;
        if (tag == 5) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    footerLoadMore.setVisibility(View.GONE);
                    loadMoreFlag = false;
                    swiperefreshlayout.setRefreshing(false);
                    swiperefreshlayout.setEnabled(true);
                }
            });
        }
    }

    /**
     * A valid cache ends any pending request. For tag 5 the category rows are then read from the
     * DB through the cache callback path.
     */
    @Override
    public void onCacheValid(int tag) {
        isLoading = false;
        if (tag == 5) {
            new AsyncUITask(this, CALLBACK_LOADFROMCACHE).execute();
        }
    }

    /**
     * Only a category list queues a new request. For the other types nothing is requested here.
     */
    @Override
    public void onRefresh() {
        Log.i("RBT", "Refreshing");
        // A refresh starts from scratch: the paging window goes back to the first page and the
        // merge replaces rows instead of appending them.
        latest_start_index = 0;
        latest_end_limit = 10;
        this.loadMoreFlag = false;
        this.isLoading = false;
        swiperefreshlayout.setEnabled(false);
        // Disable the pull refresh while the refresh
        // is in progress
        if (loadType == LOAD_TYPE_CATEGORYID) {
            // Tag 5 sends the result to the same merge as a first load. Since loadMoreFlag was
            // cleared, the rows are replaced.
            Application application = (Application) getActivity().getApplication();
            DataUpdater updater = application.getDataUpdater();
            updater.attachListener(this);
            updater.addDownloadUrl("ads/" + categoryId, 5, "GET", true);
            Log.i("SVS", "URL added ");
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 5000);

    }


    /**
     * The choices are saved under the keys onCreate reads, so they carry over to the next list,
     * and are then applied to the rows already loaded.
     */
    @Override
    public void onDialogOkClicked(int radioSelected, boolean isPhoto, boolean isPrice) {
        SharedPreferences prefs = this.getActivity().getSharedPreferences("APP_GLOBAL", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("FILTERINDEX", radioSelected);
        editor.putBoolean("PHOTOONLY", isPhoto);
        editor.putBoolean("PRICEONLY", isPrice);
        editor.commit();
        selectedFilterIndex = radioSelected;
        filterOnlyPhotos = isPhoto;
        filterOnlyPrice = isPrice;
        refreshFilter();
    }

    /**
     * Resets to the latest-date sort with both filters off, saves that, and reapplies it to the
     * rows already loaded.
     */
    @Override
    public void onDialogResetClicked() {
        selectedFilterIndex = 0;
        filterOnlyPhotos = false;
        filterOnlyPrice = false;

        SharedPreferences prefs = this.getActivity().getSharedPreferences("APP_GLOBAL", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("FILTERINDEX", selectedFilterIndex);
        editor.putBoolean("PHOTOONLY", filterOnlyPhotos);
        editor.putBoolean("PRICEONLY", filterOnlyPrice);
        editor.commit();
        refreshFilter();
    }

    /**
     * Refills items from originalItems and sorts them by selectedFilterIndex: 0 latest date, 1
     * lowest price, 2 highest price. Any other value keeps the current order. After that, the
     * photo-only and price-only filters keep the matching sorted rows. The sort works on a copy
     * that is written back into the same list the adapter was given.
     */
    private void refreshFilter() {

        // Refilling from originalItems first means each call starts from the full set, so turning
        // a filter off brings its rows back. If no snapshot exists yet, the current rows are used.
        adapter.notifyDataSetInvalidated();
        if (originalItems != null) {
            items.clear();
            items.addAll(originalItems);
        }

        //default is latest date
        if (selectedFilterIndex == 0) {
            // Each branch sorts a copy and writes it back into the same list object, so the
            // adapter still holds it.
            ArrayList<AdItem> temp = new ArrayList<AdItem>(items);
            Collections.sort(temp, new DateComparable());

            items.clear();
            items.addAll(temp);
        } else if (selectedFilterIndex == 1) {
            ArrayList<AdItem> temp = new ArrayList<AdItem>(items);
            Collections.sort(temp, new LowPriceComparable());

            items.clear();
            items.addAll(temp);

        } else if (selectedFilterIndex == 2) {
            ArrayList<AdItem> temp = new ArrayList<AdItem>(items);
            Collections.sort(temp, new HighPriceComparable());

            items.clear();
            items.addAll(temp);

        }

        // Keeps rows whose media list is non-null and not empty. The sorted order is kept, since
        // the copy follows the list.
        if (filterOnlyPhotos) {
            ArrayList<AdItem> temp = new ArrayList<AdItem>();

            for (AdItem item : items) {
                if (item.getMediaItems() != null) {
                    if (item.getMediaItems().size() != 0)
                        temp.add(item);
                }
            }

            items.clear();
            items.addAll(temp);
        }

        // Keeps rows whose display price is non-null and not empty. When both filters are on, a
        // row must pass both.
        if (filterOnlyPrice) {
            ArrayList<AdItem> temp = new ArrayList<AdItem>();

            for (AdItem item : items) {
                if (item.getDisplayPrice() != null) {
                    if (item.getDisplayPrice().length() != 0)
                        temp.add(item);
                }
            }

            items.clear();
            items.addAll(temp);
        }


        // Invalidation above and this change notice together make the adapter redraw from the
        // rebuilt list.
        adapter.notifyDataSetChanged();

    }
}
