/*
 * Backs an autocomplete search list. getFilter's performFiltering runs off the UI thread: it posts
 * a search through the application's DataUpdater, with this adapter registered as listener, and
 * then blocks on apilock. The reply callbacks store the results in tempitems and wake that thread.
 * publishResults then copies them into the displayed list. getView binds each result's title,
 * description, price, featured or urgent icon and thumbnail.
 */
package com.gardelor.buysellxch.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardelor.buysellxch.Application;
import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.interfaces.NetworkOperationListener;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.TagHolder;
import com.gardelor.buysellxch.threads.AsyncThumbnailImageLoader;
import com.gardelor.buysellxch.threads.DataUpdater;

import java.util.ArrayList;
import java.util.SortedSet;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteSearchAdapter extends BaseAdapter implements Filterable, NetworkOperationListener {

	/**
	 * Sent as the request's limit, so at most ten results are asked for.
	 */
	private static final int MAX_RESULT = 10;
	private Context ctx;
	private ArrayList<AdItem> searchItems;
	private int desired_image_width = 100;
	/**
	 * Hand-off slot between the network callbacks and the filter thread; it is written and read
	 * only while apilock is held.
	 */
	private ArrayList<AdItem>tempitems;
	private DataUpdater updater;
	/**
	 * Monitor that performFiltering waits on and that the network callbacks notify.
	 */
	Object apilock;
	public AutoCompleteSearchAdapter(Context context, ArrayList<AdItem>adItems) {
		ctx = context;
		searchItems = adItems;
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = 0;
		Point size = new Point();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();
		}
		desired_image_width = (int)(width*0.2);			
		// The screen-based value above is overwritten, so scaleImage always uses a fixed 75
		// pixels.
		desired_image_width = 75;
		// The context must be an Activity whose application is the app's Application class, since
		// both are cast.
		updater = ((Application)((Activity)ctx).getApplication()).getDataUpdater();
		apilock = new Object();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return searchItems==null?0:searchItems.size();
	}

	public AdItem getItem(int position) {
		return searchItems==null?null:searchItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowview = convertView;
		AdItem item = getItem(position);

		if(rowview == null){
			LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
			rowview = inflater.inflate(R.layout.rowautosearchitem, parent, false);
			TagHolder holder = new TagHolder();
			holder.adTitle =(TextView)rowview.findViewById(R.id.adtitle);
			holder.adDesc = (TextView)rowview.findViewById(R.id.adDescription);
			holder.adPrice = (TextView)rowview.findViewById(R.id.adprice);
			holder.adInfoContainer = (LinearLayout)rowview.findViewById(R.id.adinfocontainer);
			holder.adImage = (ImageView)rowview.findViewById(R.id.adImage);
			holder.featuredImg = (ImageView) rowview.findViewById(R.id.icoFeatured);

			rowview.setTag(holder);

		}

		TagHolder holder = (TagHolder)rowview.getTag();
		holder.position = position;
		holder.adTitle.setText(item.getTitle());
		holder.adDesc.setText(item.getDescription());
		// The "Rs " prefix is added even when the display price is empty.
		holder.adPrice.setText("Rs " + item.getDisplayPrice());

		if(item.isFeatured()){

			holder.featuredImg.setImageResource(R.drawable.featured);
			holder.featuredImg.setVisibility(View.VISIBLE);
			holder.adInfoContainer.setBackgroundColor(0x0000ff00);
		}
		// Checked after featured, so an ad with both flags shows the urgent icon.
		if(item.isUrgent()){
			holder.featuredImg.setImageResource(R.drawable.urgent);
			holder.featuredImg.setVisibility(View.VISIBLE);
			holder.adInfoContainer.setBackgroundColor(0x00ff0000);					
		}

		if(!item.isUrgent()&&!item.isFeatured()){
			holder.featuredImg.setVisibility(View.GONE);
			holder.adInfoContainer.setBackgroundResource(android.R.color.transparent);					
		}

		String url = "";
		// A recycled row shows no thumbnail until this ad's own arrives.
		holder.adImage.setImageDrawable(null);
		if(item.getMediaItems() != null && item.getMediaItems().size()>0){

			url = item.getMediaItems().get(0).getMediaUrl();
			AsyncThumbnailImageLoader loader = new AsyncThumbnailImageLoader(holder, position);				
			loader.execute(new String[]{url}) ;
			scaleImage(holder.featuredImg);
		}

		return rowview;
	}


	private void scaleImage(ImageView view)
	{
		// Get the ImageView and its bitmap
		if(view != null){
			Drawable drawing = view.getDrawable();
			if(drawing != null){
				Bitmap bitmap = ((BitmapDrawable)drawing).getBitmap();

				// Get current dimensions
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				if((desired_image_width ==0))
					return;

				// The view is sized to a square of the desired width
				int newWidth = desired_image_width;
				float ratio = (float)height/(float)width;
				int newHeight = (int)(newWidth*ratio);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
				params.width = newWidth;
				params.height = newWidth;	
				params.gravity=Gravity.BOTTOM;						
				view.setLayoutParams(params);
			}
		}

	}

	@Override
	public Filter getFilter()
	{
		Filter filter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// performFiltering runs on the Filter's worker thread, so blocking here leaves the
				// UI thread free; a null constraint returns empty results without a request.
				if(constraint != null){
					synchronized (apilock) {
						searchForItems(ctx, constraint.toString());
						// Blocks until the search response arrives in onDataLoadedSuccessfully
						try {
							// wait releases apilock so the callbacks can enter their synchronized
							// blocks; the thread resumes after their notify.
							apilock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// tempitems is null after a network failure, which gives a count of 0.
						results.values = tempitems;
						if(tempitems == null)
							results.count = 0;
						else
							results.count = tempitems.size();
					}
				}

				return  results;
			}

			private void searchForItems(Context ctx, String criteria){
				// The listener is attached before the request is queued under tag 13, the tag both
				// callbacks check.
				updater.attachListener(AutoCompleteSearchAdapter.this);
				JSONObject obj = new JSONObject();
				try {
					// Request body: the typed text, categoryid "-1", index 0 and limit MAX_RESULT,
					// posted to "ads/search".
					obj.put("criteria", criteria);
					obj.put("categoryid", "-1");
					obj.put("index", 0);
					obj.put("limit", MAX_RESULT);
					updater.addDownloadUrlWithJson("ads/search", 13, "POST", obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread. Results replace the displayed list in place. An empty
				// result keeps the old list and only invalidates the view.
				if(results != null && results.count > 0){
					searchItems.clear();
					searchItems.addAll((ArrayList<AdItem>)results.values);
					notifyDataSetChanged();
				}else{
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	@Override
	public void onDataLoadedSuccessfully(Object parsedObject, int tag) {
		// For tag 13 the parsed object must be a SortedSet; it is copied into a new list. notify
		// runs for every tag.
		synchronized (apilock) {
			if(tag == 13){
				SortedSet<AdItem>auto_ads = (SortedSet<AdItem>) parsedObject;
				tempitems = new ArrayList<AdItem>(auto_ads);
			}
			apilock.notify();
		}
	}

	@Override
	public void onNetworkFail(int tag) {
		Log.i("SVS", "network fail");		
		// A failed search releases the waiting filter thread with no results.
		if(tag == 13){
			synchronized (apilock) {
				tempitems = null;
				apilock.notify();
			}
		}
	}

	@Override
	public void onCacheValid(int tag) {
		// Cache-valid events are only logged and do not wake the filter thread.
		Log.i("SVS", "cache valid");
	}

}
