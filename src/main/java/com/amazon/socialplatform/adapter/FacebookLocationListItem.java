/*
 * Represents one row in a location list: its display text, a row kind (a place, a progress row or
 * a not-found row) and an optional place. equals and hashCode both use all three fields, any of
 * which may be null, so equal items hash alike in hash-based collections.
 */
package com.amazon.socialplatform.adapter;

import com.amazon.social.types.fb.FacebookPlace;

public class FacebookLocationListItem {
    public FacebookLocationListItemType mType;
    public String mText;
    public FacebookPlace mPlace;

    public FacebookLocationListItem(String text, FacebookLocationListItemType type, FacebookPlace place) {
        super();
        mText = text;
        mType = type;
        mPlace = place;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof FacebookLocationListItem)) {
            return false;
        }
        final FacebookLocationListItem otherObject = (FacebookLocationListItem)other;
        // Items are equal only when type, text and place each match, with null matching only null.
        return ((mType == null) ? otherObject.mType == null : mType.equals(otherObject.mType)) &&
                ((mText == null) ? otherObject.mText == null : mText.equals(otherObject.mText)) &&
                ((mPlace == null) ? otherObject.mPlace == null : mPlace.equals(otherObject.mPlace));
    }

    @Override
    public int hashCode() {
        // Mixes the fields with 17 and 31; for example, all three null gives 17*31*31*31 = 506447.
        int result = 17;
        result = 31 * result + ((mType == null) ? 0 : mType.hashCode());
        result = 31 * result + ((mText == null) ? 0 : mText.hashCode());
        result = 31 * result + ((mPlace == null) ? 0 : mPlace.hashCode());
        return result;
    }

    public enum FacebookLocationListItemType {
        TYPE_LOCATION,
        TYPE_PROGRESS,
        TYPE_LOCATION_NOT_FOUND,
    }
}
