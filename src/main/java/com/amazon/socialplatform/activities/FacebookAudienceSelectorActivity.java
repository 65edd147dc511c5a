/*
 * Shows three fixed audience choices (everyone, all friends, self) as a list, marks the incoming
 * or default choice as selected, and returns the tapped choice's id to the caller. onCreate sets
 * the layout, then initialize wires the header, builds the list through populateList and hands it
 * to the adapter; onItemClick reads the same list by position, saves the id to shared preferences
 * and finishes with RESULT_OK.
 */
package com.amazon.socialplatform.activities;

import amazon.widget.EnhancedListView;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.amazon.social.types.fb.Audience;
import com.amazon.socialplatform.BaseActivity;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.adapter.FacebookAudienceListAdapter;
import com.amazon.socialplatform.helpers.SharedPreferenceUtil;
import com.amazon.socialplatform.helpers.SocialPlatformUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This Activity is used to select the Facebook Audience.
 */
public class FacebookAudienceSelectorActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private static final String TAG = FacebookAudienceSelectorActivity.class.getSimpleName();

	public static final String SELECTED_AUDIENCE_KEY = "SelectedAudience";

	private static final String PRIVACY_OPTION_LIST_TYPE = "PRIVACY_OPTION";

	/**
	 * Built in populateList before the adapter receives it; onItemClick indexes it by row
	 * position, so its order must match the adapter rows.
	 */
	private List<Audience> mFacebookAudienceList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.facebook_audience_selector);

		initialize();
	}

	private void initialize() {

		findFieldsAndViews();
		updateHeader(R.drawable.ic_facebook_amazon_dark,
				R.string.facebook_audience_selector_label);
		// Closing here sets no result, so the caller sees a cancel.
		mNegativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		mPositiveButton.setVisibility(View.GONE);

		Intent intent = getIntent();
		// May be null or empty, in which case populateList falls back to ALL_FRIENDS.
		String selectedAudience = intent.getStringExtra(SELECTED_AUDIENCE_KEY);
		populateList(selectedAudience);

		EnhancedListView listView = (EnhancedListView) findViewById(R.id.list);
		SocialPlatformUtils.prepareForTestPerf(listView);

		FacebookAudienceListAdapter adapter = new FacebookAudienceListAdapter(
				this, R.layout.facebook_audience_listitem, mFacebookAudienceList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.requestFocus();

	}

	private void populateList(String selectedAudience) {

		mFacebookAudienceList = new ArrayList<Audience>();
		Audience audience = new Audience("EVERYONE",
				getString(R.string.facebook_privacy_everyone),
				PRIVACY_OPTION_LIST_TYPE,
				R.drawable.ic_unifiedshare_public_amazon_dark);
		Audience allFriends = new Audience("ALL_FRIENDS",
				getString(R.string.facebook_privacy_friends),
				PRIVACY_OPTION_LIST_TYPE,
				R.drawable.ic_unifiedshare_friends_amazon_dark);
		Audience selfAudience = new Audience("SELF",
				getString(R.string.facebook_privacy_self),
				PRIVACY_OPTION_LIST_TYPE,
				R.drawable.ic_unifiedshare_onlyme_amazon_dark);

		mFacebookAudienceList.add(0, audience);
		mFacebookAudienceList.add(1, allFriends);
		mFacebookAudienceList.add(2, selfAudience);

		// A non-empty extra overrides this; for example "SELF" marks the third entry, while an id
		// matching no entry leaves nothing selected.
		String defaultAudienceId = "ALL_FRIENDS";

		if (!TextUtils.isEmpty(selectedAudience)) {
			defaultAudienceId = selectedAudience;
		}

		for (Audience eachAudience : mFacebookAudienceList) {

			if (defaultAudienceId.equals(eachAudience.getId())) {
				eachAudience.setSelected(true);
				// Stops at the first match, so at most one entry is selected.
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int audienceListIndex, long id) {
		Intent returnIntent = new Intent();

		// The position maps straight to the list, so row 2 yields "SELF".
		String selectedAudience = mFacebookAudienceList
				.get(audienceListIndex).getId();
		SharedPreferenceUtil.saveLastSelectedAudience(this, selectedAudience);
		// The caller must read the result under this exact key.
		returnIntent.putExtra("Facebook_AudienceSelector_Activity_Result",
				selectedAudience);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

}
