/*
 * Shows a grid of apps fetched from the server. onCreate shows the progress overlay and starts the
 * request. The reply arrives as a WHAT_APPS message, and its JSON records become AppsDTO items in
 * the list the adapter shares. Tapping a cell opens that item's store link.
 */
package com.valnelin.rainsound;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.valnelin.rainsound.model.AppsDTO;
import com.valnelin.rainsound.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recommended apps from the apps server; a tap opens the app's store page.
 */
public class AppsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private RelativeLayout frmProg;
	/**
	 * Backs the adapter directly, so adding here and calling notifyDataSetChanged updates the
	 * grid.
	 */
	private ArrayList<AppsDTO> arrApps = new ArrayList<AppsDTO>();
	private AppGridAdapter adtApps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appList.add(this);
		setContentView(R.layout.apps);
		frmProg = (RelativeLayout) findViewById(R.id.frm_prog);
		GridView list_apps = (GridView) findViewById(R.id.list_apps);
		adtApps = new AppGridAdapter(this, R.layout.app_dialoglist, arrApps);
		list_apps.setAdapter(adtApps);
		list_apps.setOnItemClickListener(this);

		showPrograss(true);
		httpRecommendedApps(store_cd, lang_cd);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arrApps.get(position).getStore_link())));
	}

	@Override
	protected void showPrograss(boolean show) {
		frmProg.setVisibility(booleanToIntVisible(show));
	}

	@Override
	protected void elseHandleMessage(Message msg) {
		super.elseHandleMessage(msg);
		if (msg.what == WHAT_APPS) {
			try {
				JSONObject js = new JSONObject(mhttp.mresult);
				JSONArray rset = js.getJSONArray(RSET);
				// Icon names in the records are relative, and each is prefixed with this base: for
				// example, base "B/" and name "a.png" give "B/a.png".
				String img_url = js.getString("img_url");
				for (int i = 0; i < rset.length(); i++) {
					JSONObject record = rset.getJSONObject(i);
					AppsDTO dto = new AppsDTO();
					dto.setApp_icon(img_url + CommonUtil.getJsonString(record, "app_icon"));
					dto.setTitle(CommonUtil.getJsonString(record, "title"));
					dto.setStore_link(CommonUtil.getJsonString(record, "store_link"));
					arrApps.add(dto);
				}
				adtApps.notifyDataSetChanged();
			} catch (Exception e) {
				CommonUtil.logPrintStackTrace(e);
				showErrorMessage(getString(R.string.error_network));
			}
			// Runs after success and failure alike, so the overlay does not stay up once a
			// WHAT_APPS reply is handled.
			showPrograss(false);
		}
	}
}
