/*
 * Loads one advert by id through AsyncUITask and lists its contact details as rows in a container,
 * with the advert title in the action bar. The id is read from the arguments in onCreate, and the
 * load stores the advert in adItem. updateUI then reads adItem to build the rows, and onDetach
 * clears the titles that updateUI set.
 */
package com.gardelor.buysellxch.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.ContactInfo;
import com.gardelor.buysellxch.server.DB;
import com.gardelor.buysellxch.threads.AsyncUITask;

import java.util.HashMap;

/**
 * Displays contact information for a selected ad.
 * */
public class ContactsFragment extends Fragment implements AsyncUITask.IUIExpensiveTask {

    /**
     * Key for the advert id, a string passed straight to DB.getAdItem.
     */
    public static final String ARG_ADID = "adid";
    public static final int CALLBACK_LOADAD = 0;

    private ActionBar actionBar;
    private LinearLayout contactContainer;
    /**
     * Set by loadInBackground; if it is null, updateUI returns without changing the title or
     * adding rows.
     */
    private AdItem adItem;
    private String adid;

    public static ContactsFragment newInstance(String adid) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_ADID, adid);
        fragment.setArguments(bundle);
        return fragment;
    }

    public ContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, so create this fragment through newInstance.
        adid = getArguments().getString(ARG_ADID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact, container, false);
        contactContainer = (LinearLayout) v.findViewById( R.id.contactContainer );
        // Kept in a field so onDetach can still clear the title and subtitle after the view is
        // gone.
        actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        setHasOptionsMenu( true );

        new AsyncUITask( this, CALLBACK_LOADAD ).execute();
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the whole activity rather than popping a fragment.
        if (item.getItemId() == android.R.id.home) {
            ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled( false );
            getActivity().finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the title and subtitle set in updateUI, leaving the action bar blank for whatever
        // shows next.
        actionBar.setTitle( "" );
        actionBar.setSubtitle( "" );
    }

    @Override
    public void preconfigure(int callbackid) {

    }

    @Override
    public void loadInBackground(int callbackid) {
        switch ( callbackid ) {
            case CALLBACK_LOADAD:
                adItem = DB.getInstance(getActivity()).getAdItem(adid);
                break;
        }
    }

    @Override
    public void updateUI(int callbackid) {
        switch ( callbackid ) {
            case CALLBACK_LOADAD:
                if (adItem == null) return;
                actionBar.setTitle( "Contact information" );
                actionBar.setSubtitle( adItem.getTitle() );
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // HashMap iterates in no fixed order, so the six rows may not appear in the order
                // they are put.
                HashMap<String, String> map = new HashMap<String, String>();
                ContactInfo c = adItem.getContactInfo();
                map.put("Phone", c.getPhone());
                map.put("Mobile", c.getMobile());
                map.put("SMS", c.getSms());
                map.put("Email", c.getEmail());
                map.put("Skype", c.getSkype());
                map.put("Web", c.getWeb());
                for (String key : map.keySet()) {
                    // Each row is inflated unattached and then added to the container; its two
                    // text views are found by tag rather than by id.
                    View v = inflater.inflate(R.layout.contactitem, null);
                    ((TextView)v.findViewWithTag("tagContactKey")).setText(key);
                    ((TextView)v.findViewWithTag("tagContactVal")).setText( map.get(key) );
                    // Linkify.ALL turns web addresses, email addresses, phone numbers and map
                    // addresses in the value into tappable links.
                    Linkify.addLinks((TextView)v.findViewWithTag("tagContactVal"), Linkify.ALL);
                    contactContainer.addView(v);
                }
                break;
        }
    }
}
