package com.amazon.socialplatform;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.social.types.fb.FacebookUser;
import com.amazon.socialplatform.helpers.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Manages Facebook friend data.
 * 
 */
public class FriendManager {
  private static final String TAG = FriendManager.class.getName();
  private static FriendManager sInstance;
  private ArrayList<BaseFacebookUser> mFacebookFriends = new ArrayList<BaseFacebookUser>();
  private ArrayList<BaseFacebookUser> mReorderedFbFriends = new ArrayList<BaseFacebookUser>();
  private Context mContext;
  private Listener mListener;
  /**
   * True from queryFbFriends until onPostExecute or onCancelled; while set, contact changes only
   * raise mShouldRequery.
   */
  private AtomicBoolean mQueryInProgress = new AtomicBoolean(false); 
  /**
   * Any number of changes seen during one query collapse into a single follow-up query.
   */
  private AtomicBoolean mShouldRequery = new AtomicBoolean(false); 

  final ContentObserver mRawContactsChangeObserver = new RawContactsChangeObserver();

  private static final String FACEBOOK_ACCOUNT_TYPE = "com.amazon.account.facebook";
  private static final String FACEBOOK_ACCOUNT_NAME = "AMAZON_FACEBOOK_ACCOUNT";
  private static final int NUMBER_OF_FRIEND_PHOTOS_TO_CACHE = 5;
  private static final String NAME_TOKENIZER_REGEX = "[ ,]+";

  /**
   * The first call's context is kept for the life of the process; later calls ignore their
   * argument and return the same instance.
   */
  public static FriendManager getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new FriendManager(context);
    }
    return sInstance;
  }

  /**
   * The query starts before the observer is registered. With notifyForDescendants set to true, a
   * change to any URI under RawContacts.CONTENT_URI triggers a requery.
   */
  private FriendManager(Context context) {
    mContext = context;
    queryFbFriends();
    mContext.getContentResolver().registerContentObserver(RawContacts.CONTENT_URI, true,
        mRawContactsChangeObserver);
  }

  /**
   * Registers a listener which is notified when the list of friends is updated
   * 
   * @param listener
   */
  public void populateFbFriends(Listener listener) {
    Log.d(TAG, "populateFbFriends mQueryInProgress=" + mQueryInProgress.get() + ", listener=" + listener);
    
    // The listener is replaced, not added, so only the latest caller is notified; null clears it.
    mListener = listener;

    // A running query will notify the new listener from onPostExecute, so nothing more is needed
    // here.
    if (mQueryInProgress.get()) {
      Log.i(TAG, "Query task in progress, skipping");
    } else if (mFacebookFriends.size() == 0) {
      Log.i(TAG, "Empty friends list, restarting the cache sync");
      syncContacts();
    } else {
      if (mListener != null) {
        mListener.onFriendsUpdated(mFacebookFriends);
      }
    }
  }

  public interface Listener {
    public void onFriendsUpdated(List<BaseFacebookUser> friends);
  }

  /**
   * Requests a contacts sync for the Facebook account, creating the account if none exists.
   */
  private void syncContacts() {
    Log.i(TAG, "syncContacts");

    AccountManager am = AccountManager.get(mContext);
    Account[] amazonFacebookAccounts = am.getAccountsByType(FACEBOOK_ACCOUNT_TYPE);

    Account account;

    if (amazonFacebookAccounts.length == 0) {
      // No Amazon Facebook accounts! User is not configured for Facebook.
      account = new Account(FACEBOOK_ACCOUNT_NAME, FACEBOOK_ACCOUNT_TYPE);
      Log.i(TAG, "Unexpected: zero facebook accounts found. Created account " + account);
      am.addAccountExplicitly(account, null, null);
    } else {
      account = amazonFacebookAccounts[0];
    }
    // The account is made syncable for the contacts authority, with automatic sync enabled, before
    // an immediate sync is requested.
    ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
    ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
  }

  private void queryFbFriends() {
    Log.d(TAG, "Querying new FB friends");
    // An AsyncTask runs only once, so every query needs a new task. The flag is set before
    // execute(): started from the observer's thread, the task's onPostExecute, which clears it,
    // can run before execute() returns.
    mQueryInProgress.set(true);
    new QueryFbFriendsTask(mContext).execute();
  }

  /**
   * Returns the List of friends in the following format (name, [firstName], [lastName]))
   */
  private class QueryFbFriendsTask extends
      AsyncTask<Void, Void, ArrayList<BaseFacebookUser>> {

    final Uri CONTENT_URI = RawContactsEntity.CONTENT_URI;
    final String[] PROJECTION = { RawContacts._ID, RawContacts.SOURCE_ID, Data.MIMETYPE, Data.DATA2, Data.DATA1, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME };
    /**
     * The five placeholders are bound in order in doInBackground: account name, account type, the
     * two MIME types, and "0" for DELETED.
     */
    final String SELECTION =  RawContacts.ACCOUNT_NAME + "=?" + " and " + RawContacts.ACCOUNT_TYPE + "=? and ( " + Data.MIMETYPE + "=? or " + Data.MIMETYPE + "=?" + " ) and " + RawContacts.DELETED + "=?";

    private Context mAppContext;

    public QueryFbFriendsTask(Context appContext) {
      mAppContext = appContext;
    }

    @Override
    protected void onPreExecute() {
      mQueryInProgress.set(true);
    };

    /**
     * Runs on the main thread. The list is replaced, the reordered list is rebuilt, and photo
     * preloading follows the reordered order, so recently tagged friends are cached first.
     */
    @Override
    protected void onPostExecute(ArrayList<BaseFacebookUser> result) {
      // result is the sorted list of friends, let's notify our listener.
      mFacebookFriends = result;
      generateReorderedFriends();
      // Preload the first 5 friend pictures
      for (int i = 0; i < NUMBER_OF_FRIEND_PHOTOS_TO_CACHE &&
          i < mReorderedFbFriends.size(); i++) {
        BaseFacebookUser friend = mReorderedFbFriends.get(i);
        //There's no way to know explicitly that this is a prefetch so we pass null explicitly here.
        FriendPhotoManager.getInstance(mContext).loadPhoto(friend, null);
      }

      if (mListener != null) {
        Log.d(TAG, "Notifying listener in onPostExecute");
        mListener.onFriendsUpdated(mFacebookFriends);
      }

      // The flag is cleared before mShouldRequery is checked, so the requery below can set it
      // again.
      mQueryInProgress.set(false);
      if (mShouldRequery.compareAndSet(true, false)) {
        queryFbFriends();
      }
    }

    @Override
    protected void onCancelled() {
      mQueryInProgress.set(false);
    }

    @Override
    protected ArrayList<BaseFacebookUser> doInBackground(Void... parameters) {
      // Each data row is a separate cursor row, so a raw contact can appear twice (name and
      // photo). The map merges those rows by raw contact ID. A null cursor yields an empty list.
      Cursor cursor = mAppContext.getContentResolver().query(CONTENT_URI, PROJECTION, SELECTION, new String[] {FACEBOOK_ACCOUNT_NAME, FACEBOOK_ACCOUNT_TYPE, StructuredName.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE, String.valueOf(0)}, null);
      HashSet<BaseFacebookUser> facebookFriends = new HashSet<BaseFacebookUser>();
      // a hashtable for look up.
      HashMap<Long, BaseFacebookUser> facebookUserHashMap = new HashMap<Long, BaseFacebookUser>();
      while (cursor != null && cursor.moveToNext()) {
        long rawContactsId = cursor.getLong(cursor.getColumnIndex(RawContacts._ID));
        String sourceId = cursor.getString(cursor.getColumnIndex(RawContacts.SOURCE_ID));
        if (!facebookUserHashMap.containsKey(rawContactsId)) {
          FacebookUser fbUser = new FacebookUser();
          fbUser.setRawContactId(rawContactsId);
          fbUser.setId(sourceId);
          facebookUserHashMap.put(rawContactsId, fbUser);
          facebookFriends.add(fbUser);
        }

        String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
        // If a raw contact has several name rows, the last one read wins.
        if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
          String displayName = cursor.getString(cursor.getColumnIndex(StructuredName.DISPLAY_NAME));
          String firstName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
          String lastName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
          // Try to get name from StructuredName data
          facebookUserHashMap.get(rawContactsId).setName(displayName);
          facebookUserHashMap.get(rawContactsId).setFirstName(firstName);
          facebookUserHashMap.get(rawContactsId).setLastName(lastName);
        } 
        if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
          String pictureUrl = cursor.getString(cursor.getColumnIndex(Data.DATA2));
          // An empty photo URL leaves pictureUrl unset, and the photo loader then skips that
          // friend.
          if (!TextUtils.isEmpty(pictureUrl)) {
            facebookUserHashMap.get(rawContactsId).setPictureUrl(pictureUrl);
          }
        }
      }
      if (cursor != null) {
        cursor.close();
      }

      ArrayList<BaseFacebookUser> list = new ArrayList<BaseFacebookUser>();
      list.addAll(facebookFriends);
      // Sorted by BaseFacebookUser's natural ordering; getSortedFilteredFriends keeps this order.
      Collections.sort(list);
      return list;
    }
  }

  /**
   * An Observer to check for changes to the raw contacts
   */
  private class RawContactsChangeObserver extends ContentObserver {

    public RawContactsChangeObserver() {
      // With a null Handler, onChange is not posted to a looper; it runs on the thread that
      // delivers the notification.
      super(null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      Log.d(TAG, "RawContactsChangeObserver.onChange");
      super.onChange(selfChange, uri);
      if (mQueryInProgress.get()) {
        Log.d(TAG, "RawContactsChangeObserver.onChange: query is in progress..");
        mShouldRequery.set(true);
        // The query may have finished between the check and the set, and then nothing reads the
        // flag: the change starts its own query.
        if (!mQueryInProgress.get() && mShouldRequery.compareAndSet(true, false)) {
          queryFbFriends();
        }
      } else {
        queryFbFriends();
      }
    }
  }

  /**
   * Matches the name search based on these rules:
   * <ul>
   * <li>If the user's name has only one component, check whether the search term is a substring
   * of it. [*term*]
   * <li>If the name has more than one component, check whether ANY component starts with the
   * search term. [term*]
   * </ul>
   * 
   * @param user
   * @param searchTerm
   */
  public static boolean matchNameSearch(BaseFacebookUser user, String searchTerm) {
    searchTerm = searchTerm.toLowerCase();
    boolean match = false;
    String[] names = user.getName().toLowerCase().split(NAME_TOKENIZER_REGEX);

    if (names.length == 1) {
      match = names[0].contains(searchTerm);
    } else {
      for (String name : names) {
        if (name.startsWith(searchTerm)) {
          match = true;
          break;
        }
      }
    }

    return match;
  }

  /**
   * Gets a filtered list of Facebook friends based on an optional search term and whether they have already been tagged.
   * @param searchTerm Used for filtering Facebook friends based on matching their name to the term.
   * @param taggedFriends The list of friends already being tagged in some context.
   * @return The list of friends filtered by the search term and whether they have been tagged
   * or not. A copy is returned since the results should be used in some way (adapter).
   */
  public List<BaseFacebookUser> getFilteredFriends(String searchTerm, List<BaseFacebookUser> taggedFriends) {
    Set<BaseFacebookUser> friendsToFilter = new HashSet<BaseFacebookUser>(mFacebookFriends);

    // Remove the tagged friends from the filtered set.
    if (taggedFriends != null && !taggedFriends.isEmpty()) {
      friendsToFilter.removeAll(taggedFriends);
    }

    List<BaseFacebookUser> filteredFromTagged;
    if (searchTerm != null && !TextUtils.isEmpty(searchTerm)) {
      Set<BaseFacebookUser> filteredFriends = new HashSet<BaseFacebookUser>();

      for (BaseFacebookUser friend : friendsToFilter) {
        if (FriendManager.matchNameSearch(friend, searchTerm)) {
          filteredFriends.add(friend);
        }
      }

      filteredFromTagged =  getSortedFilteredFriends(mFacebookFriends, filteredFriends);
    } else {
      filteredFromTagged = getSortedFilteredFriends(mFacebookFriends, friendsToFilter);
    }

    return filteredFromTagged;
  }

  /**
   * Gets a sorted list based on the order of the elements in a sorted parent list.
   * @param sortedParentList A list of elements sorted in some order.
   * @param filteredList A list of elements similar to the sortedParentList that will be sorted as well.
   * @return A new sorted list based on the order of the elements in the parent list.
   */
  public static List<BaseFacebookUser> getSortedFilteredFriends(List<BaseFacebookUser> sortedParentList, Set<BaseFacebookUser> filteredList) {
    List<BaseFacebookUser> sortedList;

    if (filteredList != null && !filteredList.isEmpty()) {
      sortedList = new ArrayList<BaseFacebookUser>();
      for (BaseFacebookUser facebookUser : sortedParentList) {
        if (filteredList.contains(facebookUser)) {
          sortedList.add(facebookUser);
        }
      }
    } else {
      sortedList = new ArrayList<BaseFacebookUser>();
    }

    return sortedList;
  }

  /**
   * Rebuilds the reordered friend list: recently tagged friends first, followed by the
   * remaining friends in their original order.
   */
  private void generateReorderedFriends() {
    // First let's build a map from source id -> friend. If there are duplicates,
    // the last entry wins.
    final Map<String, BaseFacebookUser> originalIds = new HashMap<String, BaseFacebookUser>();

    for (BaseFacebookUser originalFriend : mFacebookFriends) {
      if (originalFriend != null) {
        originalIds.put(originalFriend.getId(), originalFriend);
      }
    }

    Set<String> recentlyShared = null;
    List<String> recentlySharedArray = null;
    try {
      recentlySharedArray = SharedPreferenceUtil.getTaggedFriends(mContext);
      recentlyShared = new HashSet<String>(recentlySharedArray);
    } catch (JSONException exception) {
      Log.w(TAG, "SharedPreferenceUtil.getTaggedFriends error:", exception);
    }

    List<BaseFacebookUser> reorderedFriends = new ArrayList<BaseFacebookUser>(mFacebookFriends.size());
    if (recentlySharedArray != null) {
      Log.d(TAG, "Inserting " + recentlySharedArray.size() + " recently tagged friends");
      for (String id : recentlySharedArray) {
        // Stored IDs with no matching current friend are skipped, and stored order is kept.
        BaseFacebookUser fbUser = originalIds.get(id);
        if (fbUser != null) {
          reorderedFriends.add(fbUser);
        }
      }
    }

    for (BaseFacebookUser user : mFacebookFriends) {
      // Skip recently shared friends as they are already inserted at the top of
      // the list
      if (recentlyShared != null && recentlyShared.contains(user.getId())) {
        continue;
      }
      reorderedFriends.add(user);
    }

    Log.d(TAG, "Number of friends: " + reorderedFriends.size());
    // The same list object is refilled, so lists already returned by getReorderedFriends see the
    // new contents.
    mReorderedFbFriends.clear();
    mReorderedFbFriends.addAll(reorderedFriends);
  }

  /**
   * Gets the friend list, with the recently tagged friends first.
   */
  public List<BaseFacebookUser> getReorderedFriends() {
    // Rebuilt on every call so newly stored tags take effect without a requery. The internal list
    // is returned, not a copy.
    generateReorderedFriends();
    return mReorderedFbFriends;
  }
}
