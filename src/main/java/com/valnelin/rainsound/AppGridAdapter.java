/*
 * Fills grid cells from AppsDTO items and downloads each icon URL on its own thread. It caches the
 * bitmap by URL and redraws the grid when the icon arrives; results come back through the Handler
 * created with the adapter.
 */
package com.valnelin.rainsound;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnelin.rainsound.model.AppsDTO;
import com.valnelin.rainsound.util.CommonUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The recommended-apps grid: each cell shows the app's icon and title. Icons are loaded once
 * each, off the main thread; a blank entry shows an empty cell.
 */
public class AppGridAdapter extends ArrayAdapter<AppsDTO> {
	private int layoutId;
	/**
	 * A key with a null value marks an icon that is still loading or that failed, so it is not
	 * fetched again.
	 */
	private HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
	private Handler handler = new Handler();

	public AppGridAdapter(Context context, int layoutId, ArrayList<AppsDTO> arrApps) {
		super(context, layoutId, arrApps);
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(getContext(), layoutId, null);
		}
		AppsDTO dto = getItem(position);
		((TextView) convertView.findViewById(R.id.tv_app_title)).setText(dto.getTitle());
		((ImageView) convertView.findViewById(R.id.imv_app_icon)).setImageBitmap(icons.get(dto.getApp_icon()));
		if (dto.getApp_icon().length() > 0 && !icons.containsKey(dto.getApp_icon())) {
			loadIcon(dto.getApp_icon());
		}
		return convertView;
	}

	private void loadIcon(final String url) {
		// Claimed before the thread starts, so a redraw during the download does not start a
		// second one.
		icons.put(url, null);
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream is = new URL(url).openStream();
					final Bitmap icon = BitmapFactory.decodeStream(is);
					is.close();
					// The map write and notifyDataSetChanged run on the Handler's thread, not on
					// the download thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							icons.put(url, icon);
							notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					CommonUtil.logPrintStackTrace(e);
				}
			}
		}.start();
	}
}
