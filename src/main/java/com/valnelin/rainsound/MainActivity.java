/*
 * Shows the app's home screen: three buttons, a logo and four raindrop images that fall in endless
 * loops, and opens the playlist screen, the app list or a share action on tap. onCreate wires the
 * views, starts the drop animations, registers for GCM and in-app purchase, and starts the
 * AdmsManager popup. The back key goes first to AdmsManager, then to either a plain confirm dialog
 * or an exit dialog that lists recommended apps loaded over HTTP; elseHandleMessage takes that
 * reply and refills arrApps, the list behind the dialog's grid. The APPSDIALOG and WEEKTIME
 * preferences, written from the exit dialog, decide which of the two dialogs appears.
 */
package com.valnelin.rainsound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.valnelin.adms.AdmsManager;
import com.valnelin.adms.AdmsPopupListener;
import com.valnelin.rainsound.model.AppsDTO;
import com.valnelin.rainsound.util.CommonResources;
import com.valnelin.rainsound.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ShareActivity implements View.OnClickListener, AdmsPopupListener{
	
	/**
	 * One set per raindrop image; setAnimation fills each with a single downward translation and
	 * starts it.
	 */
	private AnimationSet ani1, ani2, ani3, ani4;
	private ImageView imv_water1, imv_water2, imv_water3, imv_water4;
	
	private ImageButton bt_play, bt_share, bt_apps;
	
	private RelativeLayout frmProg;
	
	private AlertDialog dailog_exit;
	private GridView list_apps;
	
	/**
	 * Backs the exit dialog's grid and holds ten blank entries until the recommended-apps reply
	 * replaces them.
	 */
	private ArrayList<AppsDTO> arrApps = new ArrayList<AppsDTO>();
	private AppGridAdapter	adtApps;
	
	/**
	 * Built on first use in appSimpleFinish and reused on later back presses.
	 */
	private AlertDialog.Builder dlgSimpleFinish;

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The activity is added to the inherited appList and stored as the shared CommonResources
		// context before any view work.
		appList.add(this);
		CommonResources.COMMON_CONTEXT = this;
		
		// frmProg must be looked up before showPrograss(false) below, which hides it through this
		// field.
		frmProg = (RelativeLayout)findViewById(R.id.frm_prog);

		imv_water1 	= (ImageView)findViewById(R.id.imv_water1);
		imv_water2 	= (ImageView)findViewById(R.id.imv_water2);
		imv_water3 	= (ImageView)findViewById(R.id.imv_water3);
		imv_water4 	= (ImageView)findViewById(R.id.imv_water4);

		bt_play 	= (ImageButton)findViewById(R.id.bt_play);
		bt_share 	= (ImageButton)findViewById(R.id.bt_share);
		bt_apps 	= (ImageButton)findViewById(R.id.bt_apps);
		
		bt_play.setOnClickListener(this);
		bt_share.setOnClickListener(this);
		bt_apps.setOnClickListener(this);
		
		this.showPrograss(false);
		
		this.setButtonSize(R.id.bt_play);
		this.setButtonSize(R.id.bt_share);
		this.setButtonSize(R.id.bt_apps);
		
		this.setImageViewSize(R.id.imv_logo);
		this.setImageViewSize(R.id.imv_water1);
		this.setImageViewSize(R.id.imv_water2);
		this.setImageViewSize(R.id.imv_water3);
		this.setImageViewSize(R.id.imv_water4);
		this.setImageViewSize(R.id.imv_copy);
		
		// Runs after the four drop images are looked up, because setAnimation starts animations on
		// those fields.
		this.setAnimation();
		
		this.registerGcm();
		this.registerInappParchase();
		
		// The app id and lang_cd are handed to AdmsManager before the start popup is requested on
		// the same instance.
		AdmsManager.getInstance(this).setApp_id("rainsound", lang_cd);
		AdmsManager.getInstance(this).onStartPopup(this);
	}
	
	
	/**
	 * Checks device and manifest support, then calls register with SENDER_ID only when
	 * GCMRegistrar holds no registration id (an empty string); otherwise it only logs that the
	 * device is registered. The new id is not returned here, because GCMRegistrar delivers it
	 * asynchronously.
	 */
	public void registerGcm(){
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			Log.e("", "reg_id : " + regId);
			GCMRegistrar.register(this, SENDER_ID);
		} else {
			Log.i("", "SurplusActivity::Registered");
		}
	}
	
	/**
	 * Each drop gets an AnimationSet whose accelerating interpolator is shared by its children and
	 * a translation from its place down by one full parent height (toYDelta 1.0,
	 * RELATIVE_TO_PARENT), restarting forever after a 1000 ms start offset. The durations of 4000,
	 * 5500, 7000 and 4500 ms make the drops fall at different speeds and out of step; drop 1 takes
	 * 4 s per fall while drop 3 takes 7 s.
	 */
	private void setAnimation(){
		ani1 = new AnimationSet(true);
		ani1.setInterpolator(new AccelerateInterpolator());
		TranslateAnimation tras1 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.0f , 
											Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
		tras1.setDuration(4000);
		tras1.setRepeatMode(Animation.RESTART);
		tras1.setRepeatCount(Animation.INFINITE);
		tras1.setStartOffset(1000);
		ani1.addAnimation(tras1);
		
		ScaleAnimation scale1 = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, 0.5f, 0.5f);
		scale1.setDuration(3000);
		scale1.setRepeatMode(Animation.RESTART);
		scale1.setRepeatCount(Animation.INFINITE);
		
		imv_water1.startAnimation(ani1);
		
		ani2 = new AnimationSet(true);
		ani2.setInterpolator(new AccelerateInterpolator());
		TranslateAnimation tras2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.0f , 
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
		tras2.setDuration(5500);
		tras2.setStartOffset(1000);
		tras2.setRepeatMode(Animation.RESTART);
		tras2.setRepeatCount(Animation.INFINITE);
		ani2.addAnimation(tras2);
		
		ScaleAnimation scale2 = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, 0.5f, 0.5f);
		scale2.setDuration(4000);
		scale2.setRepeatMode(Animation.RESTART);
		scale2.setRepeatCount(Animation.INFINITE);
				
		imv_water2.startAnimation(ani2);
		
		ani3 = new AnimationSet(true);
		ani3.setInterpolator(new AccelerateInterpolator());
		TranslateAnimation tras3 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.0f , 
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
		tras3.setDuration(7000);
		tras3.setStartOffset(1000);
		tras3.setRepeatMode(Animation.RESTART);
		tras3.setRepeatCount(Animation.INFINITE);
		ani3.addAnimation(tras3);
		
		imv_water3.startAnimation(ani3);
		
		ani4 = new AnimationSet(true);
		ani4.setInterpolator(new AccelerateInterpolator());
		TranslateAnimation tras4 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.0f , 
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
		tras4.setDuration(4500);
		tras4.setStartOffset(1000);
		tras4.setRepeatMode(Animation.RESTART);
		tras4.setRepeatCount(Animation.INFINITE);
		ani4.addAnimation(tras4);
		
		ScaleAnimation scale4 = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, 0.5f, 0.5f);
		scale4.setDuration(4500);
		scale4.setRepeatMode(Animation.RESTART);
		scale4.setRepeatCount(Animation.INFINITE);
				
		imv_water4.startAnimation(ani4);
		
	}
	
	/**
	 * Only the three buttons registered in onCreate reach this listener, so any id other than play
	 * or apps is the share button, which shares the app name, a message and the download URL for
	 * store_cd.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.bt_play){
			Intent intent = new Intent(this, PlaylistActivity.class);
			startActivity(intent);
		}
		else if(v.getId() == R.id.bt_apps){
			Intent intent = new Intent(this, AppsActivity.class);
			startActivity(intent);
		}
		else{
			doShare(getString(R.string.app_name), getString(R.string.kakao_message), CommonUtil.getDownloadUrl(store_cd)); 
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	/**
	 * Sends msg as a plain-text ACTION_SEND aimed only at package pName and expects a result under
	 * requestCode; when CommonUtil reports no matching activity for pName, it shows the
	 * non_twitter error and starts nothing.
	 */
	private void sendShareAppMsg(String msg, String pName, int requestCode){
		if (CommonUtil.isAvailableIntent(this, pName)) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
			intent.setPackage(pName);
			startActivityForResult(intent, requestCode);
		} else {
			showErrorMessage(getString(R.string.non_twitter));
		}		
	}

	/**
	 * Releases the store-specific object chosen by store_cd: the plugin for "sk", the bound
	 * service for "am" and the IAP helper for "ss", while any other code releases none of these.
	 * The count timer and AdmsManager are torn down for every store.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destoryCountTimer();
		
		if(store_cd.equals("sk")){
			if (mPlugin != null) {
				mPlugin.exit();
			}
		}
		else if(store_cd.equals("am")){
			stopBindService();
		}
		else if(store_cd.equals("ss")){
			if (mIapHelper != null) {
				mIapHelper.dispose();
			}
		}
		
		AdmsManager.getInstance(this).onDestroy();
	}
	
	/**
	 * Back goes to AdmsManager first, and this method picks a dialog only when onClosePopup
	 * returns false. The plain confirm dialog is used when APPSDIALOG is false and fewer than
	 * seven days have passed; otherwise the recommended-apps exit dialog opens, and any exception
	 * it throws is only logged.
	 */
	@Override
	public void onBackPressed() {
		if(!AdmsManager.getInstance(this).onClosePopup(this)){
			if(!spf.getBoolean(APPSDIALOG, true) && !isWeekTime()){
				appSimpleFinish();
			}
			else{
				try{
					showExitDialog();
				}
				catch(Exception e){
					logPrintStackTrace(e);
				}
			} 
		}
	}
	
	/**
	 * The positive button calls MainActivity.super.onBackPressed() so that the inherited back
	 * handling runs rather than this class's override, which would open a dialog again.
	 */
	private void appSimpleFinish(){
		if(dlgSimpleFinish == null){
			dlgSimpleFinish = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.title_dialog_finish))
			.setPositiveButton(getString(R.string.error_button), new DialogInterface.OnClickListener() {
		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.super.onBackPressed();
				}
			}).setNegativeButton(getString(R.string.cancle), null);
		}
		
		dlgSimpleFinish.show();
	}
	
	/**
	 * True once more than 604800000 ms (7 × 24 × 3600 × 1000, one week) have passed since the
	 * stored WEEKTIME. When WEEKTIME was never stored, both sides read calendar, so the test
	 * becomes t + 604800000 < t and the result is false.
	 */
	private boolean isWeekTime(){
		if(spf.getLong(WEEKTIME, calendar.getTimeInMillis()) + (604800000) < calendar.getTimeInMillis())
			return true;
		else
			return false;
	}
	
	
	/**
	 * Builds the dialog once and caches it in dailog_exit; later calls only show it again, so the
	 * recommended-apps request below is sent only on the first build.
	 */
	private void showExitDialog(){
		if(dailog_exit == null){
			LinearLayout linear = (LinearLayout)View.inflate(this, R.layout.exit_dialog, null);
			list_apps = (GridView) linear.findViewById(R.id.list_dialog_apps);
			
			// Ten blank entries give the grid its shape until WHAT_APPS in elseHandleMessage replaces
			// them with the server records.
			for(int i = 0; i < 10; i++){		
				AppsDTO dto = new AppsDTO();
				dto.setApp_id("");
				dto.setApp_icon("");
				dto.setTitle("");
				dto.setContent("");
				dto.setStore_link("");
				dto.setDp_order("");
				arrApps.add(dto);
			}
			if(adtApps == null) {
				adtApps = new AppGridAdapter(this, R.layout.app_dialoglist, arrApps);
			}
			
			list_apps.setAdapter(adtApps);
			httpRecommendedApps(store_cd, lang_cd);
			
			// Reports the tap through httpLinkApp, then opens the entry's store link with
			// ACTION_VIEW; any exception, such as no activity for the link, shows error_screen
			// instead.
			list_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					try{
						AppsDTO dto = arrApps.get(position);
						httpLinkApp(dto.getApp_id(), store_cd, lang_cd);
						
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arrApps.get(position).getStore_link()));
						startActivity(intent);
					}
					catch(Exception e){
						showErrorMessage(getString(R.string.error_screen));
					}
				}
			});
			
			final Button bt_exit = (Button)linear.findViewById(R.id.bt_exit);
			final Button bt_cancle = (Button)linear.findViewById(R.id.bt_exit_cancle);
			
			final TextView tv_week = (TextView)linear.findViewById(R.id.tv_week);
			final CheckBox ck_week = (CheckBox)linear.findViewById(R.id.check_week);
			
			bt_exit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A ticked week box stores APPSDIALOG false and the current time in WEEKTIME,
					// so for the next seven days back shows the plain confirm dialog instead of
					// this one.
					if(ck_week.isChecked()){
						CommonUtil.setSharedPreferences(spf, APPSDIALOG, false);
						CommonUtil.setSharedPreferences(spf, WEEKTIME, calendar.getTimeInMillis());
					}
					
					dailog_exit.dismiss();
					finish();
				}
			});
			
			bt_cancle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dailog_exit.dismiss();
				}
			});
			
			// Tapping the label toggles the checkbox, so the text behaves like part of it.
			tv_week.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(ck_week.isChecked())
						ck_week.setChecked(false);
					else
						ck_week.setChecked(true);
					
				}
			});
				
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.title_dialog_finish));
			alert.setView(linear);
			dailog_exit = alert.create();
		}
		
		dailog_exit.show();
	}
	
	/**
	 * Sends the click report on a new httpThread tagged WHAT_CLICK_LINK, which replaces mhttp; the
	 * path order is app id, language, then store, so app_id "12", lang "ko" and store "sk" give
	 * .../click_link/12/ko/sk.
	 */
	protected void httpLinkApp(String app_id, String store, String lang){
		String url = "http://apps.example/apps/click_link" + "/" + app_id + "/" + lang + "/" + store;
		
		mhttp = new httpThread(WHAT_CLICK_LINK, url);
		mhttp.start();
	}
		
	@Override
	protected void showPrograss(boolean show){
		// Shows or hides the progress frame through the visibility value that booleanToIntVisible
		// returns.
		frmProg.setVisibility(booleanToIntVisible(show));
	}
	
	@Override
	protected void elseHandleMessage(Message msg) {
		// The superclass sees every message first; this class only adds handling for the
		// recommended-apps reply.
		super.elseHandleMessage(msg);
		
		// WHAT_APPS expects {"rset": [...], "img_url": ...}. Any parse failure shows the network
		// error.
		switch(msg.what){
		case WHAT_APPS:
			try{
				JSONObject js = new JSONObject(mhttp.mresult);
				JSONArray rset = js.getJSONArray(RSET);
				
				// An empty img_url falls back to the fixed icon base, and each record's icon name
				// is appended to whichever base is used, so "a.png" becomes base + "a.png".
				String img_url = js.getString("img_url");
				if(img_url.length() == 0){
					img_url = "http://apps.example/img/app_icon/";
				}
				
				JSONObject record = null;
				
				// removeAll with the list itself empties it and drops the ten blank entries; the
				// same list is refilled in place, and the adapter is then told the data changed.
				arrApps.removeAll(arrApps);
				
				// Each field is read by key through CommonUtil.getJsonString, and entries keep the
				// server's order.
				for(int i = 0; i < rset.length(); i++){
					record = rset.getJSONObject(i);
					
					AppsDTO dto = new AppsDTO();
					dto.setApp_id(CommonUtil.getJsonString(record, "app_id"));
					dto.setApp_icon(img_url + CommonUtil.getJsonString(record, "app_icon"));
					dto.setTitle(CommonUtil.getJsonString(record, "title"));
					dto.setContent(CommonUtil.getJsonString(record, "content"));
					dto.setStore_link(CommonUtil.getJsonString(record, "store_link"));
					dto.setDp_order(CommonUtil.getJsonString(record, "dp_order"));
														
					arrApps.add(dto);
				}
				adtApps.notifyDataSetChanged();
			}
			catch(Exception e){
				CommonUtil.logPrintStackTrace(e);
				showErrorMessage(getString(R.string.error_network));
			}
			break;
		}
	}


	/**
	 * The AdmsPopupListener callbacks take no action; back handling relies on the return value of
	 * onClosePopup.
	 */
	@Override
	public void onPopuoFailed() {}


	@Override
	public void onPopuoFinish() {}


	@Override
	public void onPopuoOpen() {}


	@Override
	public void onPopuoClosed() {}
	

}
