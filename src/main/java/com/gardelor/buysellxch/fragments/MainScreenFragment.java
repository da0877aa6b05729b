/*
 * Drives the home screen: a list of the latest ads under a header with category buttons and a
 * featured-ad slider, plus a search box whose suggestions open an ad. Loading goes through
 * AsyncUITask, whose callbacks preconfigure, loadInBackground and updateUI each receive a callback
 * id. That id picks a first load or reload, a refresh, or the next page. The adapter holds the
 * adItems instance, so refreshes and pages change that list in place. onResume starts a load,
 * scrolling to the bottom starts a page, and DataUpdater success callbacks start a refresh;
 * onDestroyView drops the adapter so the next load rebuilds header and adapter.
 */
package com.gardelor.buysellxch.fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.gardelor.buysellxch.Application;
import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.adapters.AutoCompleteSearchAdapter;
import com.gardelor.buysellxch.adapters.MainScreenViewAdapter;
import com.gardelor.buysellxch.helpers.AdHelper;
import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.interfaces.NetworkOperationListener;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.server.DB;
import com.gardelor.buysellxch.threads.AsyncUITask;
import com.gardelor.buysellxch.threads.DataUpdater;
import com.gardelor.buysellxch.views.DelayedAutoCompleteTextView;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import java.io.File;
import java.util.ArrayList;

public class MainScreenFragment extends Fragment implements AsyncUITask.IUIExpensiveTask, BaseSliderView.OnSliderClickListener, NetworkOperationListener, BaseSliderView.ImageLoadListener {

    /**
     * Callback ids handed to each AsyncUITask; preconfigure, loadInBackground and updateUI branch
     * on them: first load or reload of the list, refresh after new data arrives, and appending the
     * next page.
     */
    private static final int CALLBACKID_LOADADS = 1;
    private static final int CALLBACKID_DATA_REFRESH = 2;
    private static final int CALLBACKID_LOAD_MORE = 3;
    /**
     * Minimum number of characters typed before the search box asks its adapter for suggestions,
     * here three.
     */
    private static final int THRESHOLD = 3;
    /**
     * Header added to the list last time, kept so the next initialiseHeaderView can remove it
     * before adding a new one.
     */
    private View oldHeaderView = null;
    private ListView listView;
    /**
     * The list instance the adapter displays; once the adapter exists it is only cleared and
     * refilled or appended, never replaced.
     */
    private ArrayList<AdItem> adItems;
    /**
     * Ads read by loadInBackground, put into adItems by updateUI on the UI thread.
     */
    private ArrayList<AdItem> loadedAds;
    /**
     * Null until a first load that has ads, and again after onDestroyView; every load path
     * branches on whether it is set.
     */
    private MainScreenViewAdapter adapter;
    private DelayedAutoCompleteTextView searchBox;
    private AutoCompleteSearchAdapter searchAdapter;
    /**
     * Backing list handed to the search adapter when the search box is set up.
     */
    private ArrayList<AdItem> searchResults = new ArrayList<AdItem>();
    /**
     * Paging window passed to retrieveLatestAds: first row and row count. Each load-more moves
     * start on by the count of 10, e.g. 0,10 becomes 10,10, then 20,10. A reload reads every row
     * loaded so far, from the first.
     */
    private int latest_start_index=0;
    private int latest_end_limit = 10;
    /**
     * First visible position when a page load was started; after the page is appended the list is
     * moved to one past it.
     */
    private int cached_selection=0;
    /**
     * Latest first visible position, visible count and total count (header views included)
     * reported by onScroll, read when scrolling stops.
     */
    private int list_visibleitem,list_visibleitemCount,list_visibleitemTotal;

    public static MainScreenFragment newInstance() {
        MainScreenFragment fragment = new MainScreenFragment();
        return fragment;
    }

    public MainScreenFragment() {
        // Required empty public constructor
    }

    /**
     * Joins the application's DataUpdater so onDataLoadedSuccessfully hears its loads; onDestroy
     * leaves it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataUpdater dataUpdater = ((Application) getActivity().getApplication()).getDataUpdater();
        dataUpdater.attachListener(this);
        Log.i("SVS", "MainFragment create");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_launcher, container, false);
        listView = (ListView) view.findViewById(R.id.mainlistview);
        // Each new view starts at the first page; the adapter is null at this point, so the next
        // load reads this window fresh.
        latest_start_index=0;
        latest_end_limit=10;
        setupIntelligentSearch(view);
        return view;
    }

    /**
     * Wires the search box: suggestions come from AutoCompleteSearchAdapter over searchResults, a
     * progress bar shows while they load, and a picked suggestion opens that ad.
     */
    private void setupIntelligentSearch(View v) {
        searchBox = (DelayedAutoCompleteTextView) v.findViewById(R.id.searchBox);
        searchBox.setThreshold(THRESHOLD);
        searchAdapter = new AutoCompleteSearchAdapter(getActivity(), searchResults);
        searchBox.setAdapter(searchAdapter);
        searchBox.setDropDownHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        searchBox.setLoadingIndicator(
                (ProgressBar) v.findViewById(R.id.pb_loading_indicator));
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdItem item = (AdItem)parent.getItemAtPosition(position);
                searchBox.setText("");
                // Hide the keyboard if a view has focus
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                            focusedView.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // The ad id goes to AdvertFragment as a string; replacing the container and adding
                // to the back stack lets Back return here.
                Fragment fragment = AdvertFragment.newInstance(String.valueOf(item.getId()));
                getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle("Home");
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle("");
        Log.i("VIK","on Resume");
        // Every resume starts a load; if the adapter survived, this rereads all rows loaded so far
        // instead of rebuilding the screen.
        new AsyncUITask(this, CALLBACKID_LOADADS).execute();
    }

    /**
     * Builds a fresh header (category menu and featured slider) and swaps it for the previous one,
     * so repeated first loads never stack two headers.
     */
    private void initialiseHeaderView(){
        Log.i("SVS", "Header View initialising..");
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.mainscreenheaderlayout, null);
        initialiseMenu(headerView);
        initialiseFeaturedAds(headerView);
        if(oldHeaderView!=null){
            listView.removeHeaderView(oldHeaderView);
        }
        oldHeaderView = headerView ;
        listView.addHeaderView(oldHeaderView) ;
        Log.i("SVS", "Header View Initialised");
    }

    /**
     * Each category button opens CategoriesFragment with a title prefix and a category id as a
     * string; the all-categories row passes "-1".
     */
    private void initialiseMenu(View v) {
        final Button btnsale = (Button) v.findViewById(R.id.btnsale) ;
        btnsale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment ;
                fragment = CategoriesFragment.newInstance("Sale > ", String.valueOf(1));
                getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        });
        Button btnProperty = (Button) v.findViewById(R.id.btnProperty) ;
        btnProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment ;
                fragment = CategoriesFragment.newInstance("Property > ", String.valueOf(3));
                getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        });
        Button btnMotors = (Button) v.findViewById(R.id.btnMotors) ;
        btnMotors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment ;
                fragment = CategoriesFragment.newInstance("Motor > ", String.valueOf(2));
                getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        });
        Button btnCommunity = (Button) v.findViewById(R.id.btnCommunity) ;
        btnCommunity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment ;
                fragment = CategoriesFragment.newInstance("Community > ",String.valueOf(5));
                getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        });
        Button btnServices = (Button) v.findViewById(R.id.btnServices) ;
        btnServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment ;
                fragment = CategoriesFragment.newInstance("Services > ",String.valueOf(6));
                getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        });
        Button btnJobs = (Button) v.findViewById(R.id.btnJobs) ;
        btnJobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment ;
                fragment = CategoriesFragment.newInstance("Jobs > ",String.valueOf(4));
                getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        });
        LinearLayout ly = (LinearLayout) v.findViewById(R.id.btnAllCategories);
        ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment ;
                fragment = CategoriesFragment.newInstance("All > ",String.valueOf(-1));
                getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        });
    }

    /**
     * Sizes the featured slider to the screen width at the golden ratio and fills it from up to
     * ten featured ads in the local database, or shows a default image when there are none.
     */
    private void initialiseFeaturedAds(View v) {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        int width = 0;
        // getSize needs API level HONEYCOMB_MR2; older devices fall back to the deprecated
        // getWidth.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth(); // Deprecated
        }
        double aspect_ratio = 1.618;
        SliderLayout featuredSlider = (SliderLayout) v.findViewById(R.id.imageSlider);
        ViewGroup.LayoutParams params = featuredSlider.getLayoutParams();
        params.width = width;
        // Height is width divided by 1.618, truncated: a 1080 px wide screen gives 1080 / 1.618 =
        // 667.49, so 667 px.
        params.height = (int) (width / aspect_ratio);
        Log.i("VIK","width "+width+" and height "+params.height);
        featuredSlider.setLayoutParams(params);
        v.findViewById(R.id.defaultImage).setVisibility(View.GONE);
        featuredSlider.setVisibility(View.VISIBLE);
        ArrayList<AdItem> featuredAds = DB.getInstance(getActivity()).getFeaturedMenuAds(0, 10);
        // With no featured ads the default image replaces the slider.
        if (featuredAds.size() == 0) {
            ((ImageView)v.findViewById(R.id.defaultImage)).setImageResource(R.drawable.default_featured);
            v.findViewById(R.id.defaultImage).setVisibility(View.VISIBLE);
            featuredSlider.setVisibility(View.GONE);
        } else {
            for (AdItem item : featuredAds) {
                TextSliderView textSliderView = new TextSliderView(getActivity());
                textSliderView.description(item.getTitle() + "\r\n" + item.getDisplayPrice());
                // Ads without media get no slide, so the slider can hold fewer slides than there
                // are featured ads.
                if (item.getMediaItems() != null && item.getMediaItems().size() > 0) {
                    // Images are cached under the MD5 of the first media URL; an existing file is
                    // shown from disk, otherwise the slide loads from the URL.
                    String imageFileName = Helper.md5(item.getMediaItems().get(0).getMediaUrl());
                    try {
                        String foldername = Helper.getStoragePath(getActivity());
                        File imageFile = new File(foldername, imageFileName);
                        if (imageFile.exists()) {
                            textSliderView.image(imageFile);
                        } else {
                            textSliderView.image(item.getMediaItems().get(0).getMediaUrl());
                        }
                        textSliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop).setOnSliderClickListener(this);
                        textSliderView.setOnImageLoadListener(this);
                        textSliderView.bundle(new Bundle());
                        // onSliderClick reads "adid" from this bundle to open the ad.
                        textSliderView.getBundle().putLong("adid", item.getId());
                        textSliderView.getBundle().putLong("categoryid", item.getCategoryid());
                        textSliderView.getBundle().putString("adtitle", item.getTitle());
                        featuredSlider.addSlider(textSliderView);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            featuredSlider.setPresetTransformer(SliderLayout.Transformer.Default);
            featuredSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            featuredSlider.setCustomAnimation(new DescriptionAnimation());
            // Sets 4000 ms as the period between slides.
            featuredSlider.setDuration(4000);
        }
    }

    /**
     * For all three ids the step is the same: an existing adapter is told its data is invalid
     * before the load begins.
     */
    @Override
    public void preconfigure(int callbackid) {
        if (callbackid == CALLBACKID_LOADADS) {
            if (adapter != null) {
                adapter.notifyDataSetInvalidated();
            }
        } else if (callbackid == CALLBACKID_DATA_REFRESH) {
            if (adapter != null) {
                adapter.notifyDataSetInvalidated();
            }
        } else if (callbackid == CALLBACKID_LOAD_MORE) {
            if (adapter != null) {
                adapter.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * First load reads one page straight into adItems. Once an adapter exists, results go to
     * loadedAds and cover every row from 0 to the end of the current window: start 20 with limit
     * 10 reads from row 0, 30 rows.
     */
    @Override
    public void loadInBackground(int callbackid) {
        if (callbackid == CALLBACKID_LOADADS) {
            if (adapter == null) {
                adItems = AdHelper.retrieveLatestAds(getActivity(), latest_start_index, latest_end_limit);
            } else {
                // Contents are replaced in place (in updateUI) because the adapter holds this same
                // list instance. Assigning a new list would leave the adapter showing stale items.
                loadedAds = AdHelper.retrieveLatestAds(getActivity(), 0, latest_start_index + latest_end_limit);
            }
        } else if (callbackid == CALLBACKID_DATA_REFRESH) {
            // A refresh rereads the same span as a reload, every row loaded so far.
            loadedAds = AdHelper.retrieveLatestAds(getActivity(), 0, latest_start_index + latest_end_limit);
        }
        else if (callbackid==CALLBACKID_LOAD_MORE) {
            int oldSize = adItems.size();
            // Reads only the new page at the window the scroll listener already moved on; updateUI
            // appends it.
            loadedAds = AdHelper.retrieveLatestAds(getActivity(), latest_start_index, latest_end_limit);
            int newsize = adItems.size();
            if (!(oldSize > newsize)) {
                // here we would like to pull more data from server to show it in the list
                Log.i("SVS", "We need to pull new content");
            }
        }
    }

    @Override
    public void updateUI(int callbackid) {
        if (callbackid == CALLBACKID_LOADADS) {
            // No adapter means a first load or a view rebuilt after onDestroyView, so header,
            // adapter and listeners are built. If adItems is null no adapter is set, and later
            // loads keep taking this branch.
            if (adapter == null) {
                Log.i("VIK","initialiseHeaderView being called");
                initialiseHeaderView();
                if (adItems != null) {
                    adapter = new MainScreenViewAdapter(getActivity(), adItems);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(itemClickListener);
                }
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                            // Fires once scrolling stops with the last row visible: first 5 plus
                            // count 6 reaches total 11. The start moves on by the limit before the
                            // task runs, so loadInBackground reads the following window.
                            if(list_visibleitem+list_visibleitemCount>=list_visibleitemTotal)
                            {
                                latest_start_index=latest_start_index+latest_end_limit ;
                                cached_selection = list_visibleitem;
                                new AsyncUITask(MainScreenFragment.this,CALLBACKID_LOAD_MORE).execute();
                            }
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view,
                                         int firstVisibleItem,
                                         int visibleItemCount,
                                         int totalItemCount) {
                        list_visibleitem=firstVisibleItem ;
                        list_visibleitemCount=visibleItemCount ;
                        list_visibleitemTotal=totalItemCount ;
                    }
                });
            } else {
                // A reload refills the adapter's own list instance from loadedAds rather than
                // swapping lists.
                adItems.clear();
                adItems.addAll(loadedAds);
                adapter.notifyDataSetChanged();
            }
        } else if (callbackid == CALLBACKID_DATA_REFRESH) {
            // A refresh replaces the contents; with no adapter it falls through to the first-load
            // path, which builds the adapter over these items.
            adItems.clear();
            adItems.addAll(loadedAds);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }else{
                updateUI(CALLBACKID_LOADADS);
            }
        } else if(callbackid==CALLBACKID_LOAD_MORE){
            // The new page is appended and the list moves to cached_selection + 1: first visible
            // 12 when the load fired gives position 13.
            adItems.addAll(loadedAds);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                listView.setSelection(cached_selection+1);
            }
            else{
                Log.e("SVS","error in load more");
                updateUI(CALLBACKID_LOADADS);
            }
        }
    }

    /**
     * List positions count header views first, so the header count is subtracted: with one header,
     * position 3 is adItems index 2. The size check ignores positions past the end of the list.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int headercount = listView.getHeaderViewsCount();
            Log.i("SVS","Size "+adItems.size() +" position "+position  +" header "+headercount);
            if(adItems!=null && adItems.size() > position-headercount) {
                AdItem item = adItems.get(position - headercount);
                Fragment fragment = AdvertFragment.newInstance(String.valueOf(item.getId()));
                getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the adapter makes the next LOADADS take the first-load path, rebuilding header
        // and adapter on the new view.
        listView.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the DataUpdater that onCreate joined, so a destroyed screen hears no more loads.
        ((Application) getActivity().getApplication()).getDataUpdater().detachListener(this);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Bundle.getLong returns 0 for an absent key, so a slide without "adid" opens nothing.
        long adid = slider.getBundle().getLong("adid");
        if (adid > 0) {
            Fragment fragment = AdvertFragment.newInstance(String.valueOf(adid));
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        }
        Log.i("SVS", "Slider click " + slider.getUrl());
    }

    /**
     * Slide image loading start and end are not acted on.
     */
    @Override
    public void onStart(BaseSliderView slider) {
    }

    @Override
    public void onEnd(boolean result, BaseSliderView slider) {
    }

    /**
     * A DATA_REFRESH is queued only for the listed request tags; other tags are ignored.
     */
    @Override
    public void onDataLoadedSuccessfully(Object parsedObject, int tag) {
        Log.e("SVS", "MainFragment onDataLoadedSuccessfully");
        // Reload the list for these request tags
        if ((tag == 6)
                || (tag == 4)
                || (tag == 3)) {
            // The task is started from a Runnable posted to the main looper, so it begins on the
            // main thread whichever thread delivered this callback.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    new AsyncUITask(MainScreenFragment.this, CALLBACKID_DATA_REFRESH).execute();
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Network failures and valid-cache notices are not acted on.
     */
    @Override
    public void onNetworkFail(int tag) {
    }

    @Override
    public void onCacheValid(int tag) {
    }

}
