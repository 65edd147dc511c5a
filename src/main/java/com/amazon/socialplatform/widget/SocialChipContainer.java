package com.amazon.socialplatform.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.helpers.SocialPlatformUtils;
import com.amazon.socialplatform.utils.DeviceConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom control responsible for displaying SocialChips in a FB People Picker
 * control.
 */
public class SocialChipContainer extends HorizontalScrollView {

    /**
     * Layout rule: mLinearLayout holds the chips in order with mEditText always last. Each chip's
     * tag is its BaseFacebookUser. Chip counting and insertion indexes depend on this order.
     */
    private static final String LOG_TAG = SocialChipContainer.class.getName();

    /** String used to separate friend names within FriendChip. */
    public static final String CHIP_DELIMITER = "; ";

    /** String used to pad the beginning and the end of a hint text. */
    public static final String HINT_PADDING_STRING = "  ";

    /** The minimum required number of characters in order for the friend suggestion listener to be called. */
    private static final int MIN_WORD_LENGTH = 1;

    /** The LinearLayout holding the chips */
    private LinearLayout mLinearLayout;

    /** The EditText for creating / updating a chip */
    private PeoplePickerEditText mEditText;

    /** Holding the friend currently focused (or null) */
    private BaseFacebookUser mFocused;

    /** The list of seleted social chips. */
    private List<BaseFacebookUser> mTaggedFriends;

    /** Listener responsible for notifying about FB friend suggestion events. */
    private FriendSuggestionListener mSuggestionListener;

    /**
     * Listener responsible for notifying about friend removal.
     */
    private OnSocialChipRemovedListener mRemovedListener;

    /** resources member for this widget. */
    private Resources mResources;

    /**
     * Text that should be used when one or more friends is added.
     */
    private String mFriendAddedAnnouncement;

    /**
     * Text that should be used when one or more friends is removed.
     */
    private String mFriendRemovedAnnouncement;

    /**
     * Class constructor.
     *
     * @param context the context to be used
     */
    public SocialChipContainer(final Context context) {
        super(context);
        initializeView();
    }

    /**
     * Class constructor.
     *
     * @param context the context to be used
     * @param attrs the attributes to be used when initializing the new instance
     */
    public SocialChipContainer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initializeView();
    }

    /**
     * Class constructor.
     *
     * @param context the context to be used
     * @param attrs the attributes to be used when initializing the new instance
     * @param defStyle the default style to be used
     */
    public SocialChipContainer(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        initializeView();
    }

    /**
     * Sets the listener responsible for notifying about FB friend suggestion events.
     *
     * @param listener the listener to be set
     */
    public void setFriendSuggestionListener(final FriendSuggestionListener listener) {
        mSuggestionListener = listener;
    }

    /**
     * Sets the listener to be notified when a chip is removed.
     *
     * @param listener the listener to be notified when a chip is removed.
     */
    public void setOnSocialChipRemovedListener(final OnSocialChipRemovedListener listener) {
        mRemovedListener = listener;
    }

    /**
     * Initializes the basic view properties, sets the main layout and chip text watcher.
     */
    private void initializeView() {
        mResources = getResources();
        mFriendAddedAnnouncement = mResources.getString(R.string.talkback_friend_tagged);
        mFriendRemovedAnnouncement = mResources.getString(R.string.talkback_friend_untagged);
        mTaggedFriends = new ArrayList<BaseFacebookUser>();

        mLinearLayout = new LinearLayout(mContext);

        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // The LinearLayout is the single child of this scroll view. Chips and the EditText go
        // inside it.
        this.addView(mLinearLayout);
        mEditText = new PeoplePickerEditText(mContext);
        mEditText.setPadding(mResources.
                getDimensionPixelSize(R.dimen.facebook_people_picker_search_paddingLeft), 0, 0, 0);

        mEditText.addTextChangedListener(new SocialChipTextWatcher());
        mEditText.setMinWidth(mResources.
                getDimensionPixelSize(R.dimen.social_chip_container_edit_text_width));

        mEditText.setBackground(null);
        mEditText.setTextAppearance(mContext, R.style.socialSearchText);

        // This runs before the EditText is added, so getNumberSocialChips() returns 0 - 1 = -1 and
        // the hint branch is taken.
        resetEditTextIfNeeded();

        if (SocialPlatformUtils.isTestPerfMode()) {
            // In test perf mode no soft keyboard should pop up.
            mEditText.setInputType(InputType.TYPE_NULL);
        }

        // The EditText becomes child 0. Chips are later inserted in front of it.
        mLinearLayout.addView(mEditText);
    }

    /**
     * Clears the tagged friend list.
     */
    public void clearTaggedFriends() {
        mTaggedFriends.clear();
        rebuild();
    }

    /**
     * Resets the list of tagged friends and rebuilds the widget.
     *
     * @param friends the collection of selected friends
     */
    public void setTaggedFriends(final List<BaseFacebookUser> friends) {
        mTaggedFriends.clear();

        // The given list is copied, so the caller's list is left as it is. A null list is
        // accepted and gives a container with no chips.
        if (friends != null) {
            mTaggedFriends.addAll(friends);
        }
        rebuild();
    }

    /**
     * Rebuilds the widget completely.
     */
    private void rebuild() {
        // Removing everything and re-adding only the EditText returns the layout to "EditText
        // last" before the chips are re-inserted.
        mLinearLayout.removeAllViews();
        mLinearLayout.addView(mEditText);

        if (mTaggedFriends != null) {
            for (BaseFacebookUser friend : mTaggedFriends) {
                // Each addSocialChip call also makes an accessibility announcement, so rebuilding
                // with n friends announces n times.
                SocialChipContainer.this.addSocialChip(friend);
            }
        }
        resetEditTextIfNeeded();
    }

    /**
     * Adds a chip for the given friend after the existing chips (before the EditText)
     * and announces that the friend has been added.
     *
     * @param friend
     *            the FB friend to be added
     *
     */
    public void addSocialChip(final BaseFacebookUser friend) {
        // Get the name of the friend.
        Spannable chipText = new SpannableString(friend.getName()
                + CHIP_DELIMITER);

        // The name is coloured separately from the trailing delimiter.
        final ForegroundColorSpan chipTextColorSpan =
                new ForegroundColorSpan(mResources.getColor(R.color.socialChipTextColor));
        // Delimiter color resource
        final ForegroundColorSpan socialChipDelimiterColorSpan =
                new ForegroundColorSpan(mResources.getColor(R.color.shareTextColorHint));

        // The name span covers everything except the last CHIP_DELIMITER.length() characters. For
        // "Ann" the text is "Ann; " (length 5): the name span is 0 to 3 and the delimiter span is
        // 3 to 5.
        chipText.setSpan(chipTextColorSpan, 0, chipText.length()
                - CHIP_DELIMITER.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chipText.setSpan(socialChipDelimiterColorSpan,
                chipText.length() - CHIP_DELIMITER.length(), chipText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Create a button to be used within the SocialChipContainer.
        final PeoplePickerButton socialChip = new PeoplePickerButton(mContext);
        socialChip.setText(chipText);
        // The name and the resource text are joined with no separator between them.
        socialChip.setContentDescription(friend.getName() + mResources.getString(R.string.talkback_select_friend));
        socialChip.setTag(friend);
        socialChip.setPadding(mResources.
                getDimensionPixelSize(R.dimen.facebook_people_picker_search_paddingLeft), 0, 0, 0);
        socialChip.setBackground(null);
        socialChip.setFocusable(true);
        socialChip.setFocusableInTouchMode(true);
        socialChip.setTextAppearance(mContext, R.style.friendNameTextStyle);
        // Focus sets mFocused. A soft-keyboard backspace removes the mFocused chip before anything
        // else.
        socialChip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (hasFocus) {
                    final UnderlineSpan underlineSpan = new UnderlineSpan();
                    // Only the name is underlined; the delimiter never is.
                    chipText.setSpan(underlineSpan, 0, chipText.length()
                            - CHIP_DELIMITER.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    socialChip.setText(chipText);

                    announceForAccessibility(friend.getName()
                            + mResources.getString(R.string.talkback_untag_friend));

                    mFocused = friend;
                } else {
                    // Create a new spanned string without the underline span.
                    final Spannable newChipText = new SpannableString(friend.getName()
                        + CHIP_DELIMITER);
                    // A new string is built instead of reusing chipText, because chipText still
                    // carries the underline span. Both strings are the name plus CHIP_DELIMITER,
                    // so chipText.length() gives the same bounds.
                    newChipText.setSpan(chipTextColorSpan, 0, chipText.length()
                                    - CHIP_DELIMITER.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    newChipText.setSpan(socialChipDelimiterColorSpan,
                            chipText.length() - CHIP_DELIMITER.length(), chipText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    socialChip.setText(newChipText);

                    // mFocused is cleared only if it still names this friend, so a value already
                    // set by another chip is kept.
                    if (friend.equals(mFocused)) {
                        mFocused = null;
                    }
                }
            }
        });

        // Add the view to the linear layout.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        // The insert index equals the chip count, which is the EditText's position, so the new
        // chip goes just before it. With children [A, B, EditText] the index is 2.
        mLinearLayout.addView(socialChip, getNumberSocialChips(), params);
        announceForAccessibility(friend.getName() + mFriendAddedAnnouncement);

        resetEditTextIfNeeded();
    }

    /**
     * Sets the hint on the EditText control if needed. The hint will be reset if there are no
     * children in the layout other than the EditText which is the tool for adding new chips.
     */
    private void resetEditTextIfNeeded() {
        // With any chip present the hint is blanked. With none, the padded hint text is shown.
        if (getNumberSocialChips() > 0) {
            mEditText.setHint("");
        }
        else {
            final String hintString = getResources().getString(R.string.social_chip_container_hint);
            // Two spaces are added on each side of the hint resource text.
            mEditText.setHint(HINT_PADDING_STRING + hintString + HINT_PADDING_STRING);
        }
    }

    /**
     * Removes the specified user from the view.
     *
     * @param friend
     *            the FB friend to be removed
     */
    public void removeSocialChip(final BaseFacebookUser friend) {
        if (friend != null) {
            int childCount = mLinearLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = mLinearLayout.getChildAt(i);
                if (child != null) {
                    final Object tag = child.getTag();
                    if (tag instanceof BaseFacebookUser) {
                        // Matching uses equals(), not identity. Only the first matching chip is
                        // removed.
                        if (friend.equals(tag)) {
                            // remove the view
                            removeViewAndUser(child, (BaseFacebookUser) tag);
                            // Set focus to the child now at this position or the EditText
                            setFocusToNthSocialChip(i);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets focus to the nth social chip in the container. If there is no
     * nth-position or n is less than zero, focus is set on the edit text.
     *
     * @param n the nth-position of the child to receive focus.
     */
    private void setFocusToNthSocialChip(int n) {
        int childCount = mLinearLayout.getChildCount();
        // Any n outside 0 to childCount - 1, including -1, sends focus to the EditText.
        if ((n > -1) && (n < childCount)) {
            final View child = mLinearLayout.getChildAt(n);
            child.requestFocus();
        } else {
            mEditText.requestFocus();
        }
    }

    /**
     * Removes the chip before the given view.
     *
     * @param view the view used to identify the appropriate chip to remove.
     *             If a null view is given, no removal will occur.
     */
    public void removeSocialChipBefore(final View view) {
        if (view != null) {
            int childCount = mLinearLayout.getChildCount();
            // Scans from the end for the given view. Only when the child just left of it holds a
            // friend is that child removed. If the view is child 0 or is not found, nothing
            // changes.
            for (int i = (childCount - 1); i >= 0; i--) {
                final View child = mLinearLayout.getChildAt(i);
                if (view.equals(child)) {
                    if (i > 0) {
                        final View prevChild = mLinearLayout.getChildAt(i - 1);
                        final Object tag = prevChild.getTag();
                        if (tag instanceof BaseFacebookUser) {
                            // remove previous view's friend.then request focus
                            // on the current view
                            removeViewAndUser(prevChild, (BaseFacebookUser) tag);
                            // Focus stays on the view whose key caused the removal.
                            view.requestFocus();
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Selects the chip to left of the given view.
     *
     * @param view the view used to identify the appropriate chip to select.
     *             If a null view is given or the chip is already the most left chip
     *             nothing will be done.
     */
    public void selectPrevious(final View view) {
        if (view != null) {
            final int viewIndex = mLinearLayout.indexOfChild(view);
            // indexOfChild returns -1 for a view that is not a child, so this test also rejects
            // unknown views.
            if (viewIndex > 0) {
                final View child = mLinearLayout.getChildAt(viewIndex - 1);
                child.requestFocus();
            }
        }
    }

    /**
     * Selects the chip to right of the given view.
     *
     * @param view the view used to identify the appropriate chip to select.
     *             If a null view is given or the chip is already the most right chip
     *             nothing will be done.
     */
    public void selectNext(final View view) {
        if (view != null) {
            final int childCount = mLinearLayout.getChildCount();
            final int viewIndex = mLinearLayout.indexOfChild(view);
            // The last child is the EditText. A right arrow on the last chip moves into it, and
            // nothing moves right of the EditText.
            if ((viewIndex > -1) && (viewIndex < childCount - 1)) {
                final View child = mLinearLayout.getChildAt(viewIndex + 1);
                child.requestFocus();
            }
        }
    }

    /**
     * Removes the last entered chip.
     */
    public void removeLastSocialChip() {
        // Get the last view
        int childCount = mLinearLayout.getChildCount();
        // Scanning from the end skips the EditText, whose tag is never set here, so the chip
        // removed is the one just left of it.
        for (int i = (childCount - 1); i >= 0; i--) {
            final View child = mLinearLayout.getChildAt(i);
            if (child != null) {
                final Object tag = child.getTag();
                if (tag instanceof BaseFacebookUser) {
                    removeViewAndUser(child, (BaseFacebookUser) tag);
                    return;
                }
            }
        }
    }

    /**
     * Helper method for removing a view from the linear layout and announcing
     * that a friend has been removed.
     *
     * @param v the view to be removed
     * @param friend the friend to be removed
     */
    private void removeViewAndUser(final View v, final BaseFacebookUser friend) {
        // Only the view is removed; mTaggedFriends is left unchanged. Owners learn of the removal
        // through mRemovedListener.
        mLinearLayout.removeView(v);

        if (mRemovedListener != null) {
            mRemovedListener.onSocialChipRemoved(friend);
        }
        // The announcement comes after the listener call. The hint is reset last so it reflects
        // the new chip count.
        announceForAccessibility(friend.getName() + mFriendRemovedAnnouncement);

        resetEditTextIfNeeded();
    }

    /**
     * Scrolls to the social chip for the given friend if found
     * in the container.
     *
     * @param friend The friend used to locate the chip that will be scrolled into view.
     */
    public void scrollToSocialChip(final BaseFacebookUser friend) {
        if (friend != null) {
            int childCount = mLinearLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View view = mLinearLayout.getChildAt(i);
                if (view != null) {
                    final Object object = view.getTag();
                    if (object != null && object instanceof BaseFacebookUser) {
                        if (friend.equals(object)) {
                            // Positions are read when the runnable runs 20 ms later, not now. The
                            // target is left minus half the width: a chip at left 300 with width
                            // 100 scrolls to 250.
                            postDelayed(new Runnable() {
                                public void run() {
                                    smoothScrollTo(view.getLeft()
                                            - (view.getWidth() / 2), 0);
                                }
                            }, 20);
                            // Only the first matching chip is scrolled to.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the text from the friend search text field.
     */
    public void clearFocusText() {
        // Clearing the text fires onTextChanged with empty text, which sends
        // onFriendSuggestionEventEnd to the suggestion listener.
        mEditText.getText().clear();
        mEditText.requestFocus();
        // Delay scroll operation to allow full scroll
        // to happen after edit list is cleared.
        postDelayed(new Runnable() {
            public void run() {
                // The EditText is the last child, so scrolling fully right brings it into view.
                fullScroll(FOCUS_RIGHT);
            }
        }, 30);
    }

    /**
     * The event handler definition for getting the hard keys for the FacebookPeoplePicker.
     */
    public interface OnHardKeyListener {
        /**
         * Executed when a hard key is pressed.
         *
         * @param v the view that the key is pressed from
         * @param keyCode the keyCode of the key pressed
         * @param event the event of the key
         * @return true if the key has been handled
         */
        boolean onHardKey(View v, int keyCode, KeyEvent event);
    }

    /**
     * The event handler definition for getting the caret focused on most right position EditText.
     */
    public interface OnCaretOnMostRightPositionListener {
        /**
         * Executed when the EditText has caret focus on most right position.
         *
         * @param v the view that the key is pressed from
         * @param friendName typed so far
         */
        void onCaretOnMostRightPosition(View v, String friendName);
    }

    /**
     * The event handler definition for getting event when the friend suggestion query is finished.
     */
    public interface FriendSuggestionListener {
        /**
         * Called when the search text has been cleared.
         */
        void onFriendSuggestionEventEnd();

        /**
         * This method will be called when any names inserted as the keyword to search for the friend name.
         *
         * @param filter - search keyword string
         */
        void onFriendSuggestionEventStart(String filter);
    }

    /**
     * Custom text watcher responsible for notifying about friend suggestion events.
     */
    private class SocialChipTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(final Editable s) {
            //No-op.
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start,
                final int count, final int after) {
            //No-op.
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start,
                final int before, final int count) {
            if (mSuggestionListener != null) {
                final int len = s.length();
                // With MIN_WORD_LENGTH of 1, deleting down to empty text ends the suggestion, and
                // any non-empty text starts one with the whole text. Deleting the "a" in "a" gives
                // count 0 and len 0, so End is sent. Typing to "ab" sends Start("ab").
                if (count == 0 && len < MIN_WORD_LENGTH) {
                    mSuggestionListener.onFriendSuggestionEventEnd();
                } else if (len >= MIN_WORD_LENGTH) {
                    mSuggestionListener.onFriendSuggestionEventStart(s.toString());
                }
            }

        }
    }

    /**
     * EditText with the chip stuff to it.
     */
    public class PeoplePickerEditText extends EditText {
        /** Hard key event listener. **/
        private OnHardKeyListener mHardKeyListener;
        /** Caret on most right position event listener. **/
        private OnCaretOnMostRightPositionListener mCaretOnMostRightPositionListener;

        /**
         * People Picker Edit Text; handles hard keys if we have a keyboard.
         * @param context the context
         */
        public PeoplePickerEditText(Context context) {
            super(context);

            // The key listener is attached only if a hardware keyboard is present at construction
            // time. Soft-keyboard deletes are caught by PeoplePickerInputConnection instead.
            if (DeviceConfiguration.isHardwareKeyboardAvailable(context)) {
                final PeoplePickerEditText text = this;
                this.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean res = false;

                        // Only ACTION_DOWN is handled. Other actions return false and get default
                        // handling.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // The external hard-key listener runs first. Returning true from it
                            // skips all built-in handling below.
                            if (fireHardKeyEvent(v, keyCode, event)) {
                                res = true;
                            } else {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_DEL:
                                        res = handleBackspaceKey();
                                        break;
                                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                                        res = handleRightArrowKey();
                                        break;
                                    case KeyEvent.KEYCODE_DPAD_LEFT:
                                        res = handleLeftArrowKey();
                                        break;
                                    // Enter is consumed, so it never reaches the EditText.
                                    case KeyEvent.KEYCODE_ENTER:
                                        res = true;
                                        break;
                                    default:
                                        // Other keys are passed to onKeyDown directly, and its
                                        // result decides whether the event counts as consumed.
                                        res = text.onKeyDown(keyCode, event);
                                        break;
                                }
                            }
                        }
                        return res;
                    }
                });
            }
        }

        /**
         * Handle the backspace key.
         *
         * @return the handled key
         */
        private boolean handleBackspaceKey() {
            boolean res = false;
            // A chip is removed only when the caret is at 0 with no selection. Otherwise false
            // lets the EditText delete a character as usual.
            if (isCaretOnMostLeftPosition()) {
                removeLastSocialChip();
                res = true;
            }
            return res;
        }

        /**
         * Handle the right arrow key.
         *
         * @return handled keys
         */
        private boolean handleRightArrowKey() {
            boolean res = false;
            String s = getText().toString();
            // Right arrow on empty text is consumed.
            if (TextUtils.isEmpty(s)) {
                res = true;
            } else {
                // With the caret at the end, the event fires and the key is consumed.
                if (isCaretOnMostRightPosition() == true) {
                    fireCaretOnMostRightPositionEvent(this, s);
                    res = true;
                }
                else if (isCaretOneLetterBeforeMostRightPosition()) {
                    // One character before the end, the event fires but the key is not consumed,
                    // so the caret still moves to the end.
                    fireCaretOnMostRightPositionEvent(this, s);
                }
            }
            return res;
        }

        /**
         * Handle the left arrow key.
         *
         * @return handled keys
         */
        private boolean handleLeftArrowKey() {
            boolean res = false;

            if (isCaretOnMostLeftPosition()) {
                int childCount = mLinearLayout.getChildCount();
                if (childCount > 0) {
                    res = false;
                } else {
                    res = true;
                }
            }
            return res;
        }

        /**
         * Check is caret on the most left position.
         *
         * @return true if caret is on the most left position.
         */
        private boolean isCaretOnMostLeftPosition() {
            int ss = this.getSelectionStart();
            int se = this.getSelectionEnd();
            // Any selection (start != end) never counts, even one starting at 0.
            return (ss == se && ss == 0);
        }

        /**
         * Check is caret on the most right position.
         *
         * @return true if caret is on the most right position.
         */
        private boolean isCaretOnMostRightPosition() {
            int ss = this.getSelectionStart();
            int se = this.getSelectionEnd();
            int len = this.getText().length();
            return (ss == se && ss == len);
        }

        /**
         * Check is a caret on a position just before the most right one.
         *
         * @return true if caret is a caret on a position just before the most right one.
         */
        private boolean isCaretOneLetterBeforeMostRightPosition() {
            int ss = this.getSelectionStart();
            int se = this.getSelectionEnd();
            int len = this.getText().length();
            // For "abc" (length 3) this is true only for a caret at 2.
            return (ss == se && ss == len - 1);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection ic = null;

            // Without a hardware keyboard the connection is wrapped so soft-keyboard backspace can
            // remove chips.
            if (DeviceConfiguration.isHardwareKeyboardAvailable(getContext())) {
                ic = super.onCreateInputConnection(outAttrs);
            } else {
                InputConnection superIc = super.onCreateInputConnection(outAttrs);
                // mutable is false, so the wrapped target cannot be swapped later.
                ic = new PeoplePickerInputConnection(superIc, false);
            }

            return ic;
        }

        /**
         * Sets the hard key listener.
         *
         * @param listener the People Picker hard key listener.
         */
        public void setOnHardKeyListener(final OnHardKeyListener listener) {
            mHardKeyListener = listener;
        }

        /**
         * Sets the listener notified when the right arrow key is pressed with the caret
         * at (or just before) the most right position.
         *
         * @param listener the caret on most right position listener.
         */
        public void setOnCaretOnMostRightPositionEvent(final OnCaretOnMostRightPositionListener listener) {
            mCaretOnMostRightPositionListener = listener;
        }
        
        /**
         * Fires People Picker hard key event.
         *
         * @param v the view that the key is pressed from
         * @param keyCode the keyCode of the key pressed
         * @param event the event of the key
         * @return true if the message has been handled, false otherwise.
         */
        private boolean fireHardKeyEvent(View v, int keyCode, KeyEvent event) {
            boolean res = false;
            if (mHardKeyListener != null) {
                res = mHardKeyListener.onHardKey(v, keyCode, event);
            }
            return res;
        }

        /**
         * Fires stepping right arrow key on most right position of the EditText.
         *
         * @param v the view that the key is pressed from
         * @param s friend name so far
         */
        private void fireCaretOnMostRightPositionEvent(View v, String s) {
            if (mCaretOnMostRightPositionListener != null) {
                mCaretOnMostRightPositionListener.onCaretOnMostRightPosition(v, s);
            }
        }
    }

    /**
     * PeoplePickerInput Connection. Removes social chips when backspace is sent
     * through the soft keyboard.
     */
    private class PeoplePickerInputConnection extends InputConnectionWrapper {
        /**
         * People Picker Input Connection.
         *
         * @param target input connection for the soft keyboard.
         * @param mutable whether the target of this wrapper may be changed
         */
        public PeoplePickerInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        /**
         * A one-character delete before the caret is handled as a backspace.
         */
        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A single character deleted before the caret is treated as backspace.
            if (beforeLength == 1 && afterLength == 0) {
                // backspace
                callRemoveSocialChip();
            }

            // Chip removal runs first, then the delete is still forwarded to the wrapped
            // connection.
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // A KEYCODE_DEL down event is also treated as backspace.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {

                // backspace
                callRemoveSocialChip();
            }

            return super.sendKeyEvent(event);
        }

        private void callRemoveSocialChip() {

            // A focused chip takes precedence. Otherwise the last chip is removed only when the
            // EditText caret is at 0 and at least one chip exists.
            if (mFocused != null) {
                removeSocialChip(mFocused);
            } else if (mEditText.getSelectionStart() == 0 && getNumberSocialChips() > 0) {
                removeLastSocialChip();
            }
        }
    }

    /**
     * This class acts as the view for individual social chips in the container.
     */
    private class PeoplePickerButton extends EditText {
        /**
         * Class constructor.
         *
         * @param context the context
         */
        public PeoplePickerButton(final Context context) {
            super(context);
            // The chip is an EditText, so a focused chip gets key events and an input connection
            // of its own.
            super.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            if (DeviceConfiguration.isHardwareKeyboardAvailable(context)) {
                this.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean res = false;

                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_DPAD_UP:
                                case KeyEvent.KEYCODE_DPAD_DOWN:
                                case KeyEvent.KEYCODE_TAB:
                                case KeyEvent.KEYCODE_ESCAPE:
                                    // Navigation keys are not consumed.
                                    res = false;
                                    break;
                                case KeyEvent.KEYCODE_DEL:
                                    // Backspace on a chip removes the chip to its left, not the
                                    // chip itself.
                                    removeSocialChipBefore(v);
                                    res = true;
                                    break;
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    selectNext(v);
                                    res = true;
                                    break;
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    selectPrevious(v);
                                    res = true;
                                    break;
                                case KeyEvent.KEYCODE_FORWARD_DEL:
                                    // Forward delete removes the focused chip. When mFocused is
                                    // null, removeSocialChip does nothing.
                                    removeSocialChip(mFocused);
                                    res = true;
                                    break;
                                default:
                                    // Any other key is consumed so the chip text stays unchanged.
                                    res = true;
                                    break;
                            }
                        }
                        return res;
                    }
                });
            }
        }


        @Override
        public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
            InputConnection ic = null;

            // Without a hardware keyboard, backspace on a focused chip goes through
            // PeoplePickerInputConnection and removes mFocused.
            if (DeviceConfiguration.isHardwareKeyboardAvailable(getContext())) {
                ic = super.onCreateInputConnection(outAttrs);
            } else {
                final InputConnection superIc = super.onCreateInputConnection(outAttrs);
                ic = new PeoplePickerInputConnection(superIc, false);
            }

            return ic;
        }
    }

    /**
     * Gets the number of social chips in the container. This does a tree level count and needs to be
     * adjusted for the EditText that is always in the container.
     *
     * @return the number of social chips in the container
     */
    public int getNumberSocialChips() {
        // The EditText is always subtracted, so this is -1 until the EditText has been added.
        return mLinearLayout.getChildCount() - 1;
    }

    /**
     * Gets the reference to the EditText in the container.
     * @return the edit text.
     */
    public PeoplePickerEditText getEditText() {
        return mEditText;
    }

    /**
     * Event handler definition for social chip removal.
     */
    public interface OnSocialChipRemovedListener {
        /**
         * Fires to notify about social chip removal.
         *
         * @param friend the friend removed.
         */
        void onSocialChipRemoved(BaseFacebookUser friend);
    }
}
