/*
 * Shows navigation drawer entries as rows of an icon and a name. It inflates the layout id given
 * to the constructor and caches both views in a DrawerItemTag on each row.
 */
package com.gardelor.buysellxch.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.models.DrawerItem;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

	Context ctx;
	int layoutID ;
	/**
	 * The same list handed to ArrayAdapter; getView reads it directly by position.
	 */
	List<DrawerItem>drawerItemList;
	
	public DrawerAdapter(Context context, int resource, List<DrawerItem> objects) {
		super(context, resource, objects);
		ctx = context;
		layoutID = resource;
		drawerItemList = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		DrawerItemTag holder = null;
		if(rowView == null){
			// The context must be an Activity for the inflater cast.
			LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
			rowView = inflater.inflate(layoutID, parent, false);
			holder = new DrawerItemTag();
			holder.txtItemName = (TextView)rowView.findViewById(R.id.drawer_itemName);
			holder.imgIcon = (ImageView)rowView.findViewById(R.id.drawer_icon);
			rowView.setTag(holder);
		}else{
			holder = (DrawerItemTag)rowView.getTag();
		}
		
		DrawerItem item = drawerItemList.get(position);
		holder.txtItemName.setText(item.getItemName());
		// Each DrawerItem supplies a drawable resource id, which is resolved through the row's
		// resources.
		holder.imgIcon.setImageDrawable(rowView.getResources().getDrawable(item.getResourceID()));
		
		return rowView;
	}

	
	class DrawerItemTag{	
		TextView txtItemName;
		ImageView imgIcon;		
	}

	
	
}
