/*
 * Binds a list of AdItem objects to advert rows, filling in the text, the price, the featured or
 * urgent styling, a starred marker and a thumbnail for each row. The constructor sizes thumbnails
 * from the screen width. getView reuses rows through a TagHolder kept in the view tag. It takes
 * the thumbnail from the ad's first remote media URL, then from the first local file in the photo
 * map for the ad's id, and otherwise hides the image area. The item list is held by reference, so
 * the caller and setAdItems share it.
 */
package com.gardelor.buysellxch.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.AdvertPhoto;
import com.gardelor.buysellxch.models.TagHolder;
import com.gardelor.buysellxch.threads.AsyncThumbnailImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class AdItemsAdapter extends BaseAdapter {

		Context ctx;
		/**
		 * The list passed to the constructor itself, which getCount and getView read and
		 * setAdItems refills.
		 */
		ArrayList<AdItem>adItems;
		/**
		 * Local photos keyed by AdItem id, consulted only when an ad has no media items; may be
		 * null.
		 */
		HashMap<Long, ArrayList<AdvertPhoto>>advertphotos;
		/**
		 * Side of the square thumbnail view applied by scaleImage; the default is replaced in the
		 * constructor.
		 */
		private int desired_image_width = 200;
		/**
		 * Constructor for the adapter
		 * @param context
		 * @param items The list of items to be displayed.
		 * @param advertPhotos
		 */
		public AdItemsAdapter(Context context, ArrayList<AdItem>items, HashMap<Long, ArrayList<AdvertPhoto>>advertPhotos ) {
			ctx = context;
			adItems = items;
			advertphotos = advertPhotos;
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
			// Thumbnails take 30% of the screen width, e.g. a 1080 px screen gives (int)(324.0) =
			// 324 px.
			desired_image_width = (int)(width*0.3);			
			}
		
		/**
		 * Refills the held list in place, so the caller's list changes too. A null argument leaves
		 * it untouched. Passing the adapter's own list empties it, because clear runs before the
		 * copy. No notifyDataSetChanged is issued here.
		 */
		public void setAdItems(ArrayList<AdItem>items){
			if(items!=null){
				adItems.clear();
				adItems.addAll(items);
			}
		}
		@Override
		public int getCount() {
			return adItems.size();
		}

		@Override
		public AdItem getItem(int pos) {
			return adItems.get(pos);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowview = convertView;
			final AdItem item = getItem(position);
			if(rowview == null){
				// The context must be an Activity, since it is cast to reach the inflater.
				LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
				rowview = inflater.inflate(R.layout.rowitem_advert, parent, false);
				TagHolder holder = new TagHolder();
				holder.adTitle =(TextView)rowview.findViewById(R.id.adtitle);
				holder.adDesc = (TextView)rowview.findViewById(R.id.adDescription);
				holder.adPrice = (TextView)rowview.findViewById(R.id.adprice);
				holder.datePosted = (TextView)rowview.findViewById(R.id.datePosted);
				holder.location = (TextView) rowview.findViewById(R.id.adlocation);
				holder.imageCount = (TextView) rowview.findViewById(R.id.mediaCount);
				holder.adType = (TextView) rowview.findViewById(R.id.adType);
				holder.adInfoContainer = (LinearLayout)rowview.findViewById(R.id.adinfocontainer);
				holder.imagelayout = (LinearLayout)rowview.findViewById(R.id.imagelayout);
				holder.imagelayout1 = (LinearLayout)rowview.findViewById(R.id.imagelayout1);
				holder.adImage = (ImageView)rowview.findViewById(R.id.adImage);
				holder.imgStarred = (ImageView)rowview.findViewById(R.id.imgStarred);
				holder.featuredImg = (ImageView) rowview.findViewById(R.id.icoFeatured);
				// The count label is styled once when the row is created: bold 14sp text on
				// translucent black (alpha 0xaa).
				holder.imageCount.setTextSize(14);
				holder.imageCount.setTypeface(Typeface.DEFAULT_BOLD);
				holder.imageCount.setBackgroundColor(0xaa000000);
							
					rowview.setTag(holder);
				
			}

			TagHolder holder = (TagHolder)rowview.getTag();
			// Holders travel with recycled rows, so the current position is stored on every bind
			// and is also handed to the thumbnail loader.
			holder.position = position;
			holder.adTitle.setText(item.getTitle());
			holder.adDesc.setText(item.getDescription());
			holder.location.setText(item.getLocation());
			holder.datePosted.setText(item.getAdAge());
			// Singular for 0 or 1: 1 gives "1 image", 0 gives "0 image", 3 gives "3 images".
			holder.imageCount.setText(String.valueOf(item.getMediaItems().size()) + (item.getMediaItems().size()>1?" images":" image"));
			// An empty display price shows "Price not set"; otherwise it is prefixed, e.g. "5000"
			// shows "Rs 5000".
			if(item.getDisplayPrice().equalsIgnoreCase("")){
				holder.adPrice.setVisibility(View.VISIBLE);
				holder.adPrice.setText("Price not set");
			}else{
				holder.adPrice.setVisibility(View.VISIBLE);
				holder.adPrice.setText("Rs " + item.getDisplayPrice());
			}
			
			if(item.isFeatured()){
				holder.adType.setText("");
				holder.adType.setVisibility(View.VISIBLE);
				holder.featuredImg.setImageResource(R.drawable.featured);
				holder.featuredImg.setVisibility(View.VISIBLE);
				holder.adInfoContainer.setBackgroundResource(R.color.palette_3);
			}
			// Runs after the featured block, so an ad that is both featured and urgent ends with
			// the urgent icon and background.
			if(item.isUrgent()){
				holder.adType.setText("");
				holder.adType.setVisibility(View.VISIBLE);
				holder.featuredImg.setImageResource(R.drawable.urgent);
				holder.featuredImg.setVisibility(View.VISIBLE);
				holder.adInfoContainer.setBackgroundColor(0xfff9e9ec);					
			}
			
			// Plain ads reset every view the two blocks above touch, because a recycled row may
			// still carry a previous ad's styling.
			if(!item.isUrgent()&&!item.isFeatured()){
				holder.adType.setText("");
				holder.adType.setVisibility(View.GONE);
				holder.featuredImg.setVisibility(View.GONE);
				holder.adInfoContainer.setBackgroundResource(R.color.off_white);					
			}
			
			
			if(item.isStarred()){// if this is starred
				holder.imgStarred.setVisibility(View.VISIBLE);
			}else{// if this is not starred
				holder.imgStarred.setVisibility(View.GONE);
			}
			String url = "";
			// The default picture goes in before any load, so a recycled row does not keep an
			// earlier ad's thumbnail.
			holder.adImage.setImageResource(R.drawable.default_ad);
			if(item.getMediaItems() != null && item.getMediaItems().size()>0){
				holder.imagelayout.setVisibility(View.VISIBLE);
				holder.imagelayout1.setVisibility(View.VISIBLE);
				url = item.getMediaItems().get(0).getMediaUrl();
				AsyncThumbnailImageLoader loader = new AsyncThumbnailImageLoader(holder, position);				
				loader.execute(new String[]{url}) ;
				scaleImage(holder.featuredImg);
			}else if(advertphotos != null && advertphotos.size()>0){
					if(advertphotos.get(item.getId()).size()>0){
						holder.imagelayout.setVisibility(View.VISIBLE);
						holder.imagelayout1.setVisibility(View.VISIBLE);
						String filepath = advertphotos.get(item.getId()).get(0).getFilePath();
						if(filepath != null){
							holder.adImage.setImageBitmap(BitmapFactory.decodeFile(filepath));
							scaleImage(holder.adImage);
							scaleImage(holder.featuredImg);
						}
						// The label is recounted from local photos, counting only entries with a
						// file path, e.g. three entries with one null path show "2 images".
						int validImageCount = 0;
						ArrayList<AdvertPhoto>tmp = advertphotos.get(item.getId());
						for(int i=0;i<tmp.size();i++){
							if(tmp.get(i).getFilePath() != null){
								validImageCount++; 
							}
						}
						holder.imageCount.setText(String.valueOf(validImageCount) + (validImageCount>1?" images":" image"));
					}else{
						holder.imagelayout.setVisibility(View.GONE);
						holder.imagelayout1.setVisibility(View.GONE);
					}

			}else if((item.getMediaItems() == null)||(item.getMediaItems().size() == 0)){
				holder.imagelayout.setVisibility(View.GONE);
				holder.imagelayout1.setVisibility(View.GONE);
			}
			return rowview;
		}
		

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
		
			return super.areAllItemsEnabled();
		}


		/**
		 * Sets both the width and the height of the view's layout to desired_image_width, aligned
		 * to the bottom. The drawable must be a BitmapDrawable and the layout params LinearLayout
		 * params, because both are cast. A null view, a null drawable or a zero width leaves the
		 * view as it is.
		 */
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

	}
