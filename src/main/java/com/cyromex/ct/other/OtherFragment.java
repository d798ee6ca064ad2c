/*
 * Shows five identical offer rows in a ListView and reports this page's start and end to Umeng
 * analytics as "TabOther". onCreate fills the row data, and onCreateView inflates the layout and
 * binds that data through a SimpleAdapter. onResume and onPause pair the analytics start and end
 * calls.
 */
package com.cyromex.ct.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cyromex.ct.BaseFragment;
import com.cyromex.ct.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherFragment extends BaseFragment {

    private View layoutView;
    private ListView lvOther_task;
    private Map<String, Object> item = new HashMap<String, Object>();
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

    /**
     * The index is stored both in the arguments bundle, which Android restores when the fragment
     * is recreated, and through setIndex on the new instance.
     */
    public static BaseFragment newInstance(final int index) {
        BaseFragment fragment = new OtherFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        fragment.setIndex(index);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item.put("tv_des", "Facebook Like");
        item.put("btn_code", "40积分");
        // All five entries are the same map object, so any change to item shows in every row.
        for (int i=0;i<5;i++)
            data.add(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutView = inflater.inflate(R.layout.fragment_other, null);

        // SimpleAdapter copies the "tv_des" and "btn_code" values into the two row views, matched
        // by position in the two arrays.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(),
                data, R.layout.other_list_item,
                new String[]{"tv_des", "btn_code"},
                new int[]{R.id.other_tv_des, R.id.other_btn_code});

        lvOther_task = (ListView)layoutView.findViewById(R.id.other_lv_other_task);
        lvOther_task.setAdapter(simpleAdapter);
        return layoutView;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("TabOther");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("TabOther");
    }
}
