package com.gardelor.buysellxch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardelor.buysellxch.adapters.DrawerAdapter;
import com.gardelor.buysellxch.fragments.AdvancedSearchtFragment;
import com.gardelor.buysellxch.fragments.AdvertFragment;
import com.gardelor.buysellxch.fragments.AdvertListFragment;
import com.gardelor.buysellxch.fragments.CategoriesFragment;
import com.gardelor.buysellxch.fragments.MainScreenFragment;
import com.gardelor.buysellxch.fragments.PostAdvertFragment;
import com.gardelor.buysellxch.fragments.RegisterChoiceFragment;
import com.gardelor.buysellxch.fragments.UserProfileFragment;
import com.gardelor.buysellxch.models.Cache;
import com.gardelor.buysellxch.models.DrawerItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The main screen: R.id.container shows the home screen, and the drawer opens the other screens
 * in it in place of all shown before (Back then leaves the app), so each replaced screen is
 * detached (the wizard's onDetach takes its tabs off the action bar). Push notifications about
 * an ad open that ad (Back returns).
 */
public class Launcher extends ActionBarActivity {

    public static final int TYPE_HOME = 0;
    public static final int TYPE_CATEGORIES = 1;
    public static final int TYPE_FAVOURITES = 2;
    public static final int TYPE_MY_ADVERTS = 3;
    public static final int TYPE_POST_ADVERT = 4;
    public static final int TYPE_ADVANCED_SEARCH = 5;
    public static final int TYPE_LOGIN = 6;
    public static final int TYPE_USER_PROFILE = 7;
    /**
     * The category chooser of "Post an advert". Its own code, as AdvancedSearchtFragment's chooser
     * comes back to this activity as 1001.
     */
    private static final int REQUEST_POST_CATEGORY = 1004;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private DrawerAdapter drawerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        buildDrawerItems();
        drawerAdapter = new DrawerAdapter(this, R.layout.drawer_list_item, Cache.drawerItems);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(drawerClickListener);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MainScreenFragment.newInstance()).commit();
            showNotificationAd(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showNotificationAd(intent);
    }

    private void buildDrawerItems() {
        SharedPreferences prefs = getSharedPreferences("APP_GLOBAL", Context.MODE_PRIVATE);
        Cache.drawerItems = new ArrayList<DrawerItem>();
        Cache.drawerItems.add(new DrawerItem("Home", android.R.drawable.ic_menu_myplaces, TYPE_HOME));
        Cache.drawerItems.add(new DrawerItem("Categories", android.R.drawable.ic_menu_sort_by_size, TYPE_CATEGORIES));
        Cache.drawerItems.add(new DrawerItem("Favourites", android.R.drawable.btn_star_big_on, TYPE_FAVOURITES));
        Cache.drawerItems.add(new DrawerItem("My adverts", android.R.drawable.ic_menu_agenda, TYPE_MY_ADVERTS));
        Cache.drawerItems.add(new DrawerItem("Post an advert", android.R.drawable.ic_menu_add, TYPE_POST_ADVERT));
        Cache.drawerItems.add(new DrawerItem("Advanced search", android.R.drawable.ic_menu_search, TYPE_ADVANCED_SEARCH));
        if (prefs.getBoolean("isloggedin", false)) {
            Cache.drawerItems.add(new DrawerItem("User Profile", android.R.drawable.ic_menu_info_details, TYPE_USER_PROFILE));
        } else {
            Cache.drawerItems.add(new DrawerItem("Login/Register", android.R.drawable.ic_menu_edit, TYPE_LOGIN));
        }
    }

    /**
     * The type is read at click time: a login turns type 6 into 7 in Cache.drawerItems.
     */
    private AdapterView.OnItemClickListener drawerClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            drawerLayout.closeDrawer(drawerList);
            switch (Cache.drawerItems.get(position).getType()) {
                case TYPE_HOME:
                    clearFragmentStack(MainScreenFragment.newInstance());
                    break;
                case TYPE_CATEGORIES:
                    clearFragmentStack(CategoriesFragment.newInstance("All > ", String.valueOf(-1)));
                    break;
                case TYPE_FAVOURITES:
                    clearFragmentStack(AdvertListFragment.newInstanceByFavorites("Favourites"));
                    break;
                case TYPE_MY_ADVERTS:
                    clearFragmentStack(AdvertListFragment.newInstanceByOwnAds("My adverts"));
                    break;
                case TYPE_POST_ADVERT:
                    Intent chooser = new Intent(Launcher.this, FragmentLauncherActivity.class);
                    chooser.putExtra("classname", CategoriesFragment.class);
                    Bundle args = new Bundle();
                    args.putString(CategoriesFragment.ARG_CATEGORY_ID, "-1");
                    args.putString(CategoriesFragment.ARG_TITLE, "");
                    args.putBoolean(CategoriesFragment.ARG_CHOOSER, true);
                    chooser.putExtra("arguments", args);
                    startActivityForResult(chooser, REQUEST_POST_CATEGORY);
                    break;
                case TYPE_ADVANCED_SEARCH:
                    clearFragmentStack(AdvancedSearchtFragment.newInstance());
                    break;
                case TYPE_LOGIN:
                    Fragment fragment = RegisterChoiceFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putInt(RegisterChoiceFragment.ARG_SCREEN, RegisterChoiceFragment.SCREEN_NONE);
                    bundle.putLong(RegisterChoiceFragment.ARG_ADID, -1);
                    fragment.setArguments(bundle);
                    clearFragmentStack(fragment);
                    break;
                case TYPE_USER_PROFILE:
                    clearFragmentStack(UserProfileFragment.newInstance());
                    break;
            }
        }
    };

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * Drops every screen on the back stack and shows the given one in their place.
     */
    public void clearFragmentStack(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.container, fragment).commit();
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * A tapped "notif_aditem" push (see GCMIntentService) carries the ad id in its JSON content.
     */
    private void showNotificationAd(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || !"notif_aditem".equals(extras.getString("type"))) return;
        try {
            JSONObject content = new JSONObject(extras.getString("content"));
            Log.i("SVS", "Opening notified ad " + content.getString("adid"));
            showFragment(AdvertFragment.newInstance(content.getString("adid"), true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_POST_CATEGORY) {
            if (resultCode == RESULT_OK && data != null) {
                Bundle args = new Bundle();
                args.putLong("selectedcategoryid", data.getExtras().getLong("selectedcategoryid"));
                args.putString("selectedcategory", data.getExtras().getString("selectedcategory"));
                args.putString("selectedtitle", data.getExtras().getString("selectedtitle"));
                args.putString("screentype", PostAdvertFragment.SCREEN_NEW);
                Fragment fragment = PostAdvertFragment.newInstance();
                fragment.setArguments(args);
                clearFragmentStack(fragment);
            }
        } else if ((requestCode >> 16) == 0) {
            FragmentLauncherActivity.passActivityResult(getSupportFragmentManager(), requestCode, resultCode, data);
        }
    }
}
