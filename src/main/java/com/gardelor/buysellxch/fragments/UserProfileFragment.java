package com.gardelor.buysellxch.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelor.buysellxch.R;

/**
 * Shows the signed-in user as stored by login or the Facebook link (prefs "APP_GLOBAL").
 */
public class UserProfileFragment extends Fragment {

	public static UserProfileFragment newInstance() {
		UserProfileFragment fragment = new UserProfileFragment();
		return fragment;
	}

	public UserProfileFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_profile, container, false);
		SharedPreferences prefs = getActivity().getSharedPreferences("APP_GLOBAL", Context.MODE_PRIVATE);
		((TextView) v.findViewById(R.id.txtDisplayName)).setText(prefs.getString("displayname", ""));
		((TextView) v.findViewById(R.id.txtUserId)).setText(String.valueOf(prefs.getLong("USERID", -1)));
		((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle("User Profile");
		return v;
	}
}
