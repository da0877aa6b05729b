/*
 * Shows the payment modes for one ad in an expandable list. The ad id is read from the fragment
 * arguments in onCreate; onCreateView then starts an AsyncUITask whose loadInBackground builds a
 * PaymentModeAdapter for that id and whose updateUI attaches it. The up button finishes the host
 * activity, and detaching clears the action bar's title and subtitle.
 */
package com.gardelor.buysellxch.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.adapters.PaymentModeAdapter;
import com.gardelor.buysellxch.threads.AsyncUITask;

public class PaymentModesFragment extends Fragment implements AsyncUITask.IUIExpensiveTask {

    public static final int CALLBACK_LOADAD = 0;
    public static final String ARG_ADID = "adid";
    private ActionBar actionBar;
    private ExpandableListView listView;
    private PaymentModeAdapter adapter;
    private long adid;

    public static PaymentModesFragment newInstance() {
        PaymentModesFragment fragment = new PaymentModesFragment();
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before onCreate; if they lack ARG_ADID the id reads as 0.
        adid = getArguments().getLong(ARG_ADID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.paymentmodes, container, false);
        listView = (ExpandableListView) v.findViewById(R.id.expandableListView);
        actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
        // The adapter is built only once, so if the view is recreated the same adapter is attached
        // to the new list.
        new AsyncUITask(this, CALLBACK_LOADAD).execute();
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up turns off the home-as-up arrow and finishes the whole activity rather than popping a
        // fragment.
        if (item.getItemId() == android.R.id.home) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Uses the bar captured in onCreateView, so onCreateView must have run before detaching.
        actionBar.setTitle("");
        actionBar.setSubtitle("");
    }

    @Override
    public void preconfigure(int callbackid) {
    }

    @Override
    public void loadInBackground(int callbackid) {
        if (callbackid == CALLBACK_LOADAD) {
            if (adapter == null) {
                adapter = new PaymentModeAdapter(getActivity(), adid);
            }
        }
    }

    @Override
    public void updateUI(int callbackid) {
        if (callbackid == CALLBACK_LOADAD) {
            listView.setAdapter(adapter);
        }
    }
}
