/*
 * Builds one list row per position, showing a PackInfo's app name, package name, version and icon,
 * with a tick when itemTogld marks that position selected. The string list, PackList and itemTogld
 * must be index-aligned: the string list sets the row count, while getView reads the other two at
 * the same position. Each call inflates a new row instead of reusing convertView.
 */
package com.talrora.advanishlite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CArrayAdapter extends ArrayAdapter<String>
{
	private final Context context;
	private List<PackInfo> PackList = new ArrayList<PackInfo>();
	private boolean []itemTogld;
	public CArrayAdapter(Context context, List<String> list,
			List<PackInfo> list2,boolean[] itemTog) {
		super(context,  R.id.row_appname, list);
		this.context = context;
		this.PackList =  list2;
        this.itemTogld = itemTog;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView = inflater.inflate(R.layout.listrow, parent, false);
		// Get the row's text and image views
		
		
		TextView versionNametxtv = (TextView) rowView.findViewById(R.id.versionname);
		
		TextView packNametxtv = (TextView) rowView.findViewById(R.id.packname);
		
		
		TextView appNametxtv = (TextView) rowView.findViewById(R.id.row_appname);
		ImageView appIconv = (ImageView) rowView.findViewById(R.id.app_icon);
		ImageView selectStatusv=(ImageView) rowView.findViewById(R.id.row_options_button);
		
		// Rows are always freshly inflated, so an unselected row simply keeps the layout's default
		// image.
		if(itemTogld[position]){
			selectStatusv.setImageResource(R.drawable.tick);
		}
		
		appNametxtv.setText(PackList.get(position).getAppName());
		packNametxtv.setText(PackList.get(position).getPackageName());
        versionNametxtv.setText(PackList.get(position).getVersionName());
        // A null icon leaves the layout's default image in place.
        if(PackList.get(position).getAppIcon()!=null)
            appIconv.setImageDrawable(PackList.get(position).getAppIcon());

		return rowView;
	}
}
