/*
 * Shows the signed-in user's profile tab: nickname, avatar and a four-row list of weekly and total
 * money and points, all read from the UserInfo held by the application object. Every button, and
 * every item of the settings popup, goes to the one onClick, which opens the history screens,
 * edits the payee account in a dialog, opens the settings screen, clears cached photos, logs out
 * or refreshes. Saving the payee account sends the whole user record through UserClient.saveUser.
 * On success it calls refresh, which fetches the user again, updates the application and stored
 * copies and redraws through loadData. loadData uses the views that onCreateView finds, so it must
 * run after them.
 */
package com.cyromex.ct.me;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyromex.ct.BaseFragment;
import com.cyromex.ct.CTApp;
import com.cyromex.ct.MainActivity;
import com.cyromex.ct.R;
import com.cyromex.ct.model.UserInfo;
import com.cyromex.ct.network.NetworkUtil;
import com.cyromex.ct.network.UserClient;
import com.cyromex.ct.user.RegisterTwoActivity;
import com.cyromex.ct.util.DialogUtil;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PhotoUtil;
import com.cyromex.ct.util.PrefUtil;
import com.cyromex.ct.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MeFragment extends BaseFragment implements OnClickListener{
	private ListView lvInfo;

	private View layoutView;
	private Button btnSet;
	private ImageView iv_avatar;
	private TextView tv_nickname;
	/**
	 * The four row maps are kept between calls and overwritten on each loadData; clearing data
	 * before adding them again keeps the list at exactly four rows.
	 */
	private Map<String, Object> item1=new HashMap<String, Object>();
	private Map<String, Object> item2=new HashMap<String, Object>();
	private Map<String, Object> item3=new HashMap<String, Object>();
	private Map<String, Object> item4=new HashMap<String, Object>();
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	
	private Button vSetAccountPayeeBtn;
	private UserInfo userinfo;
	private Context mContext;
	private PopupWindow popupWindow;
	/**
	 * The index goes both into the arguments bundle and straight into the fragment through
	 * setIndex.
	 */
	public static BaseFragment newInstance(int index) {
		BaseFragment fragment = new MeFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		fragment.setArguments(bundle);
		fragment.setIndex(index);
		return fragment;
	}

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		// May be null, for example after logout clears it; loadData then rebuilds it from the
		// stored preferences.
		userinfo = ((CTApp)getActivity().getApplicationContext()).userinfo;
		mContext = getActivity();
	}
	
	/**
	 * Needs tv_nickname, iv_avatar and lvInfo, so it can only run once onCreateView has found
	 * them. The four totals must be numeric strings: parseDouble and parseInt throw
	 * NumberFormatException on anything else, and a points value such as "7.0" fails parseInt. A
	 * new adapter is built on every call, so the list always shows the current data.
	 */
	public void loadData() {
		if(userinfo==null) {
			((CTApp)getActivity().getApplicationContext()).userinfo = new UserInfo(PrefUtil.readUserInfo(getActivity()));
			userinfo = ((CTApp)getActivity().getApplicationContext()).userinfo;
		}
		tv_nickname.setText(userinfo.nickname);
		// The avatar is only requested when a photo path is stored. The URL is the application's
		// user_url prefix followed by that path; with an empty path the layout's own image stays.
		if (userinfo.userPhoto.length()>0) {
			UrlImageViewHelper.setUrlDrawable(iv_avatar,((CTApp)getActivity().getApplicationContext()).user_url+userinfo.userPhoto);
		}
		data.clear();
		item1.put("tv_des", "最近一周的收入");
		// The totals are kept as text: money is shown with two decimals, for example 12.5 becomes
		// "12.50", and points as whole numbers.
		item1.put("tv_val", String.format("%.2f", Double.parseDouble(userinfo.weekMoney)));
		item1.put("tv_unit", "元");
		item2.put("tv_des", "总收益");
		item2.put("tv_val", String.format("%.2f", Double.parseDouble(userinfo.totalMoney)));
		item2.put("tv_unit", "元");
		item3.put("tv_des", "最近一周积分");
		item3.put("tv_val", String.format("%d", Integer.parseInt(userinfo.weekPoint)));
		item3.put("tv_unit", "点");
		item4.put("tv_des", "总积分");
		item4.put("tv_val", String.format("%d", Integer.parseInt(userinfo.totalPoint)));
		item4.put("tv_unit", "点");
		data.add(item1);
		data.add(item2);
		data.add(item3);
		data.add(item4);
		// Each row binds its three keys to the description, value and unit text views of
		// me_list_item, in that order.
		SimpleAdapter simpleAdapter = new SimpleAdapter(
				getActivity(), 
				data,
				R.layout.me_list_item, 
				new String[] { "tv_des", "tv_val", "tv_unit" }, 
				new int[] { 
					R.id.tv_description, 
					R.id.tv_value, 
					R.id.tv_unit });
		lvInfo.setAdapter(simpleAdapter);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saveInstanceState) {
		// Inflated with no parent, so the root view's layout parameters come from the fragment's
		// container when it is attached.
		layoutView = inflater.inflate(R.layout.fragment_me, null);
		lvInfo = (ListView) layoutView.findViewById(R.id.lv_info);
		layoutView.findViewById(R.id.me_bt_taskHistory).setOnClickListener(this);		
		layoutView.findViewById(R.id.me_bt_rewardHistory).setOnClickListener(this);
		vSetAccountPayeeBtn = (Button) layoutView.findViewById(R.id.me_bt_setAccountPayee);
		vSetAccountPayeeBtn.setOnClickListener(this);
		btnSet = (Button)layoutView.findViewById(R.id.btn_set);
		btnSet.setOnClickListener(this);
		tv_nickname = (TextView)layoutView.findViewById(R.id.tv_nickname);
		iv_avatar = (ImageView)layoutView.findViewById(R.id.iv_avatar);
		ScrollView scrollView = (ScrollView)layoutView.findViewById(R.id.scrollView);
		scrollView.smoothScrollTo(0, 0);
		// Runs after every view is found, because loadData writes into them.
		loadData();
		return layoutView;
	}

	@Override
	public void onClick(View v) {
		 // Also receives the popup's menu items, which showPopupWindow points at this listener.
		 switch (v.getId()) {
		case R.id.btn_set:
			showPopupWindow();
			break;
		case R.id.me_bt_taskHistory:
			getActivity().startActivity(new Intent(getActivity(), TaskHistoryActivity.class));
			break;
		case R.id.me_bt_rewardHistory:
			getActivity().startActivity(new Intent(getActivity(), RewardHistoryActivity.class));
			break;
		case R.id.me_bt_setAccountPayee:
			// The dialog is filled with the stored account and account name. Save reads both
			// fields and hands them to goFinish, name first; Cancel does nothing.
			View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_accountpayee, null);
			final EditText accountNameEt = (EditText) dialogView.findViewById(R.id.et_alipay_name);
			final EditText inputServer = (EditText) dialogView.findViewById(R.id.et_alipay);
			inputServer.setFocusable(true);
			inputServer.setText(userinfo.taobao);
			accountNameEt.setText(userinfo.taobaoName);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.alipay)).setView(dialogView).setNegativeButton("取消", null);
			builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String inputName = inputServer.getText().toString();
					String accountName = accountNameEt.getText().toString();
					goFinish(accountName, inputName);
				}
			});
			builder.show();
			break;
		case R.id.menu_set:
			((CTApp)getActivity().getApplicationContext()).fromNewUser = false;
			((CTApp)getActivity().getApplicationContext()).meFragment = this;
			((CTApp)getActivity().getApplicationContext()).userinfo_setting = new UserInfo(userinfo);
			PrefUtil.writeTaskBackFromTakePhoto(getActivity(), false);
			// Stores the user's places where the settings screens read them back with
			// PrefUtil.readArea.
			PrefUtil.writeArea(getActivity(), userinfo.rowPlaces);
			Intent intent = new Intent(getActivity(), RegisterTwoActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.menu_cache:
			// The popup stays open after the cache is cleared; only logout dismisses it.
			PhotoUtil.removeAllPhotoFile();
			Toast.makeText(getActivity(), "缓存已清除", Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_logout:
			// popupWindow is set whenever this case runs, because menu_logout exists only in the
			// popup that showPopupWindow builds.
			popupWindow.dismiss();
			logout();
			break;
		case R.id.menu_refresh:
			refresh();
			break;
		default:
			break;
		}
	}
	/**
	 * Resends the whole user record with only the payee name and account changed. It stops before
	 * any request when there is no network, when the trimmed name is empty, or when a non-empty
	 * account is neither an email nor a mobile number. An empty account is allowed and is sent as
	 * an empty string.
	 */
	private void goFinish(String accountName, String account) {
		if (!NetworkUtil.isNetworkConnected(getActivity())) {
			DialogUtil.alertNoTitle(getActivity(), R.string.network_not_connected);
			return;
		}
		
		String sex;
		// Maps the stored sex to the server's code: "男" gives "0", any other non-empty text gives
		// "1", and an empty value gives "-1".
		if (userinfo.sex.length()>0) {
			if (userinfo.sex.equals("男")) {
				sex = "0";
			} else {
				sex = "1";
			}
		} else {
			sex = "-1";
		}
		
		// 职业: saveUser overwrites every field, so the stored job, expert flag and places are
		// resent as they are.
		String information = userinfo.job;

		// 是否特殊用户
		String isSpecial = userinfo.isVip.equals("是") ? "1" : "0";
		
		// 支付宝名称
		String taobaoName = accountName.trim();
		if (taobaoName.length() <= 0) {
			Toast.makeText(getActivity(), R.string.war_invalidTaobaoName,Toast.LENGTH_SHORT).show();
			return;
		}
		// 支付宝帐号
		String taobao = account.trim();
		if (taobao.length() > 0) {
			// 是否有效帐号(邮箱或手机号)
			if (!StringUtil.isValidEmail(taobao)
					&& !StringUtil.isValidMobile(taobao)) {
				Toast.makeText(getActivity(), R.string.war_invalidTaobao,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getString(R.string.submiting_data), true);
		dialog.show();
		// Login credentials come from the preferences, not from userinfo, and are sent with the
		// record.
		String userId = PrefUtil.readLoginUserId(getActivity());
		String password = PrefUtil.readLoginPassword(getActivity());
		JSONArray placesArray = userinfo.rowPlaces;
		UserClient.saveUser(
				userId,
				userinfo.phone,
				userinfo.nickname,
				userinfo.city,
				password,
				sex,
				userinfo.birthday,
				information,
				isSpecial,
				taobaoName,
				taobao,
				userinfo.userPhoto,
				userinfo.photos,
				placesArray, //places
				new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.d("saveUser:", "response------" + response);
				// A resultcode of "0" means the record was saved; refresh then reloads it from the
				// server, so the screen shows what the server holds. Both branches dismiss the
				// progress dialog.
				if (JSONUtil.stringForKey(response, "resultcode").equals("0")) {
					dialog.dismiss();
					Toast.makeText(mContext, "用户信息修改成功",
							Toast.LENGTH_SHORT).show();
					refresh();
				} else {
					dialog.dismiss();
					DialogUtil.alertNoTitle(mContext, "用户信息修改失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// mContext was captured in onCreate, so the alert still has a context to use even
				// when getActivity would return null.
				dialog.dismiss();
				DialogUtil.alertNoTitle(mContext, R.string.http_request_failure);
			}
		});
	}

	/**
	 * Fetches the user from the server and updates the fragment, the application copy, the
	 * settings copy and the stored preferences together before redrawing. Once the fragment has
	 * left its activity (made anew, e.g. on turning the phone, while an answer was on its way) it
	 * does nothing.
	 */
	public void refresh() {
		if (getActivity() == null)
			return;
		final ProgressDialog progress = DialogUtil.showProgess(getActivity());
		String userId = PrefUtil.readLoginUserId(getActivity());
		UserClient.userInfo(userId, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// Dismissed before the activity check, so the dialog never stays open when the
				// fragment has gone.
				progress.dismiss();
				if (getActivity() == null)
					return;
				if (JSONUtil.stringForKey(response, "resultcode").equals("0")) {
					// This local shadows the field of the same name, which is why the field is
					// written through MeFragment.this.
					JSONObject userinfo = JSONUtil.objectForKey(response, "userInfo");
					MeFragment.this.userinfo = new UserInfo(userinfo);
					((CTApp)getActivity().getApplicationContext()).userinfo = MeFragment.this.userinfo;
					((CTApp)getActivity().getApplication()).userinfo_setting = new UserInfo(userinfo);
					// Kept as stored JSON, which loadData reads back when the application copy is
					// null.
					PrefUtil.writeUserInfo(getActivity(), userinfo);
					loadData();
				} else {
					DialogUtil.alertNoTitle(getActivity(), "无用户数据,请重新登录");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				progress.dismiss();
				if (getActivity() == null)
					return;
				DialogUtil.alertNoTitle(getActivity(), R.string.http_request_failure);
			}});
	}
	/**
	 * Only "是" logs out: it clears the stored login flag and the application's user, then starts
	 * MainActivity. "否" just closes the dialog.
	 */
	private void logout() {
		new AlertDialog.Builder(getActivity())
	    .setTitle(R.string.work_experience_prompt_title)
	    .setMessage("是否确认退出？")
	    .setNegativeButton("否", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface di, int i) {
	        	di.dismiss();
	        }
	    })
	    .setPositiveButton("是", new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface di, int i) {
	    	   di.dismiss();
	       	   PrefUtil.writeLoginLogin(getActivity(), false);
	       	  ((CTApp)getActivity().getApplicationContext()).userinfo = null;
	    	   startActivity(new Intent(getActivity(), MainActivity.class));
	       }
	   }).show();
	}
	
	public void showPopupWindow() {
		// The popup takes half the screen width and the screen height minus 25 pixels. It drops
		// from the header, shifted right by half the width and up by the header's height, so it
		// covers the right half from the header's top. On a 1080 by 1920 screen it is 540 by 1895,
		// placed 540 pixels from the left.
		LinearLayout llView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.popupwindow_set, null);
		int width = ((WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		int height = ((WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		popupWindow = new PopupWindow(llView, width/2,height-25);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// A background drawable lets a PopupWindow close on touches outside it, together with
		// setOutsideTouchable.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		View view = getView().findViewById(R.id.header);
		popupWindow.showAsDropDown(view, width/2, -view.getHeight());

		// 设置按钮
		llView.findViewById(R.id.menu_set).setOnClickListener(this);
		// 清除缓存
		llView.findViewById(R.id.menu_cache).setOnClickListener(this);
		// 注销登录
		llView.findViewById(R.id.menu_logout).setOnClickListener(this);
		// 刷新您的个人信息
		llView.findViewById(R.id.menu_refresh).setOnClickListener(this);

	}
	

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onPageStart in onResume, so the analytics page "TabMe" covers the time the
		// tab is visible.
		MobclickAgent.onPageEnd("TabMe");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TabMe");
	}
	
}
