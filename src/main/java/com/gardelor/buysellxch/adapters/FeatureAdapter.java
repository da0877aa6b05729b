/*
 * Lists ad features as rows of order, key and value, each with a delete button. A delete first
 * informs the ITabItemFeatureListener, then removes the entry from the list shared with the
 * creator and refreshes the view.
 */
package com.gardelor.buysellxch.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.models.AdFeature;

import java.util.ArrayList;

public class FeatureAdapter extends BaseAdapter {

	Context ctx;
	ArrayList<AdFeature>adFeatures;
	ITabItemFeatureListener listener;

	/**
	 * Deletion callback; it receives the feature while the feature is still in the list.
	 */
	public interface ITabItemFeatureListener{
		public void onItemDelete(AdFeature item);
	}

	public FeatureAdapter(Context context, ITabItemFeatureListener l, ArrayList<AdFeature>items ) {
		ctx = context;
		adFeatures = items;
		listener = l;
	}

	@Override
	public int getCount() {
		return adFeatures.size();
	}

	@Override
	public AdFeature getItem(int pos) {
		return adFeatures.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowview = convertView;
		final AdFeature item = getItem(position);
		if(rowview == null){
			LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
			rowview = inflater.inflate(R.layout.featurerowitem, parent, false);
			TagHolder holder = new TagHolder();
			holder.order =(TextView)rowview.findViewById(R.id.featureorder);
			holder.key = (TextView)rowview.findViewById(R.id.featurekey);
			holder.value = (TextView)rowview.findViewById(R.id.featurevalue);
			holder.btnDelete = (ImageButton) rowview.findViewById(R.id.deleteFeature);
			rowview.setTag(holder);			
		}

		TagHolder holder = (TagHolder)rowview.getTag();

		holder.order.setText(String.valueOf(item.getOrder()));
		holder.key.setText(item.getKey());
		holder.value.setText(item.getValue());
		// The click handler is replaced on every bind, so a recycled row deletes the feature it
		// currently shows. Position and item are captured at bind time and are rebound after the
		// notifyDataSetChanged below.
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyDataSetInvalidated();
				listener.onItemDelete(item);
				// Removes by index, so every later feature moves up one place.
				adFeatures.remove(position);
				notifyDataSetChanged();
			}
		});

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
	 * Row view cache kept in the view tag; it is separate from the models TagHolder used by the
	 * other adapters.
	 */
	class TagHolder{	    	    
		TextView order;
		TextView key;
		TextView value;
		ImageButton btnDelete;
	}

}
