/*
 * Offers two buttons after login: one opens the phone-binding screen through SDKLoginActivity, the
 * other finishes the activity and skips binding.
 */
package com.game.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.game.sdk.ui.SDKLoginActivity;

public class BangdingFragment extends BaseFragment {
	private Button liJiBangDingBtn;
	private Button shaoHouBangDingBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId("bangding_view_layout"), null);
		initView(view);
		return view;
	}

	public static final BangdingFragment newInstance() {
		return new BangdingFragment();
	}

	private void initView(View v) {
		liJiBangDingBtn = (Button) v.findViewById(getViewId("liJiBangDingBtn"));
		shaoHouBangDingBtn = (Button) v.findViewById(getViewId("shaoHouBangDingBtn"));
		// Casts the host to SDKLoginActivity, so this fragment must be attached to that activity.
		liJiBangDingBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((SDKLoginActivity) getActivity()).goBangdingPhone();
			}
		});
		shaoHouBangDingBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing the whole activity, not just the fragment, closes the SDK flow without
				// binding.
				getActivity().finish();
			}
		});
	}
}
