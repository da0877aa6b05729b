/*
 * Drives an expandable list of three fixed payment groups, one per POS_ constant, and each group
 * has exactly one child telling how to pay for the ad with id adid. The group view shows a title
 * and an arrow for the expanded or collapsed state, and it is reused through a GroupHolder tag.
 * Each call for a child view inflates a new view from one of three layouts. Each of these layouts
 * shows the same reference, built as "AD" + adid + a fixed suffix. In the SMS child, each of the
 * three operator lines opens the messaging app with that reference as the message body.
 */
package com.gardelor.buysellxch.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardelor.buysellxch.R;

public class PaymentModeAdapter extends BaseExpandableListAdapter {

	private Context ctx;
	/**
	 * These positions are both the group order and the switch cases in getGroupView and
	 * getChildView. Reordering them changes which title goes with which child layout.
	 */
	public static final int POS_BANK = 0;
	public static final int POS_SMS = 1;
	public static final int POS_PAYPAL = 2;

	private long adid;

	public PaymentModeAdapter(Context ctx, long adId) {
		super();
		this.ctx = ctx;
		adid = adId;

	}

	@Override
	public int getGroupCount() {
		// The count is fixed at three to match the POS_ constants. Any other position would match
		// no switch case.
		return 3;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Integer getGroup(int groupPosition) {
		// The group value is its position, boxed. The views unbox it to choose a case.
		return groupPosition;
	}

	@Override
	public Integer getChild(int groupPosition, int childPosition) {
		return groupPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every group has one child, so a single child id of 0 is enough. With hasStableIds false,
		// the list does not rely on ids across data changes.
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	class GroupHolder {
		TextView title;
		ImageView img;
	}

	@Override
	public int getGroupTypeCount() {
		// The type equals the position, so a recycled group view is only handed back to the group
		// that created it. The title is still set again on every bind.
		return 3;
	}

	@Override
	public int getGroupType(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = null;
		int caseVal = getGroup(groupPosition);
		if (convertView == null) {

			v = ((Activity) ctx).getLayoutInflater().inflate(
					R.layout.paymentgroupitem, parent, false);

			GroupHolder holder = new GroupHolder();
			holder.img = (ImageView) v.findViewById(R.id.imageView);
			holder.title = (TextView) v.findViewById(R.id.paymentmode);
			v.setTag(holder);
		} else {
			v = convertView;
		}
		GroupHolder holder = (GroupHolder) v.getTag();
		switch (caseVal) {
		case POS_BANK:
			holder.title.setText("Bank Transfer - Coming Soon");
			break;
		case POS_SMS:
			holder.title.setText("Pay by SMS - Coming Soon");
			break;
		case POS_PAYPAL:
			holder.title.setText("Paypal");
			break;
		}
		// The arrow is set on every bind because a recycled view keeps the arrow from its last
		// state.
		if (isExpanded) {
			holder.img.setImageResource(R.drawable.downarrow);
		} else {
			holder.img.setImageResource(R.drawable.rightarrow);
		}
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// For positions 0 to 2 a new child view is inflated on every call. convertView is returned
		// only when no case matches.
		View view = convertView;
		int caseVal = getGroup(groupPosition);
		switch (caseVal) {
		case POS_BANK:
			view = inflateBank(parent);
			break;
		case POS_SMS:
			view = inflateSMS(parent);
			break;
		case POS_PAYPAL:
			view = inflatePayPal(parent);
			break;
		}
		return view;
	}

	private View inflatePayPal(ViewGroup parent) {

		View v = ((Activity) ctx).getLayoutInflater().inflate(
				R.layout.paymentpaypal, parent, false);
		TextView paypal = (TextView) v.findViewById(R.id.adReferencePaypal);
		// For adid 42 the text reads "Ref: AD42MRU-ATVD".
		String ads = "AD" + adid + "MRU-ATVD";
		paypal.setText("Ref: " + ads);
		return v;
	}

	private View inflateSMS(ViewGroup parent) {
		View v = ((Activity) ctx).getLayoutInflater().inflate(
				R.layout.paymentsms, parent, false);
		TextView orange = (TextView) v.findViewById(R.id.txtOrange);
		TextView emtel = (TextView) v.findViewById(R.id.txtEmtel);
		TextView mtml = (TextView) v.findViewById(R.id.txtMTML);
		// final so that the three click listeners below can capture it.
		final String ads = "AD" + adid + "MRU-ATVD";
		emtel.setText("EMTEL: TEXT " + ads + " to xxxx");
		mtml.setText("MTML: TEXT " + ads + " to yyyy");
		orange.setText("ORANGE: TEXT " + ads + " to zzzz");
		// ACTION_VIEW with the SMS MIME type opens a messaging app, with the "address" and
		// "sms_body" extras prefilled. The context is cast to Activity in order to start it.
		emtel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);

				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent.putExtra("address", "+2305550100");
				smsIntent.putExtra("sms_body", ads);
				((Activity) ctx).startActivity(smsIntent);

			}
		});
		mtml.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);

				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent.putExtra("address", "+2305550100");
				smsIntent.putExtra("sms_body", ads);
				((Activity) ctx).startActivity(smsIntent);

			}
		});
		orange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);

				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent.putExtra("address", "+2305550100");
				smsIntent.putExtra("sms_body", ads);
				((Activity) ctx).startActivity(smsIntent);

			}
		});
		return v;
	}

	private View inflateBank(ViewGroup parent) {
		View v = ((Activity) ctx).getLayoutInflater().inflate(
				R.layout.paymentbank, parent, false);
		TextView adReference = (TextView) v.findViewById(R.id.adReferenceId);
		String ads = "AD" + adid + "MRU-ATVD";
		// The same reference string as in the other two children, so every payment mode can be
		// matched back to one ad.
		adReference.setText("Reference: " + ads + "(very important to mention)");
		return v;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {

	}

	@Override
	public void onGroupExpanded(int groupPosition) {

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Only the child of the third group is selectable. The bank and SMS children return false.
		return (groupPosition == POS_BANK || groupPosition == POS_SMS) ? false
				: true;
	}

	@Override
	public boolean areAllItemsEnabled() {

		// Reports that not every item is enabled, so the list asks isChildSelectable for each
		// child.
		return false;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {

		return super.getCombinedChildId(groupId, childId);
	}

	@Override
	public long getCombinedGroupId(long groupId) {

		return super.getCombinedGroupId(groupId);
	}

}
