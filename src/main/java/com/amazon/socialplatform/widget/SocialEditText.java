package com.amazon.socialplatform.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.socialplatform.R;

import java.util.ArrayList;
import java.util.List;

public class SocialEditText extends EditText {

    private static final Typeface HIGHLIGHT_TYPEFACE = Typeface.create(Typeface.DEFAULT,
            Typeface.BOLD);
    private SocialTextActionListener mListener;
    private int mLocationTextLength = 0;
    private int mHereWithTextLength;
    private List<BaseFacebookUser> mHereWithFriends;
    private String mLocationTextPrefix;
    private String mLocationText;
    private int mHighlightColor;

    public SocialEditText(final Context context) {
        super(context);
        initialize(context);
    }

    public SocialEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SocialEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public void setSocialTextActionListener(final SocialTextActionListener listener) {
        mListener = listener;
    }

    /**
     * Initialize the component.
     *
     * @param context The view's context.
     */
    private void initialize(final Context context) {
        mHereWithFriends = new ArrayList<BaseFacebookUser>();
        mHighlightColor = context.getResources().getColor(R.color.shareTextHighlightColor);
    }

    /**
     * Get the message text from the EditText. This method excludes the "Here with: x, y" text and
     * location appended at the end.
     *
     * @return Text from the EditText.
     */
    public CharSequence getMessageText() {
        CharSequence text = getText();
        // The text is laid out as message, then the "Here with" part, then the location, so both
        // tail lengths are cut off. For example, with length 30, here-with 10 and location 8, the
        // message is characters 0 to 12.
        return getText().subSequence(0, text.length() - mHereWithTextLength
                - mLocationTextLength);
    }

    @Override
    public void onSelectionChanged(final int selStart, final int selEnd) {
        // getText() may return nothing (null/empty) when this is called,
        // so the 'if' block checks for that before adjusting the selection.
        CharSequence text = getText();
        // Keeps the selection out of the generated tail by moving any end of it that lies past the
        // message end back to that end. The last check skips this when the tracked lengths exceed
        // the current text.
        if (!TextUtils.isEmpty(text)
                && Math.max(selStart, selEnd) > text.length() - mHereWithTextLength - mLocationTextLength
                && text.length() - mHereWithTextLength - mLocationTextLength >= 0) {
            // if the selection reaches into the "Here with" text, end it just before the
            // "Here with" text
            setSelection(Math.min(selStart, text.length() - mHereWithTextLength - mLocationTextLength),
                    text.length() - mHereWithTextLength - mLocationTextLength);
        } else {
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    public void setHereWithFriends(final List<BaseFacebookUser> friends) {
        // reinitialize the data members
        mHereWithFriends.clear();
        // The field holds a copy, so the clear above leaves the caller's list as it is. A null
        // list gives no friends.
        if (friends != null) {
            mHereWithFriends.addAll(friends);
        }

        updateHereWithText();
    }

    public void setLocation(String location) {
        Editable originalText = getText();

        // Removes the previous location tail before adding a new one. Without this, a second call
        // would stack two locations at the end.
        if (!TextUtils.isEmpty(mLocationText)) {
            originalText.delete(originalText.length() - mLocationText.length(),
                    originalText.length());
        }

        // An empty or null location only clears the tracked location. The text is not reset and
        // the selection is not restored here.
        if (location == null || location.isEmpty()) {
            // reinitialize the field
            mLocationText = "";
            mLocationTextLength = 0;
        } else {
            int currentSelection = getSelectionEnd();
            String atString = getContext().getString(R.string.location_at);
            mLocationTextPrefix = " " + atString + " ";

            mLocationText = mLocationTextPrefix + location;
            mLocationTextLength = mLocationText.length();

            // append new location text at end of original text
            appendLocationToText(mLocationText, originalText, mLocationTextPrefix.length());

            // this will send notification to any TextWatchers
            setText(originalText);

            // set the selection where it was before text changes
            setSelection(currentSelection);
        }
    }

    private void appendLocationToText(String locationText, Editable originalText,
            int highlightStartIndex) {
        SpannableStringBuilder clickableSpanStringBuilder = new SpannableStringBuilder(locationText);
        MovementMethod movementMethod = getMovementMethod();
        // Clickable spans only receive taps under LinkMovementMethod. A null movement method is
        // left unchanged.
        if ((movementMethod != null) && !(movementMethod instanceof LinkMovementMethod)) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        // The span starts after the prefix, so only the location name is clickable. It ends at
        // mLocationTextLength, which must already hold the new text's length.
        clickableSpanStringBuilder.setSpan(new LocationClickableSpan(), highlightStartIndex,
                mLocationTextLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        originalText.append(clickableSpanStringBuilder);
    }

    private void updateHereWithText() {
        int currentSelection = getSelectionEnd();
        Editable originalText = getText();

        // delete the original "Here With" text
        originalText
                .delete(originalText.length() - mHereWithTextLength - mLocationTextLength, originalText.length());

        // append new "Here With" text
        SpannableStringBuilder hereWithTextBuilder = buildHereWithText();
        // This must be recorded from the new builder before the location is re-appended, because
        // getMessageText and onSelectionChanged subtract it from the full length.
        mHereWithTextLength = hereWithTextBuilder.length();
        originalText.append(hereWithTextBuilder);

        // append location text if there is any
        if (!TextUtils.isEmpty(mLocationText)) {
            appendLocationToText(mLocationText, originalText, mLocationTextPrefix.length());
        }

        // this will send notification to any TextWatchers
        setText(originalText);

        // set the selection where it was before text changes
        setSelection(currentSelection);
    }

    private SpannableStringBuilder buildHereWithText() {
        SpannableStringBuilder clickableSpanStringBuilder = new SpannableStringBuilder();
        // No friends gives an empty builder, so the "Here with" part takes zero length.
        if (mHereWithFriends == null || mHereWithFriends.size() == 0) {
            return clickableSpanStringBuilder;
        }

        String hereWithString = getContext().getString(R.string.here_with_text);
        String hereWithAnd = getContext().getString(R.string.here_with_text_and);

        int currentTextPosition = hereWithString.indexOf("%s");
        int index = currentTextPosition;
        List<TextRange> textRangeList = new ArrayList<TextRange>();

        clickableSpanStringBuilder.append(hereWithString.substring(0, index));
        int i = 0;
        for (BaseFacebookUser friend : mHereWithFriends) {
            String friendName = friend.getName();
            clickableSpanStringBuilder.append(friendName);
            // Ranges are offsets within this builder. For example, with a 10-character prefix,
            // names "Ann" and "Bob", and a 2-character separator, the ranges are 10 to 13 and 15
            // to 18.
            textRangeList
                    .add(new TextRange(currentTextPosition, friendName.length() + currentTextPosition));
            currentTextPosition += friendName.length();

            // The separator goes only between names, never after the last one.
            if (i < mHereWithFriends.size() - 1) {
                clickableSpanStringBuilder.append(hereWithAnd);
                currentTextPosition += hereWithAnd.length();
            }
            i++;
        }

        MovementMethod movementMethod = getMovementMethod();
        if ((movementMethod != null) && !(movementMethod instanceof LinkMovementMethod)) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Spans are attached after all text is appended. Index j matches the list order used to
        // record textRangeList.
        for (int j = 0; j < mHereWithFriends.size(); j++) {
            BaseFacebookUser friend = mHereWithFriends.get(j);
            TextRange textRange = textRangeList.get(j);
            clickableSpanStringBuilder.setSpan(new FriendClickableSpan(friend), textRange.start,
                    textRange.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return clickableSpanStringBuilder;
    }

    public interface SocialTextActionListener {
        void onFriendClicked(BaseFacebookUser friend);
        void onLocationClicked();
    }

    private class TextRange {
        public final int start;
        public final int end;

        public TextRange(final int start, final int end) {
            this.start = start;
            this.end = end;
        }
    }

    private abstract class SocialClickableSpan extends ClickableSpan {
        /**
         * Both span kinds draw bold in the highlight colour without an underline.
         */
        @Override
        public void updateDrawState(final TextPaint ds) {
            ds.setTypeface(HIGHLIGHT_TYPEFACE);
            ds.setColor(mHighlightColor);
            ds.setUnderlineText(false);
        }
    }

    private class LocationClickableSpan extends SocialClickableSpan {
        @Override
        public void onClick(final View widget) {
            // Clicks are ignored until a listener is set.
            if (mListener != null) {
                mListener.onLocationClicked();
            }
        }
    }

    private class FriendClickableSpan extends SocialClickableSpan {
        private final BaseFacebookUser mFriend;

        public FriendClickableSpan(final BaseFacebookUser friend) {
            mFriend = friend;
        }

        @Override
        public void onClick(final View widget) {
            if (mListener != null) {
                mListener.onFriendClicked(mFriend);
            }
        }
    }
}
