/*
 * Supplies one row per entry of the rain_list string array, drawing each row as playable or
 * locked. It records that choice as a Boolean tag on the row view, which PlaylistActivity reads on
 * item click. isParchase is a public mutable field, so the owning activity can flip it after a
 * purchase and call notifyDataSetChanged to redraw.
 */
package com.valnelin.rainsound;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valnelin.rainsound.util.CommonUtil;

public class PlaylistAdapter extends BaseAdapter {
	/**
	 * Read on every getView call, so changing it affects only rows drawn afterwards; call
	 * notifyDataSetChanged to refresh the visible ones.
	 */
	public boolean isParchase = false;
	private LayoutInflater inflater;
	private Context context;
	private String arr[];
	private View.OnClickListener btEvent;

	public PlaylistAdapter(Context context, View.OnClickListener listener,
			boolean isParchase) {
		this.context = context;
		this.btEvent = listener;
		this.isParchase = isParchase;
		arr = context.getResources().getStringArray(R.array.rain_list);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return arr.length;
	}

	@Override
	public Object getItem(int position) {
		return arr[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the array index, the same number passed as position to onItemClick.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled views are reused as they are. Every branch below therefore resets the icon,
		// background, text colour and tag, so a row that was once locked does not keep its locked
		// look at an unlocked position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.playlist_item, parent,
					false);
		}

		TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
		ImageButton btnListstate = (ImageButton) convertView
				.findViewById(R.id.bt_playmusic);
		if (isParchase) {
			CommonUtil.setBtnBackGround(btnListstate, context.getResources()
					.getDrawable(R.drawable.bt_playstart));
			convertView.setBackgroundColor(context.getResources().getColor(
					R.color.non_color));
			tv_title.setTextColor(context.getResources().getColor(
					R.color.text_white));
			convertView.setTag(true);
		} else {
			// the first nine items are free, the rest are locked until purchase
			if (position < 9) {
				CommonUtil.setBtnBackGround(btnListstate, context
						.getResources().getDrawable(R.drawable.bt_playstart));
				convertView.setBackgroundColor(context.getResources().getColor(
						R.color.non_color));
				tv_title.setTextColor(context.getResources().getColor(
						R.color.text_white));
				convertView.setTag(true);
			} else {
				CommonUtil
						.setBtnBackGround(btnListstate, context.getResources()
								.getDrawable(R.drawable.lock_icon_90));

				convertView.setBackgroundColor(context.getResources().getColor(
						R.color.text_lgray_alpar));
				tv_title.setTextColor(context.getResources().getColor(
						R.color.text_alpar));
				// A false tag makes PlaylistActivity show the purchase dialog instead of opening
				// the player.
				convertView.setTag(false);
			}
		}
		tv_title.setText(arr[position]);
		// A focusable button inside a ListView row takes the touch focus and keeps the row's item
		// click from firing, so it is made non-focusable.
		btnListstate.setFocusable(false);
		return convertView;
	}

}
