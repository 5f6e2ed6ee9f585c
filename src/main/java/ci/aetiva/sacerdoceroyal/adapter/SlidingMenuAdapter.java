/*
 * Binds the drawer's SlidingMenuItem list to drawer_list_item rows, reusing a recycled row
 * whenever the ListView offers one. The list is stored as passed, not copied here, so the count
 * and rows always reflect whatever that list holds when the ListView next asks.
 */
package ci.aetiva.sacerdoceroyal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ci.aetiva.sacerdoceroyal.R;
import ci.aetiva.sacerdoceroyal.entity.SlidingMenuItem;

import java.util.ArrayList;

/**
 * Drawer rows: icon, title and, where the item has one, its subtitle.
 */
public class SlidingMenuAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SlidingMenuItem> slidingMenuItems;

	public SlidingMenuAdapter(Context context, ArrayList<SlidingMenuItem> slidingMenuItems) {
		this.context = context;
		this.slidingMenuItems = slidingMenuItems;
	}

	@Override
	public int getCount() {
		return slidingMenuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return slidingMenuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so an id names a row only as long as the list keeps
		// its order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflating against parent without attaching gives the row the list's layout params; the
		// ListView attaches it itself.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
		}
		SlidingMenuItem item = slidingMenuItems.get(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getIcon());
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		TextView subTitle = (TextView) convertView.findViewById(R.id.subtitle);
		subTitle.setText(item.getSubTitle());
		// Set on every bind, not only on inflation, because a recycled row still carries the
		// visibility of the item it showed before; a null subtitle hides the line.
		subTitle.setVisibility(item.getSubTitle() == null ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
