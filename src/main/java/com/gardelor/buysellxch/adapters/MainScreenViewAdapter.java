/*
 * Binds a list of AdItem ads to list rows, each built from one row layout, and keeps each inflated
 * row's child views in an AdHolder stored as the row's tag so that recycled rows skip the lookups.
 * Each getView call fills in the title, price, location, a relative publish age and the star
 * state. A star tap flips the item's flag and writes the whole item through DB.updateAdItem. The
 * row image is the ad's first media URL, loaded by an AsyncImageDownloader unless
 * Cache.imageDownloadStatus marks that URL as already downloading.
 */
package com.gardelor.buysellxch.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.Cache;
import com.gardelor.buysellxch.server.DB;
import com.gardelor.buysellxch.threads.AsyncImageDownloader;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class MainScreenViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context ctx;
	/**
	 * The adapter holds the caller's list itself, so the count and rows follow that same list
	 * object.
	 */
	ArrayList<AdItem> items;

	public MainScreenViewAdapter(Context ctx, ArrayList<AdItem> items) {
		this.ctx = ctx;
		// The context must be an Activity, or this cast throws ClassCastException.
		this.inflater = ((Activity) this.ctx).getLayoutInflater();
		this.items = items;

	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public AdItem getItem(int position) {
		// A position at or past the end gives null instead of throwing, but a negative position
		// still throws from ArrayList.get.
		return (position >= items.size()) ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The id comes from the ad, not the position, so an ad keeps its id when the list order
		// changes.
		return items.get(position).getId();
	}

	class AdHolder {
		private TextView description, price, location, age;
		private LinearLayout daysLayout;
		ImageView favorite;
		ImageView adImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// A row is inflated only when the list has no recycled view to offer. The false argument
		// leaves attaching the row to the list.
		if (v == null) {
			v = inflater.inflate(R.layout.rowitem_mainmenuad, parent, false);

			AdHolder holder = new AdHolder();
			holder.description = (TextView) v.findViewById(R.id.adDescription);
			holder.price = (TextView) v.findViewById(R.id.txtPrice);
			holder.location = (TextView) v.findViewById(R.id.txtAddress);
			holder.age = (TextView) v.findViewById(R.id.txtAdAge);

			holder.favorite = (ImageView) v.findViewById(R.id.imgFavorite);
			holder.adImage = (ImageView) v.findViewById(R.id.imgAdImage);
			holder.daysLayout = (LinearLayout) v.findViewById(R.id.daysLayout);
			v.setTag(holder);
		}
		final AdItem obj = getItem(position);
		final AdHolder tag = (AdHolder) v.getTag();
		String title = obj.getTitle();
		// Only the first letter is kept upper case, so "iPHONE CASE" becomes "Iphone case". A null
		// title or a one-character title is shown unchanged.
		if (title != null && title.length() > 1) {
			title = obj.getTitle().substring(0, 1).toUpperCase()
					+ obj.getTitle().substring(1).toLowerCase();
		}
		tag.description.setText(title);
		tag.price.setText("Rs " + obj.getDisplayPrice());
		tag.location.setText(obj.getLocation());
		String dateDisplay = null;
		Date date = Helper.getDateFromString(obj.getDatePublished());
		// When the publish date cannot be turned into a Date, the age shows "..." and the days
		// layout is hidden.
		if (date != null) {
			Date closesDate = Helper.getDateFromString(obj.getEndDate());
			// The reference is taken as now on every bind, so a date two hours old reads as a
			// relative phrase such as "2 hours ago" in the device locale.
			PrettyTime p = new PrettyTime(Locale.getDefault());
			p.setReference(new Date());
			dateDisplay = p.format(date);

			tag.age.setText(dateDisplay);
			tag.daysLayout.setVisibility(View.VISIBLE);
		} else {
			tag.age.setText("...");
			tag.daysLayout.setVisibility(View.GONE);
		}

		if (obj.isStarred()) {
			tag.favorite.setImageResource(R.drawable.start_active);
		} else {
			tag.favorite.setImageResource(R.drawable.start_inactive);
		}
		// A new listener is set on every bind and captures the current obj and tag. A recycled
		// row's star therefore toggles the ad it now shows. The image is changed first, then the
		// flag, and then the whole item is saved.
		tag.favorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (obj.isStarred()) {
					tag.favorite.setImageResource(R.drawable.start_inactive);
					obj.setStarred(false);
				} else {
					tag.favorite.setImageResource(R.drawable.start_active);
					obj.setStarred(true);
				}
				DB.getInstance(ctx).updateAdItem(obj);
			}
		});

		// A recycled row shows the default image until this ad's photo arrives. The view's tag
		// holds the URL it waits for, so a download for the row's earlier ad is not shown.
		tag.adImage.setImageResource(R.drawable.default_featured);
		tag.adImage.setTag(null);
		if (obj.getMediaItems() != null && obj.getMediaItems().size() != 0) {
			String imageUrl = obj.getMediaItems().get(0).getMediaUrl();
			tag.adImage.setTag(imageUrl);
			// A URL marked true in Cache.imageDownloadStatus is being downloaded, and the default
			// image is shown. Otherwise a task shows it from the file cache, downloading it first
			// when the file is missing.
			if (Cache.imageDownloadStatus.get(imageUrl) == null
					|| Cache.imageDownloadStatus.get(imageUrl) == false) {

				// Up to this version, execute() runs tasks in parallel. On later versions it runs
				// them one at a time, so the thread pool executor is named to let several row
				// images load at once.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
					new AsyncImageDownloader(tag.adImage).execute(obj
							.getMediaItems().get(0).getMediaUrl());
				} else {
					new AsyncImageDownloader(tag.adImage)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									obj.getMediaItems().get(0).getMediaUrl());
				}
			} else {
				tag.adImage.setImageResource(R.drawable.default_featured);
			}
		} else {
			// An ad with no media items always shows the default image.
			tag.adImage.setImageResource(R.drawable.default_featured);
		}
		return v;
	}

}
