/*
 * Shows the saved living areas from preferences and lets the user delete them in edit mode or open
 * GetAreaActivity to add or change one. A delete removes the entry from the in-memory array and
 * writes the whole array back at once. Leaving by cancel or back asks RegisterThreeActivity,
 * through CTApp, to show the area again.
 */
package com.cyromex.ct.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyromex.ct.CTApp;
import com.cyromex.ct.R;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PrefUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the living areas stored by GetAreaActivity. Adding or editing one goes to
 * GetAreaActivity, which comes back with a new AddAreaActivity, so this one finishes on the way
 * out. Going back refreshes the area field of RegisterThreeActivity.
 */
public class AddAreaActivity extends Activity implements View.OnClickListener {
	private Button btnEdit;
	private JSONArray areas;
	private AreaAdapter adapter;
	/**
	 * Toggled by the edit button. While true, the list shows delete buttons and row taps are
	 * ignored.
	 */
	private boolean editing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_area);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_addarea).setOnClickListener(this);
		btnEdit = (Button) findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(this);

		// Read once here. Deletes change this array and save it back, so it stays in step with
		// preferences.
		areas = PrefUtil.readArea(this);
		adapter = new AreaAdapter();
		ListView lvArea = (ListView) findViewById(R.id.lv_area);
		lvArea.setAdapter(adapter);
		lvArea.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!editing) {
					Intent intent = new Intent(AddAreaActivity.this,
							GetAreaActivity.class);
					// The list position is passed so GetAreaActivity knows which stored area to
					// edit. Add sends no index.
					intent.putExtra("index", position);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			goBack();
			break;
		case R.id.btn_addarea:
			startActivity(new Intent(this, GetAreaActivity.class));
			finish();
			break;
		case R.id.btn_edit:
			// notifyDataSetChanged rebinds every row, so each row's delete button follows the new
			// mode.
			editing = !editing;
			btnEdit.setText(editing ? R.string.button_finish
					: R.string.button_edit);
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack() {
		((CTApp) getApplicationContext()).registerThreeActivity.setPlace();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AddArea");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AddArea");
		MobclickAgent.onPause(this);
	}

	class AreaAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The adapter reads straight from areas, so its count changes as soon as an entry is
			// removed.
			return areas.length();
		}

		@Override
		public Object getItem(int position) {
			return areas.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(AddAreaActivity.this)
						.inflate(R.layout.add_area_item, parent, false);
			}
			TextView tvSubtitle = (TextView) convertView
					.findViewById(R.id.tv_subtitle);
			// Each row shows only the area's "subTitle" field.
			tvSubtitle.setText(JSONUtil.stringForKey(
					(JSONObject) getItem(position), "subTitle"));
			View btnDelete = convertView.findViewById(R.id.btn_delete);
			btnDelete.setVisibility(editing ? View.VISIBLE : View.GONE);
			// A listener is set on every bind because rows are recycled. Position is the one in
			// effect at this bind.
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After the removal the list is rebound, so later rows get their new, lower
					// positions before the next tap.
					areas.remove(position);
					PrefUtil.writeArea(AddAreaActivity.this, areas);
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
}
