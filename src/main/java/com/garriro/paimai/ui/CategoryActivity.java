/*
 * Hosts a CategoryFragment as a picker and hands the chosen category back to the caller.
 * onViewCreated adds the fragment with both argument flags set to false. When a PostTagEvent
 * reaches the EventBus subscriber, its category goes into the result as "data" with RESULT_OK and
 * the activity finishes.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.Bundle;

import com.garriro.paimai.R;
import com.garriro.paimai.event.PostTagEvent;
import com.garriro.paimai.fragment.CategoryFragment;

import org.greenrobot.eventbus.Subscribe;

public class CategoryActivity extends BaseActivity{
	CategoryFragment categoryFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cate);
	}
	@Override
	protected void onViewCreated() {
		super.onViewCreated();
		setBTitle("选择分类");
		setIcon(R.mipmap.icon_back);
		categoryFragment = new CategoryFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isHandleTitle", false);
		bundle.putBoolean("isNeedPriority", false);
		categoryFragment.setArguments(bundle);
		// replace removes any fragment already in ll_container, so only this picker is shown.
		getSupportFragmentManager().beginTransaction().replace(R.id.ll_container, categoryFragment).show(categoryFragment).commit();
	}
	@Subscribe
	public void onEvent(PostTagEvent event) {
		Intent rs = new Intent();
		rs.putExtra("data", event.getCate());
		setResult(RESULT_OK, rs);
		finish();
	}
}
