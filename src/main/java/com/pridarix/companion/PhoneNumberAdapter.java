/*
 * Backs a list of one contact's phone numbers stored in a SparseArray keyed by phone type
 * constant. Each row shows the number and the localized label for its type. Positions index the
 * array in its ascending key order, and the item id is the type key itself.
 */
package com.pridarix.companion;

import android.content.Context;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridarix.util.Fonts;

public class PhoneNumberAdapter extends BaseAdapter {
	
	private final Context context;
	/**
	 * As a SparseArray, this holds at most one number per type key and keeps its keys sorted. The
	 * constructor replaces this default with the caller's array without copying it.
	 */
	private SparseArray<String> phoneNumbers = new SparseArray<String>();
	
	public PhoneNumberAdapter(Context context, SparseArray<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
		this.context = context;
	}

	@Override
	public int getCount() {
		return phoneNumbers.size();
	}

	@Override
	public Object getItem(int position) {
		return phoneNumbers.valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		int key = phoneNumbers.keyAt(position);
		return  key;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; inflating the view and setting the typeface happen only
		// for new rows.
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.phone_number_item, null);		
			Fonts.setTypeface(convertView, Fonts.tfGothamBook);
		}

		TextView tvPhoneNumber = (TextView) convertView.findViewById(R.id.tvNumber);		
		String phoneNumber = phoneNumbers.valueAt(position);
		tvPhoneNumber.setText(phoneNumber);

		
		TextView tvPhoneNumberType = (TextView) convertView.findViewById(R.id.tvType);
		int type = phoneNumbers.keyAt(position);
		// The type constant is mapped to a string resource id, and setText then loads the
		// localized label.
		tvPhoneNumberType.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
		return convertView;
	}

}
