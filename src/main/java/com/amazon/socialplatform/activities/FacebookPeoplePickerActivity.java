package com.amazon.socialplatform.activities;

import amazon.widget.EnhancedGalleryView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.socialplatform.BaseActivity;
import com.amazon.socialplatform.FriendManager;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.adapter.FacebookFriendGalleryViewProvider;
import com.amazon.socialplatform.adapter.FacebookFriendListAdapter;
import com.amazon.socialplatform.adapter.FacebookFriendsModel;
import com.amazon.socialplatform.widget.SocialChipContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity to pick an {@link BaseFacebookUser} from the facebook friends
 * list.
 * <p>
 * Implementation details:<br/>
 * This Activity mainly consists of two parts, the SocialChipContainer at the
 * top, and the recent tags gallery view at the bottom. The SocialChipContainer
 * accepts input for tagged friends with auto-suggestion. The recent tags
 * gallery view provides shortcuts for tagging most recent used friends.
 */
public class FacebookPeoplePickerActivity extends BaseActivity implements SocialChipContainer.FriendSuggestionListener {

    private static final String LOG_TAG = FacebookPeoplePickerActivity.class.getName();
    public static final String EXTRA_KEY_HEREWITH_FRIENDS = "keyHereWithFriends";
    public static final String EXTRA_KEY_SELECTED_FRIEND = "keySelectedFriend";

    /**
     * Extra pixels added to the estimated item height of the bottom friend
     * gallery view
     */
    private static final int EXTRA_LIST_HEIGHT_ESTIMATE_PADDING_PX = 5;
    /**
     * The max number of items to display in the friend suggestion popup
     */
    private static final int MAX_NUM_FRIENDS_IN_POPUP = 3;
    /**
     * The delay for selecting the first item of the friend suggestion popup
     * after it is shown. Value is in milliseconds.
     */
    private static final int SUGGESTION_POPUP_DELAY_MILLISECONDS = 50;
    /**
     * The delay to request focus on SocialChipContainer after key input event.
     * Value is in milliseconds.
     */
    private static final int SOCIAL_CHIP_REQUEST_FOCUS_DELAY_MILLISECONDS = 100;

    /** The list adapter for auto-suggestion */
    private FacebookFriendListAdapter mFriendsAdapter;

    /** The data model of the recent tags gallery view on the bottom */
    private FacebookFriendsModel mFacebookFriendsModel;

    /** The view provider of recent tags gallery view on the bottom */
    private FacebookFriendGalleryViewProvider mFacebookFriendGalleryViewProvider;

    /** The recent tags gallery view on the bottom */
    private EnhancedGalleryView mFacebookFriendGallery;

    /** The SocialChipContainer at the top used for friend input */
    private SocialChipContainer mSocialChipContainer;

    /** The utility class used for providing friend suggestions */
    private FriendManager mFriendManager;

    /** The popup list view used for auto-suggestion */
    private ListPopupWindow mFriendSuggestionPopupWindow;

    /** The anchor view used for the popup list view (auto-suggestion) */
    private View mAnchorView;

    /**
     * Hold on to the tagged friends while the activity is restarting.
     * {@link #getFriendsFromIntent(Intent)} is used to retrieve the friends
     * if this Activity isn't restarting.
     */
    private ArrayList<BaseFacebookUser> mTaggedFriends;

    /** The progress dialog waiting for friends list for auto-suggestion. */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_people_picker);

        if (savedInstanceState != null) {
            // This must run before initialize(), which prefers mTaggedFriends over the intent
            // extras when both exist.
            mTaggedFriends = savedInstanceState.getParcelableArrayList(EXTRA_KEY_HEREWITH_FRIENDS);
        }

        initialize();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Nothing is saved if initialize() has not created the adapter, and onCreate then falls
        // back to the intent.
        if (mFriendsAdapter != null) {
            // Since the friends adapter is the source of truth for the tagged
            // friends on display, use it to get the tagged friends list.
            mTaggedFriends = mFriendsAdapter.getTaggedFriends();

            savedInstanceState.putParcelableArrayList(EXTRA_KEY_HEREWITH_FRIENDS, mTaggedFriends);

            // The field is cleared once the adapter's list has been saved. A later initialize then
            // reads this activity's own restored bundle and not a stale list.
            mTaggedFriends = null;
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Initializes all components needed for this activity.
     */
    private void initialize() {
        findFieldsAndViews();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.waitig_for_friends_msg));
        // Cancelable, so the user can close the wait dialog with Back while friends load.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setIndeterminate(true);

        updateHeader(R.drawable.ic_unifiedshare_friends_amazon_dark, R.string.facebook_people_picker_label);

        // Negative button as Cancel
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // Positive button as Done
        mPositiveButton.setText(R.string.done_button);
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done returns the adapter's tagged friends under the same extra key, so callers
                // can read them with getFriendsFromIntent. Cancel returns no data.
                setResult(Activity.RESULT_OK,
                        buildIntentWithFriends(FacebookPeoplePickerActivity.this,
                                mFriendsAdapter.getTaggedFriends()));
                finish();
            }
        });

        // The anchor view for the friend suggestion popup
        mAnchorView = findViewById(R.id.anchor_view);

        final Resources res = getResources();

        mFriendManager = FriendManager.getInstance(FacebookPeoplePickerActivity.this);
        mFriendsAdapter = new FacebookFriendListAdapter(this);

        // Facebook recent tags Details: start
        mFacebookFriendGallery = (EnhancedGalleryView)findViewById(R.id.recent_tags_container);
        mFacebookFriendGallery.setItemHorizontalPadding(res.getDimensionPixelSize(R.dimen.facebook_people_picker_friend_gallery_item_horizontal_padding));

        // set EnhancedGallery item height
        int itemHeight = res.getDimensionPixelSize(R.dimen.facebook_people_picker_friend_gallery_image_width_height) +
                        res.getDimensionPixelSize(R.dimen.facebook_people_picker_friend_gallery_name_marginTop) +
                        res.getDimensionPixelSize(R.dimen.facebook_people_picker_friend_gallery_name_default_height) * 2 +
                        EXTRA_LIST_HEIGHT_ESTIMATE_PADDING_PX +
                        res.getDimensionPixelSize(R.dimen.social_square_padding) * 2;
        mFacebookFriendGallery.setItemHeight(itemHeight);

        // set EnhancedGallery item width
        mFacebookFriendGallery.setItemWidth(res.getDimensionPixelSize(R.dimen.facebook_people_picker_friend_gallery_image_width_height));
        mFacebookFriendGalleryViewProvider = new FacebookFriendGalleryViewProvider(this);

        final ViewGroup.LayoutParams galleryLayoutParams = mFacebookFriendGallery.getLayoutParams();
        // The gallery view is sized to exactly one row of that height.
        galleryLayoutParams.height = itemHeight;
        mFacebookFriendGallery.setLayoutParams(galleryLayoutParams);

        mFacebookFriendGalleryViewProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Object tagItem = v.getTag();
                if (tagItem != null && tagItem instanceof BaseFacebookUser) {
                    final BaseFacebookUser friend = (BaseFacebookUser)tagItem;
                    // add tag to the input list
                    if (!mFriendsAdapter.isTagged(friend)) {
                        mSocialChipContainer.addSocialChip(friend);
                        mFriendsAdapter.addTaggedFriend(friend);
                    }
                    // The typed filter text is cleared even when the friend was already tagged.
                    mSocialChipContainer.clearFocusText();
                }
            }
        });

        mFacebookFriendsModel = new FacebookFriendsModel();

        // Restore tagged friends when restarting.
        if (mTaggedFriends != null) {
            // Saved state wins over the launching intent. Without this, chips added or removed
            // before a restart would be reset to the caller's original list.
            mFriendsAdapter.setTaggedFriends(mTaggedFriends);
        } else {
            mFriendsAdapter.setTaggedFriends(getFriendsFromIntent(getIntent()));
        }

        // Facebook recent tags Details: end

        mFriendsAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Object tagItem = v.getTag();
                if (tagItem != null && tagItem instanceof BaseFacebookUser) {
                    final BaseFacebookUser friend = (BaseFacebookUser)tagItem;
                    // The popup is dismissed before tagging, which also nulls the field through
                    // the dismiss listener.
                    if (mFriendSuggestionPopupWindow != null) {
                        mFriendSuggestionPopupWindow.dismiss();
                    }
                    // add tag to the input list
                    if (!mFriendsAdapter.isTagged(friend)) {
                        mSocialChipContainer.addSocialChip(friend);
                        mFriendsAdapter.addTaggedFriend(friend);
                    }
                    mSocialChipContainer.clearFocusText();
                }
            }
        });

        // The click listeners above read this field only when clicked, so assigning it after them
        // is fine. The container takes its chips from the adapter, which already holds the
        // restored or intent-supplied friends.
        mSocialChipContainer = (SocialChipContainer)findViewById(R.id.facebook_people_container);
        mSocialChipContainer.setTaggedFriends(mFriendsAdapter.getTaggedFriends());
        mSocialChipContainer.setFriendSuggestionListener(this);
        mSocialChipContainer.setOnSocialChipRemovedListener(new SocialChipContainer.OnSocialChipRemovedListener() {
            @Override
            public void onSocialChipRemoved(BaseFacebookUser friend) {
                mFriendsAdapter.removeTaggedFriend(friend);
            }
        });

        final SocialChipContainer.PeoplePickerEditText editText = mSocialChipContainer.getEditText();
        editText.setOnHardKeyListener(new SocialChipContainer.OnHardKeyListener() {
            @Override
            public boolean onHardKey(View view, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // Keys go to the popup only while it is showing; otherwise nothing is consumed and
                // the edit text handles the key itself. Down is always reported as consumed here,
                // so it never moves focus out of the edit text while suggestions are open.
                if (mFriendSuggestionPopupWindow != null && mFriendSuggestionPopupWindow.isShowing()) {
                    consumed = mFriendSuggestionPopupWindow.onKeyDown(keyCode, event);
                    if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                        consumed = true;
                    }
                }
                return consumed;
            }
        });

        editText.setOnCaretOnMostRightPositionEvent(new SocialChipContainer.OnCaretOnMostRightPositionListener() {
            @Override
            public void onCaretOnMostRightPosition(View view, String filterString) {
                final List<BaseFacebookUser> filteredFriends = getFilteredFriends(filterString);
                // When the caret reaches the right end, a popup that is already showing is left
                // alone. A hidden one is refilled, and a missing one is created.
                if (mFriendSuggestionPopupWindow != null) {
                    if (!mFriendSuggestionPopupWindow.isShowing()) {
                        setUpFriendsSuggestionPopupWindow(filterString, filteredFriends);
                    }
                } else {
                    initializeFriendSuggestionPopupWindow(filterString, filteredFriends);
                }
            }
        });

        // highlight selected friend
        final BaseFacebookUser selectedFriend = getSelectedFriendFromIntent(getIntent());
        // With nothing to scroll to, the filter text is cleared; otherwise the chosen friend's
        // chip is scrolled into view.
        if (selectedFriend == null) {
            mSocialChipContainer.clearFocusText();
        } else {
            mSocialChipContainer.scrollToSocialChip(selectedFriend);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The progress dialog shows only when no friends are loaded yet, so resuming with a filled
        // adapter does not flash it.
        if (mFriendsAdapter.getCount() == 0) {
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        // The same listener that onPause clears with null is registered again on every resume.
        mFriendManager.populateFbFriends(new FriendManager.Listener() {
            @Override
            public void onFriendsUpdated(final List<BaseFacebookUser> friends) {
                // The suggestion adapter and its count are replaced by the full friend list each
                // time the friend list updates.
                mFriendsAdapter.setFriends(friends);
                mFriendsAdapter.notifyDataSetChanged();
                // The bottom gallery uses the reordered list from FriendManager, not the list
                // passed to this callback.
                final List<BaseFacebookUser> facebookRecentFriends = mFriendManager.getReorderedFriends();
                mFacebookFriendsModel.setFriends(facebookRecentFriends);
                mFacebookFriendGallery.setGalleryData(mFacebookFriendsModel, mFacebookFriendGalleryViewProvider);

                // The friends have arrived, so the progress dialog is dismissed; with none, the
                // no-friend dialog is shown.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mFriendsAdapter.getCount() == 0) {
                    showNoFriendDialog();
                }

            }
        });
    }

    /**
     * Shown when a friend update returns no friends; OK only closes the dialog.
     */
    public void showNoFriendDialog() {
        final String message = getString(R.string.no_fb_friend_from_snds);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog noFriendDialog = builder.create();
        noFriendDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Remove the update callback since we no longer have a valid object to provide
        // the callback with.
        mFriendManager.populateFbFriends(null);
    }

    /**
     * The progress dialog and the suggestion popup still showing would leak the screen's window.
     */
    @Override
    protected void onDestroy() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mFriendSuggestionPopupWindow != null) {
            mFriendSuggestionPopupWindow.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Creates a new intent for FacebookPeoplePickerActivity with pre-selected
     * friends.
     *
     * @param packageContext A Context of the application package implementing
     *            this class.
     * @param selectedFriends the pre-selected friends
     * @return The new intent for FacebookPeoplePickerActivity with pre-selected
     *         friends.
     */
    public static Intent buildIntentWithFriends(final Context packageContext,
            final ArrayList<BaseFacebookUser> selectedFriends) {
        return buildIntentWithFriends(packageContext, selectedFriends, null);
    }

    /**
     * Creates a new intent for FacebookPeoplePickerActivity with pre-selected
     * friends as well as the one to scroll into view.
     *
     * @param packageContext A Context of the application package implementing
     *            this class.
     * @param selectedFriends the pre-selected friends
     * @param friendToScrollTo the friend to scroll into view
     * @return The new intent for FacebookPeoplePickerActivity with pre-selected
     *         friends as well as the one to scroll into view.
     */
    public static Intent buildIntentWithFriends(final Context packageContext,
            final ArrayList<BaseFacebookUser> selectedFriends, final BaseFacebookUser friendToScrollTo) {
        final Intent intent = new Intent(packageContext, FacebookPeoplePickerActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_KEY_HEREWITH_FRIENDS, selectedFriends);
        // A null friendToScrollTo is still stored under the key, and getSelectedFriendFromIntent
        // then returns null for it.
        intent.putExtra(EXTRA_KEY_SELECTED_FRIEND, friendToScrollTo);
        return intent;
    }

    /**
     * Gets the friends list from {@code intent}, or an empty list if none.
     */
    public static ArrayList<BaseFacebookUser> getFriendsFromIntent(final Intent intent) {
        // If the list extra was stored as null, that null is returned rather than a new empty
        // list.
        if (intent != null && intent.hasExtra(EXTRA_KEY_HEREWITH_FRIENDS)) {
            return intent.getParcelableArrayListExtra(EXTRA_KEY_HEREWITH_FRIENDS);
        }

        return new ArrayList<BaseFacebookUser>();
    }

    /**
     * Returns the BaseFacebookUser to scroll into view when this Activity
     * starts, or null if none.
     */
    public static BaseFacebookUser getSelectedFriendFromIntent(final Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_KEY_SELECTED_FRIEND)) {
            return intent.getParcelableExtra(EXTRA_KEY_SELECTED_FRIEND);
        }

        return null;
    }

    // ////////// FriendSuggestionListener & Support implementation //////////
    @Override
    public void onFriendSuggestionEventStart(final String filterString) {
        final List<BaseFacebookUser> filteredFriends = getFilteredFriends(filterString);

        // With matches, the popup is refilled or created. With none, the adapter is given null and
        // any open popup is closed.
        if (filteredFriends != null && filteredFriends.size() != 0) {
            if (mFriendSuggestionPopupWindow != null) {
                setUpFriendsSuggestionPopupWindow(filterString, filteredFriends);
            } else {
                initializeFriendSuggestionPopupWindow(filterString, filteredFriends);
            }
        } else {
            mFriendsAdapter.setFriends(null);
            if (mFriendSuggestionPopupWindow != null) {
                mFriendSuggestionPopupWindow.dismiss();
            }
        }
    }

    /**
     * Registers an adapter for the list popup window and set it up to display
     * filtered friends on a filter string.
     *
     * @param filterString the filter keyword for filtering the friends list
     * @param filteredFriends the filtered friends list for the filter keyword
     */
    private void setUpFriendsSuggestionPopupWindow(final String filterString,
            final List<BaseFacebookUser> filteredFriends) {
        mFriendsAdapter.setFriends(filteredFriends, filterString);
        // Height is recomputed on each refilter because the match count changes.
        mFriendSuggestionPopupWindow.setHeight(getPopupWindowHeight(getResources(), mFriendsAdapter.getCount()));
        mFriendSuggestionPopupWindow.setAdapter(mFriendsAdapter);
        // Every refilter starts the selection again at the first match.
        mFriendSuggestionPopupWindow.setSelection(0);
        mFriendSuggestionPopupWindow.show();
    }

    /**
     * Returns the filtered friends list according to the filter keyword.
     *
     * @param filterString a string for filter the friends list
     * @return the filtered friends list according to the filter keyword
     */
    private List<BaseFacebookUser> getFilteredFriends(final String filterString) {
        return FriendManager.getInstance(FacebookPeoplePickerActivity.this).getFilteredFriends(filterString,
                mFriendsAdapter.getTaggedFriends());
    }

    /**
     * Create a ListPopupWindow for friend suggestion. It provides a list of
     * friends that will be shown to user as they are typing which friend they
     * want to tag. Continue to type will make the suggestions refined.
     *
     * @param filterString the string used to filter the friend list
     * @param filteredFriends the filtered friend list
     */
    private void initializeFriendSuggestionPopupWindow(final String filterString,
            final List<BaseFacebookUser> filteredFriends) {
        // Create an anonymous implementation of ListPopupWindow in order to
        // override onKeyDown
        mFriendSuggestionPopupWindow = new ListPopupWindow(this) {
            /**
             * Selects the next friend in the list
             */
            public void nextSelected() {
                // Selection moves relative to the current position. That is why the first row is
                // forced to be selected after the popup is shown.
                setSelection(getSelectedItemPosition() + 1);
            }

            /**
             * Selects the previous friend in the list
             */
            public void previousSelected() {
                setSelection(getSelectedItemPosition() - 1);
            }

            /**
             * Enable key event handling for list popup window.
             */
            @Override
            public boolean onKeyDown(final int keyCode, final KeyEvent event) {
                boolean consumed = false;
                if (isShowing()) {
                    switch (keyCode) {
                        // Left and Tab close the suggestions but are not consumed, so the edit
                        // text still receives the key.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_TAB:
                            dismiss();
                            break;

                        case KeyEvent.KEYCODE_DPAD_UP:
                            previousSelected();
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            nextSelected();
                            consumed = true;
                            break;

                        // Enter clicks the selected row, which runs the adapter's click listener
                        // and tags that friend.
                        case KeyEvent.KEYCODE_ENTER:
                            // mimic a click action on the selected item
                            View view = getSelectedView();
                            if (view != null) {
                                view.performClick();
                            }
                            consumed = true;
                            break;
                    }

                }

                // Focus is requested after a delay, on a Handler bound to the calling thread's
                // looper, so the popup's own handling of the key finishes first.
                if (consumed) {
                    // Key event was consumed in mFriendSuggestionPopupWindow
                    // so refocus the mSocialChipContainer after a delay.
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    mSocialChipContainer.getEditText().requestFocus();
                                }
                            },
                            SOCIAL_CHIP_REQUEST_FOCUS_DELAY_MILLISECONDS);
                }

                return consumed;
            }

        };
        mFriendSuggestionPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // Dropping the reference on every dismiss keeps the rule that a non-null field
                // means a live popup. The next suggestion event then builds a new one through
                // initializeFriendSuggestionPopupWindow. Dismissals from Left/Tab, from a
                // suggestion click and from onFriendSuggestionEventEnd all come through here.
                mFriendSuggestionPopupWindow = null;
            }
        });

        // Create the popup with a specific width and height and anchor it to the anchor view
        Log.d(LOG_TAG, "Setting friends suggestion popup");
        final Resources res = getResources();
        mFriendsAdapter.setFriends(filteredFriends, filterString);
        mFriendSuggestionPopupWindow.setWidth(
            res.getDimensionPixelSize(R.dimen.facebook_people_picker_friend_suggestion_item_width));
        mFriendSuggestionPopupWindow.setHeight(getPopupWindowHeight(res, mFriendsAdapter.getCount()));
        mFriendSuggestionPopupWindow.setAnchorView(mAnchorView);
        mFriendSuggestionPopupWindow.setAdapter(mFriendsAdapter);
        mFriendSuggestionPopupWindow.setHorizontalOffset(res
            .getDimensionPixelSize(R.dimen.facebook_people_picker_friend_suggestion_horizontal_offset));
        mFriendSuggestionPopupWindow.setVerticalOffset(res
            .getDimensionPixelSize(R.dimen.facebook_people_picker_friend_suggestion_vertical_offset));
        mFriendSuggestionPopupWindow.show();

        // Force the first element to be selected shortly after the popup is shown,
        // since 'nextSelected' and 'previousSelected' move relative to the current selection.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The popup may have been dismissed during the delay, which nulls the field, so
                // the check is required before selecting.
                if (mFriendSuggestionPopupWindow != null) {
                    mFriendSuggestionPopupWindow.setSelection(0);
                }
            }
        }, SUGGESTION_POPUP_DELAY_MILLISECONDS);
    }

    @Override
    public void onFriendSuggestionEventEnd() {
        if (mFriendSuggestionPopupWindow != null) {
            mFriendSuggestionPopupWindow.dismiss();
        }
    }

    /**
     * Returns the pixel height of the popup window listing the available
     * friends based on the limitations defined {@link #MAX_NUM_FRIENDS_IN_POPUP}
     *
     * @param res the resources object
     * @param numFriends Number of friends to be reported and shown in the popup
     *            window list view
     * @return the pixel height of the popup window listing the available
     *         friends.
     */
    private int getPopupWindowHeight(final Resources res, final int numFriends) {
        // always displays an extra half item so that the user will perceive
        // the tags items are scrollable
        final int itemHeight = res.getDimensionPixelSize(R.dimen.facebook_people_picker_friend_suggestion_item_height);
        // Shows at most MAX_NUM_FRIENDS_IN_POPUP rows plus half a row, so more matches look
        // scrollable. With an item height of 60 px, 5 matches give 3 * 60 + 30 = 210 px and 1
        // match gives 60 + 30 = 90 px. Zero matches still give 30 px. The half is integer
        // division, so an odd height of 61 adds 30.
        return Math.min(numFriends, MAX_NUM_FRIENDS_IN_POPUP) * itemHeight +
                itemHeight / 2;
    }
}
