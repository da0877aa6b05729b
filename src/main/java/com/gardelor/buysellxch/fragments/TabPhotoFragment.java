package com.gardelor.buysellxch.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.adapters.PhotoAdapter;
import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.interfaces.IPostAdvertListener;
import com.gardelor.buysellxch.models.AdvertPhoto;
import com.gardelor.buysellxch.threads.AsyncUITask;

import java.util.ArrayList;

/**
 * Third posting step: a grid of photo slots. Tapping a slot picks an image for it; each filled
 * slot is priced by the tiers PhotoAdapter labels (slot 0 free, 1-2 Rs 5, 3-5 Rs 10, 6+ Rs 15).
 */
public class TabPhotoFragment extends Fragment implements AsyncUITask.IUIExpensiveTask {

	public static final int CALLBACK_LOAD_DEFAULT = 0;
	private static final int SELECT_PICTURE = 10;

	private IPostAdvertListener listener;
	private GridView gridPhotos;
	private TextView txtPhotoSummary;
	private Button btnNext;
	private PhotoAdapter adapter;
	private ArrayList<AdvertPhoto> photos;
	/**
	 * The slot tapped last, which the picked image fills.
	 */
	private int selectedSlot = 0;

	public static TabPhotoFragment newInstance() {
		TabPhotoFragment fragment = new TabPhotoFragment();
		return fragment;
	}

	public TabPhotoFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (IPostAdvertListener) getParentFragment();
			photos = listener.getAdvertPhotos();
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent Fragment must implement IPostAdvertListener.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_post_step_photos, container, false);
		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		gridPhotos = (GridView) v.findViewById(R.id.gridPhotos);
		txtPhotoSummary = (TextView) v.findViewById(R.id.txtPhotoSummary);
		btnNext = (Button) v.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.changeTab(3);
			}
		});
		gridPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedSlot = position;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, SELECT_PICTURE);
			}
		});

		setHasOptionsMenu(true);
		new AsyncUITask(this, CALLBACK_LOAD_DEFAULT).execute();
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			String path = getPath(data.getData());
			Log.i("SVS", "picked photo " + path + " for slot " + selectedSlot);
			if (path != null && selectedSlot < photos.size()) {
				photos.get(selectedSlot).setFilePath(path);
				adapter.notifyDataSetChanged();
				updateImagePrice();
			}
		}
	}

	/**
	 * A content:// uri is resolved through the MediaStore DATA column; a file:// uri is its path.
	 */
	private String getPath(Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = getActivity().getContentResolver().query(uri,
				new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	private void updateImagePrice() {
		double total = 0;
		int count = 0;
		for (int i = 0; i < photos.size(); i++) {
			if (photos.get(i).getFilePath() == null) continue;
			count++;
			if (i >= 6) {
				total += 15;
			} else if (i >= 3) {
				total += 10;
			} else if (i >= 1) {
				total += 5;
			}
		}
		String line = count + (count == 1 ? " photo" : " photos") + " - Rs " + Helper.getFormattedCurrency(total);
		txtPhotoSummary.setText(line);
		listener.setImagePrice(total);
		listener.addToSummary("Photos", line);
		listener.updatePrice();
	}

	@Override
	public void preconfigure(int callbackid) {
	}

	@Override
	public void loadInBackground(int callbackid) {
	}

	@Override
	public void updateUI(int callbackid) {
		if (callbackid == CALLBACK_LOAD_DEFAULT) {
			adapter = new PhotoAdapter(getActivity(), photos);
			gridPhotos.setAdapter(adapter);
			updateImagePrice();
		}
	}
}
