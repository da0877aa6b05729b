/*
 * Shows advert photo slots in a grid. A slot whose AdvertPhoto has no file path is empty. It shows
 * a camera placeholder, a price label and a background colour set by its position. A filled slot
 * shows its image file, decoded at reduced size through a bounds-only pass, then
 * calculateInSampleSize, then a full decode. Row views are reused through a TagHolder stored as
 * the view's tag.
 */
package com.gardelor.buysellxch.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.models.AdvertPhoto;
import com.gardelor.buysellxch.views.SquareImageView;

import java.io.File;
import java.util.ArrayList;

public class PhotoAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<AdvertPhoto> fileUris;

	public PhotoAdapter(Context ctx, ArrayList<AdvertPhoto> fileUris) {
		this.ctx = ctx;
		this.fileUris = fileUris;

	}

	class TagHolder {
		SquareImageView imageView;
		TextView priceTag;
	}

	@Override
	public int getCount() {
		// A null list yields an empty grid rather than an exception.
		return (fileUris == null) ? 0 : fileUris.size();
	}

	@Override
	public AdvertPhoto getItem(int position) {
		return fileUris.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when photos are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		TagHolder tag;
		Log.i("VIK", "position is  " + position);
		if (v == null) {

			v = LayoutInflater.from(ctx).inflate(R.layout.gridviewphotoitem,
					parent, false);
			tag = new TagHolder();
			tag.imageView = (SquareImageView) v.findViewById(R.id.imgPhotoItem);
			tag.priceTag = (TextView) v.findViewById(R.id.photoPrice);

			v.setTag(tag);

		}
		AdvertPhoto obj = getItem(position);
		tag = (TagHolder) v.getTag();
		if (obj.getFilePath() == null) {
			tag.imageView.setImageResource(R.drawable.camera_ad);
			tag.priceTag.setText("FREE");
			// Background colour tiers: slots 1 to 2, slots 3 to 5, and slot 6 onward. Slot 0 has
			// none, also when its view was another slot's.
			tag.imageView.setBackgroundResource(0);
			if (position > 0 && position <= 2) {
				tag.imageView.setBackgroundColor(0xffC7F1F7);
			} else if (position > 2 && position <= 5) {
				tag.imageView.setBackgroundColor(0xffDCFFE7);

			} else if (position > 5) {

				tag.imageView.setBackgroundColor(0xffFFB5B5);
			}
			// Labels are set only at positions 0, 1, 3 and 6. Other empty slots keep the "FREE"
			// text set above.
			if (position == 0) {
				tag.priceTag.setText("FREE");
			} else if (position == 1) {
				tag.priceTag.setText("+ Rs 5.00");
			} else if (position == 3) {
				tag.priceTag.setText("+ Rs 10.00");
			} else if (position == 6) {
				tag.priceTag.setText("+ Rs 15.00");
			}

		} else {

			File file = new File(obj.getFilePath());
			long length = file.length();

			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) ctx).getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			Log.i("SVS", "Screen size " + width + " and size " + height);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass fills in only outWidth and outHeight, and no pixel memory is allocated.
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(obj.getFilePath(), options);

			// Before layout the view's width is 0, so a 114x114 target is used instead.
			if (tag.imageView.getWidth() > 0) {
				options.inSampleSize = calculateInSampleSize(options,
						tag.imageView.getWidth(), tag.imageView.getHeight());
			} else {
				options.inSampleSize = calculateInSampleSize(options, 114, 114);
			}
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(obj.getFilePath(),
					options);
			tag.imageView.setImageBitmap(bitmap);
			// The transparent background clears any tier colour left on a recycled placeholder
			// view, and the price text is cleared too.
			tag.imageView.setBackgroundResource(android.R.color.transparent);
			tag.priceTag.setText("");
		}

		return v;
	}

	/**
	 * Returns the divisor for decoding: 1 when the image already fits, otherwise the smaller of
	 * the rounded height and width ratios. Taking the smaller keeps both sides near or above the
	 * target. Example: a 2448x3264 image for a 114x114 target gives height ratio round(21.47)=21
	 * and width ratio round(28.63)=29, so the result is 21.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smaller ratio as inSampleSize value
			inSampleSize = (heightRatio < widthRatio) ? heightRatio
					: widthRatio;
		}

		return inSampleSize;
	}

}
