package com.amazon.social.types.fb;

import com.amazon.social.snds.util.JSONUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Facebook Post object with specific Post fields
 */
public class FacebookPost extends BaseFacebookObject implements Comparable<FacebookPost> {
	
	/**
	 * One tag inside message or story text: offset and length give the span of text that refers to
	 * the tagged object, alongside its id, name and type.
	 */
	public static class FacebookInlineTag implements Comparable<FacebookInlineTag> {
		private String mId;
		private String mName;
		private String mType;
		private int mOffset;
		private int mLength;

		/**
		 * @return The Id of the tagged object
		 */
		public String getId() {
			return mId;
		}

		/**
		 * @return The name of the tagged object
		 */
		public String getName() {
			return mName;
		}

		/**
		 * @return The type of the tagged object
		 */
		public String getType() {
			return mType;
		}

		/**
		 * @return The position on the string in which the object is
		 */
		public int getOffset() {
			return mOffset;
		}

		/**
		 * @return The length of the tagged object in the current string
		 */
		public int getLength() {
			return mLength;
		}

		/**
		 * @param id The Id of the tagged object to set
		 */
		public void setId(String id) {
			mId = id;
		}

		/**
		 * @param name The name of the tagged object to set
		 */
		public void setName(String name) {
			mName = name;
		}

		/**
		 * @param type The type of the tagged object to set
		 */
		public void setType(String type) {
			mType = type;
		}

		/**
		 * @param offset The position on the string in which the object is
		 */
		public void setOffset(int offset) {
			mOffset = offset;
		}

		/**
		 * @param length The length of the tagged object in the current string
		 */
		public void setLength(int length) {
			mLength = length;
		}

		/**
		 * Creates a FacebookInlineTag from a given JSON
		 * 
		 * @param tagAsJSON The JSON with the values
		 * @return The FacebookInlineTag filled with the values of the JSON
		 */
		public static FacebookInlineTag valueOf(JSONObject tagAsJSON) {
			FacebookInlineTag tag = new FacebookInlineTag();
			
			tag.setId(JSONUtils.optStringWrapper(tagAsJSON, "id"));
			tag.setName(JSONUtils.optStringWrapper(tagAsJSON, "name"));
			tag.setType(JSONUtils.optStringWrapper(tagAsJSON, "type"));
			tag.setOffset(JSONUtils.optIntWrapper(tagAsJSON, "offset"));
			tag.setLength(JSONUtils.optIntWrapper(tagAsJSON, "length"));
			
			return tag;
		}

		/**
		 * It prints the FacebookInlineTag's fields
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("Id:").append(mId).append(", ");
			sb.append("Name:").append(mName).append(", ");
			sb.append("Type:").append(mType).append(", ");
			sb.append("Offset:").append(mOffset).append(", ");
			sb.append("Length:").append(mLength).append(";");
			
			return sb.toString();
		}

		/********************************************************************************************************************
		 * Functions for the Comparable implementation
		 ********************************************************************************************************************/
		@Override
		public int compareTo(FacebookInlineTag another) {
			// Sorts by offset ascending, then by length ascending. Example: (offset 5, length 3)
			// before (5, 7) before (10, 2).
			return getOffset() - another.getOffset() == 0 ? getLength() - another.getLength() : getOffset() - another.getOffset();
		}

		@Override
		public boolean equals (Object obj) {
			// Equal only when id, name, type, length and offset all match, so two tags over the
			// same span with different ids compare as 0 yet are not equal.
			boolean isEqual = true;
			
			if (obj == this) {
				isEqual = true;
			} else if (obj instanceof FacebookInlineTag) {
				FacebookInlineTag other = (FacebookInlineTag)obj;
				
				if (!getId().equals(other.getId()) ||
					!getName().equals(other.getName()) ||
					!getType().equals(other.getType()) ||
					!(getLength() == other.getLength()) ||
					!(getOffset() == other.getOffset())) {
					isEqual = false;
				}
			} else {
				isEqual = false;
			}
			
			return isEqual;
		}
	};

	private static final String	TAG = FacebookPost.class.getName();
	private static final String	METRIC_SOURCE = FacebookPost.class.getSimpleName();
	/**
	 * Strings default to "" and collections to empty ones; the setters keep that rule by mapping
	 * null to the same defaults, except setPlace, which stores its argument unchanged.
	 */
	private String mFromId = "";
	private String mFromName = "";
	private Map<String, String> mTo = new HashMap<String, String>();
	private String mMessage = "";
	private List<FacebookInlineTag> mMessageTags = new ArrayList<FacebookInlineTag>();
	private String mPicture = "";
	private String mLink = "";
	private String mLinkName = "";
	private String mLinkDescription = "";
	private String mLinkCaption = "";
	private String mVideoSource = "";
	private Map<String, String> mVideoProperties = new HashMap<String, String>();
	private String mIcon = "";
	private String mType = "";
	private FacebookPlace mPlace = new FacebookPlace();
	private String mStory = "";
	private List<FacebookInlineTag> mStoryTags = new ArrayList<FacebookInlineTag>();
	private Map<String, String> mWith = new HashMap<String, String>();
	private String mObjectId = "";
	/**
	 * Created and updated times are seconds since the epoch; 0 means the field was absent or could
	 * not be parsed.
	 */
	private long mCreatedTime = 0;
	private long mUpdatedTime = 0;
	private int mNumShares = 0;
	private String mStatusType = "";

	/**
	 * Basic constructor
	 */
	public FacebookPost() {
		mId = "";
	}

	/**
	 * Getter for the from ID field
	 * @return The ID of who owns the post
	 */
	public String getFromId() {
		return (mFromId);
	}

	/**
	 * Getter for the from Name field
	 * @return The Name of who owns the post
	 */
	public String getFromName() {
		return (mFromName);
	}

	/**
	 * Getter for the To field
	 * @return The users mentioned on the post 
	 */
	public Map<String, String> getTo() {
		// Returns the stored map itself, not a copy, so changes made by the caller show up in this
		// post. The same holds for the other list and map getters.
		return mTo;
	}

	/**
	 * Getter for the message field
	 * @return The message of the post
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * Getter for the message tags list
	 * @return A list of the tagged places and people on the message 
	 */
	public List<FacebookInlineTag> getMessageTags() {
		return mMessageTags;
	}

	/**
	 * Getter for the picture field
	 * @return The URL of the post's picture 
	 */
	public String getPicture() {
		return mPicture;
	}

	/**
	 * Getter for the link field
	 * @return The Link of the post 
	 */
	public String getLink() {
		return mLink;
	}

	/**
	 * Getter for the link name
	 * @return The Link's name of the post 
	 */
	public String getLinkName() {
		return mLinkName;
	}

	/**
	 * Getter for the link's description
	 * @return The description of the linked blob 
	 */
	public String getLinkDescription() {
		return mLinkDescription;
	}

	/**
	 * Getter for the link's caption
	 * @return The caption of the linked blob of this post 
	 */
	public String getLinkCaption() {
		return mLinkCaption;
	}

	/**
	 * Getter for the video's source field
	 * @return Source URL for the video of the post 
	 */
	public String getVideoSource() {
		return mVideoSource;
	}

	/**
	 * Getter for the video properties
	 * @return The video properties (name, text) for the video in this post 
	 */
	public Map<String, String> getVideoProperties() {
		return mVideoProperties;
	}

	/**
	 * Getter for the icon field
	 * @return The icon of the post 
	 */
	public String getIcon() {
		return mIcon;
	}

	/**
	 * Getter for the type field
	 * @return The type of the post 
	 */
	public String getType() {
		return mType;
	}

	/**
	 * Getter for the place of the post 
	 * @return FacebookPlace of the post
	 */
	public FacebookPlace getPlace() {
		return mPlace;
	}

	/**
	 * Getter for the story of the post 
	 * @return The story of the post
	 */
	public String getStory() {
		return mStory;
	}

	/**
	 * Getter for the story tags of the post 
	 * @return A list of the tags for the story
	 */
	public List<FacebookInlineTag> getStoryTags() {
		return mStoryTags;
	}

	/**
	 * Getter for the with tags of the post 
	 * @return A map (id, name) of the users tagged in the post
	 */
	public Map<String, String> getWith() {
		return mWith;
	}

	/**
	 * Getter for the object id for this post 
	 * @return The object id field
	 */
	public String getObjectId() {
		return mObjectId;
	}

	/**
	 * Getter for the created time for this post 
	 * @return The create time field
	 */
	public long getCreatedTime() {
		return mCreatedTime;
	}

	/**
	 * Getter for the updated time for this post 
	 * @return The updated time field
	 */
	public long getUpdatedTime() {
		return mUpdatedTime;
	}

	/**
	 * Getter for the number of shares for this post 
	 * @return The number of shares
	 */
	public int getNumShares() {
		return mNumShares;
	}

	/**
	 * Getter for the status type of the post 
	 * @return A string with the post status type
	 */
	public String getStatusType() {
		return mStatusType;
	}

	/**
	 * Setter for the ID
	 * @param id A string with the ID found on FB
	 */
	@Override
	public void setId(String id) {
		mId = (id == null) ? "" : id;
	}

	/**
	 * Setter for the owner's ID
	 * @param fromId A string with a user ID found on FB
	 */
	public void setFromId(String fromId) {
		mFromId = (fromId == null) ? "" : fromId;
	}

	/**
	 * Setter for the owner's Name
	 * @param fromName A string with a user Name found on FB
	 */
	public void setFromName(String fromName) {
		mFromName = (fromName == null) ? "" : fromName;
	}

	/**
	 * Setter for the list of mentions found on the Post
	 * @param to A map (id, name) with the mention's id and name
	 */
	public void setTo(Map<String, String> to) {
		// Keeps a reference to the caller's map; later changes to it show up in this post.
		mTo = (to == null) ? new HashMap<String, String>() : to;
	}

	/**
	 * Setter for the post message
	 * @param message A string with post's message
	 */
	public void setMessage(String message) {
		mMessage = (message == null) ? "" : message;
	}

	/**
	 * Setter for the list of message tags found on the Post
	 * @param messageTags A list with all the message tags
	 */
	public void setMessageTags(List<FacebookInlineTag> messageTags) {
		mMessageTags = (messageTags == null) ? new ArrayList<FacebookInlineTag>() : messageTags;
	}

	/**
	 * Setter for the post picture
	 * @param picture A string with post's picture url
	 */
	public void setPicture(String picture) {
		mPicture = (picture == null) ? "" : picture;
	}

	/**
	 * Setter for the post link
	 * @param link A string with post's link
	 */
	public void setLink(String link) {
		mLink = (link == null) ? "" : link;
	}

	/**
	 * Setter for the post link name
	 * @param linkName A string with post's link name
	 */
	public void setLinkName(String linkName) {
		mLinkName = (linkName == null) ? "" : linkName;
	}

	/**
	 * Setter for the post link description
	 * @param linkDescription A string with post's link description
	 */
	public void setLinkDescription(String linkDescription) {
		mLinkDescription = (linkDescription == null) ? "" : linkDescription;
	}

	/**
	 * Setter for the post link's caption
	 * @param linkCaption A string with the post's link's caption
	 */
	public void setLinkCaption(String linkCaption) {
		mLinkCaption = (linkCaption == null) ? "" : linkCaption;
	}

	/**
	 * Setter for the post video source
	 * @param videoSource A string with post's video source
	 */
	public void setVideoSource(String videoSource) {
		mVideoSource = (videoSource == null) ? "" : videoSource;
	}

	/**
	 * Setter for the post video properties
	 * @param videoProperties A map (name, text) with post's video properties
	 */
	public void setVideoProperties(Map<String, String> videoProperties) {
		mVideoProperties = (videoProperties == null) ? new HashMap<String, String>() : videoProperties;
	}

	/**
	 * Setter for the post icon
	 * @param icon A string with the post's icon
	 */
	public void setIcon(String icon) {
		mIcon = (icon == null) ? "" : icon;
	}

	/**
	 * Setter for the post type
	 * @param type A string with post's type
	 */
	public void setType(String type) {
		mType = (type == null) ? "" : type;
	}

	/**
	 * Setter for the post place
	 * @param place A FacebookPlace with post's place
	 */
	public void setPlace(FacebookPlace place) {
		// Unlike the other setters there is no null mapping; a null place is stored as null.
		mPlace = place;
	}

	/**
	 * Setter for the post story
	 * @param story A string with post's story
	 */
	public void setStory(String story) {
		mStory = (story == null) ? "" : story;
	}

	/**
	 * Setter for the list of story tags found on the Post
	 * @param storyTags A list with all the story tags
	 */
	public void setStoryTags(List<FacebookInlineTag> storyTags) {
		mStoryTags = (storyTags == null) ? new ArrayList<FacebookInlineTag>() : storyTags;
	}

	/**
	 * Setter for the list of tags found on the Post
	 * @param with A map (id, name) with the tag's id and name
	 */
	public void setWith(Map<String, String> with) {
		mWith = (with == null) ? new HashMap<String, String>() : with;
	}

	/**
	 * Setter for the post object id
	 * @param objectId A string with the FB object id
	 */
	public void setObjectId(String objectId) {
		mObjectId = (objectId == null) ? "" : objectId;
	}

	/**
	 * Setter for the creation time
	 * @param createdTime The created time as a long
	 */
	public void setCreatedTime(long createdTime) {
		mCreatedTime = createdTime;
	}

	/**
	 * Setter for the update time
	 * @param updatedTime The update time as a long
	 */
	public void setUpdatedTime(long updatedTime) {
		mUpdatedTime = updatedTime;
	}

	/**
	 * Setter for the number of shares found on the Post
	 * @param numShares An int with the number of shares for a post
	 */
	public void setNumShares(int numShares) {
		mNumShares = numShares;
	}

	/**
	 * Setter for the post status type
	 * @param statusType A string with the post's status type
	 */
	public void setStatusType(String statusType) {
		mStatusType = (statusType == null) ? "" : statusType;
	}

	/********************************************************************************************************************
	 * Functions for converting from JSON form
	 ********************************************************************************************************************/

	/**
	 * Parses JSON, looks for fields and creates a FacebookPost item
	 * 
	 * @param postAsJSON JSON representing a Post, following the FacebookPost fields
	 * @return a FacebookPost containing the clean information from the JSON object
	 */
	public static FacebookPost valueOf(JSONObject postAsJSON) {
		String id = JSONUtils.optStringWrapper(postAsJSON, "id");
		String fromId = "";
		String fromName = "";
		Map<String, String> to = new HashMap<String, String>();
		String message = "";
		List<FacebookInlineTag> messageTags = new ArrayList<FacebookInlineTag>();
		String picture = "";
		String link = "";
		String linkName = "";
		String linkDescription = "";
		String linkCaption = "";
		String videoSource = "";
		Map<String, String> videoProperties = new HashMap<String, String>();
		String icon = "";
		String type = "";
		FacebookPlace place = new FacebookPlace();
		String story = "";
		List<FacebookInlineTag> storyTags = new ArrayList<FacebookInlineTag>();
		Map<String, String> with = new HashMap<String, String>();
		String objectId = "";
		long createdTime = 0;
		long updatedTime = 0;
		int numShares = 0;
		String statusType = "";
		JSONArray currTagArray;
		JSONObject currTagObject;
		
		// from is an object {"id", "name"}; when it is absent both stay "".
		JSONObject fromObject = postAsJSON.optJSONObject("from");
		if (fromObject != null) {
			fromId = JSONUtils.optStringWrapper(fromObject, "id");
			fromName = JSONUtils.optStringWrapper(fromObject, "name");
		}
		
		// to holds {"data": [{"id", "name"}, ...]}; non-object entries are skipped. The map is
		// keyed by id, so a repeated id keeps the last name seen.
		JSONObject toObject = postAsJSON.optJSONObject("to");
		if (toObject != null) {
			JSONArray toArray = toObject.optJSONArray("data");
			if (toArray != null) {
				for (int i = 0; i < toArray.length(); i++) {
					JSONObject currToObject = toArray.optJSONObject(i);
					if (currToObject != null) {
						String toId = JSONUtils.optStringWrapper(currToObject, "id");
						String toName = JSONUtils.optStringWrapper(currToObject, "name");
						
						to.put(toId, toName);
					}
				}
			}
		}
		
		message = JSONUtils.optStringWrapper(postAsJSON, "message");
		JSONObject messageTagsObject = postAsJSON.optJSONObject("message_tags");
		if (messageTagsObject != null) {			
			// message_tags maps keys to arrays of tag objects; only the first object of each array
			// is used, and non-array values or arrays without an object first are skipped.
			Iterator<String> it = messageTagsObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				currTagArray = messageTagsObject.optJSONArray(key);
				if (currTagArray != null) {
					currTagObject = currTagArray.optJSONObject(0);
					if (currTagObject != null) {
						messageTags.add(FacebookInlineTag.valueOf(currTagObject));
					}
				}
			}
			
			// JSONObject key order is not defined, so tags are sorted into text order (offset,
			// then length) before being stored.
			Collections.sort(messageTags);
		}
		
		picture = JSONUtils.optStringWrapper(postAsJSON, "picture");
		link = JSONUtils.optStringWrapper(postAsJSON, "link");
		// Top-level name, description and caption belong to the post's link, not to the post
		// itself.
		linkName = JSONUtils.optStringWrapper(postAsJSON, "name");
		linkDescription = JSONUtils.optStringWrapper(postAsJSON, "description");
		linkCaption = JSONUtils.optStringWrapper(postAsJSON, "caption");
		videoSource = JSONUtils.optStringWrapper(postAsJSON, "source");
		// properties is an array of {"name", "text"}; keyed by name, so a repeated name keeps the
		// last text.
		JSONArray videoPropertiesArray = postAsJSON.optJSONArray("properties");
		if (videoPropertiesArray != null) {
			for (int i = 0; i < videoPropertiesArray.length(); i++) {
				JSONObject currVideoPropertiesObject = videoPropertiesArray.optJSONObject(i);
				if (currVideoPropertiesObject != null) {
					String videoPropertiesName = JSONUtils.optStringWrapper(currVideoPropertiesObject, "name");
					String videoPropertiesText = JSONUtils.optStringWrapper(currVideoPropertiesObject, "text");
					videoProperties.put(videoPropertiesName, videoPropertiesText);
				}
			}
		}
		icon = JSONUtils.optStringWrapper(postAsJSON, "icon");
		type = JSONUtils.optStringWrapper(postAsJSON, "type");
		// optJSONObject yields null when place is absent or not an object, and that null is passed
		// on to FacebookPlace.valueOf.
		place = FacebookPlace.valueOf(postAsJSON.optJSONObject("place"));
		story = JSONUtils.optStringWrapper(postAsJSON, "story");
		// Same layout and handling as message_tags: first object of each array, then sorted by
		// offset.
		JSONObject storyTagsObject = postAsJSON.optJSONObject("story_tags");
		if (storyTagsObject != null) {		
			Iterator<String> it = storyTagsObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				currTagArray = storyTagsObject.optJSONArray(key);
				if (currTagArray != null) {
					currTagObject = currTagArray.optJSONObject(0);
					if (currTagObject != null) {
						storyTags.add(FacebookInlineTag.valueOf(currTagObject));
					}
				}
			}
			
			Collections.sort(storyTags);
		}
		
		// with_tags has the same {"data": [...]} layout as to and gives an id-to-name map.
		JSONObject withObject = postAsJSON.optJSONObject("with_tags");
		if (withObject != null) {
			JSONArray withArray = withObject.optJSONArray("data");
			if (withArray != null) {
				for (int i = 0; i < withArray.length(); i++) {
					JSONObject currWithObject = withArray.optJSONObject(i);
					if (currWithObject != null) {
						String withId = JSONUtils.optStringWrapper(currWithObject, "id");
						String withName = JSONUtils.optStringWrapper(currWithObject, "name");
						
						with.put(withId, withName);
					}
				}
			}
		}
		objectId = JSONUtils.optStringWrapper(postAsJSON, "object_id");
		
		// Times are stored in seconds
		DateFormat fbDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		// Pattern Z expects a numeric zone offset such as +0000. The format is built per call
		// because SimpleDateFormat is not thread-safe and cannot become a shared static without
		// synchronization.
		String createdTimeStr = JSONUtils.optStringWrapper(postAsJSON, "created_time");
		try {
			// The pattern has no milliseconds, so dividing getTime by 1000 gives whole seconds
			// exactly, e.g. 5000 ms becomes 5 s.
			createdTime = fbDateFormat.parse(createdTimeStr).getTime()/1000;
		} catch (ParseException e) {
			// Text that does not match the pattern leaves the time at 0 instead of failing the
			// whole post.
			createdTime = 0;
		}
		
		String updatedTimeStr = JSONUtils.optStringWrapper(postAsJSON, "updated_time");
		try {
			updatedTime = fbDateFormat.parse(updatedTimeStr).getTime()/1000;
		} catch (ParseException e) {
			updatedTime = 0;
		}
		
		// shares is an object {"count": n}; without it the count stays 0.
		JSONObject sharesObject = postAsJSON.optJSONObject("shares");
		if (sharesObject != null) {
			numShares = JSONUtils.optIntWrapper(sharesObject, "count");
		}
		statusType = JSONUtils.optStringWrapper(postAsJSON, "status_type");
		
		// Setters turn any null string or collection into its empty default.
		FacebookPost result = new FacebookPost();
		result.setId(id);
		result.setFromId(fromId);
		result.setFromName(fromName);
		result.setTo(to);
		result.setMessage(message);
		result.setMessageTags(messageTags);
		result.setPicture(picture);
		result.setLink(link);
		result.setLinkName(linkName);
		result.setLinkDescription(linkDescription);
		result.setLinkCaption(linkCaption);
		result.setVideoSource(videoSource);
		result.setVideoProperties(videoProperties);
		result.setIcon(icon);
		result.setType(type);
		result.setPlace(place);
		result.setStory(story);
		result.setStoryTags(storyTags);
		result.setWith(with);
		result.setObjectId(objectId);
		result.setCreatedTime(createdTime);
		result.setUpdatedTime(updatedTime);
		result.setNumShares(numShares);
		result.setStatusType(statusType);
		
		return (result);
	}

	/********************************************************************************************************************
	 * Functions for the Comparable implementation
	 ********************************************************************************************************************/
	@Override
	public int compareTo(FacebookPost o) {
		// Ascending by updated time, so the least recently updated post sorts first; equal updated
		// times fall back to created time. Example: updated 100 sorts before updated 200.
		return mUpdatedTime - o.getUpdatedTime() == 0 ? (int) (mCreatedTime - o.getCreatedTime()) : (int) (mUpdatedTime - o.getUpdatedTime());
	}
}
