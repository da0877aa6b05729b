package com.gardelor.buysellxch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.models.CategoryItem;

import java.util.ArrayList;

/**
 * Category rows: the name, and the node arrow only for parents (categories with children).
 */
public class CategoryAdapter extends ArrayAdapter<CategoryItem> {

	public CategoryAdapter(Context context, ArrayList<CategoryItem> objects) {
		super(context, R.layout.rowitem_categories, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		CategoryTag holder;
		if (rowView == null) {
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.rowitem_categories, parent, false);
			holder = new CategoryTag();
			holder.txtCategoryName = (TextView) rowView.findViewById(R.id.txtCategoryName);
			holder.imgNode = (ImageView) rowView.findViewById(R.id.imgcategorynode);
			rowView.setTag(holder);
		} else {
			holder = (CategoryTag) rowView.getTag();
		}

		CategoryItem item = getItem(position);
		holder.txtCategoryName.setText(item.getTitle());
		holder.imgNode.setVisibility(item.isEndNode() ? View.GONE : View.VISIBLE);
		return rowView;
	}

	class CategoryTag {
		TextView txtCategoryName;
		ImageView imgNode;
	}
}
