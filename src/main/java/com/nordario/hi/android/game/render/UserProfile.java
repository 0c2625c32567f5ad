/*
 * Holds the local user's settings. The constructor loads them from SettingsDb and the device ID
 * from the telephony service, and save writes them back. Both open and close their own database
 * connection, so each call is a full round trip. Values set through the setters, such as the
 * position Tadpole keeps updating, persist only once save is called. deviceId and density are not
 * saved; they come from the constructor.
 */
package com.nordario.hi.android.game.render;

import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.nordario.hi.android.db.SettingsDb;

public class UserProfile {
	private final Context context; 
	
	private String userKey;
	private String userKeyHash;
	private String nick;
	private int gender;
	private int positionX;
	private int positionY;
	private String userStatus;
	private boolean showAvatar;
	private String avatarPath;
	private String featureImageUrl;
	private String deviceId;
	private float density = 1.0f;

	
	public UserProfile(Context context, float density) {
		// Needs the telephony system service, whose getDeviceId result is kept as deviceId.
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		this.context = context;
		this.density = density;
		deviceId = tm.getDeviceId();
		SettingsDb db = new SettingsDb(context);
		db.open();
		Cursor cursor = db.loadSettings();
		// Reads only the first settings row, by column name, then closes the cursor and the
		// database.
		cursor.moveToFirst();
		userKey = cursor.getString(cursor.getColumnIndex("user_key"));
		userKeyHash = cursor.getString(cursor.getColumnIndex("user_key_hash"));
		nick = cursor.getString(cursor.getColumnIndex("nick"));
		gender = cursor.getInt(cursor.getColumnIndex("gender"));
		positionX = cursor.getInt(cursor.getColumnIndex("position_x"));
		positionY = cursor.getInt(cursor.getColumnIndex("position_y"));
		userStatus = cursor.getString(cursor.getColumnIndex("user_status"));
		// show_avatar is stored as an integer, and only the value 1 enables avatars.
		showAvatar = 1 == cursor.getInt(cursor.getColumnIndex("show_avatar"));
		avatarPath = cursor.getString(cursor.getColumnIndex("avatar"));
		featureImageUrl = cursor.getString(cursor.getColumnIndex("feature_image_url"));
		if(!cursor.isClosed())
			cursor.close();
		db.close();
	}
	
	public void save() {
		SettingsDb db = new SettingsDb(context);
		db.open();
		// Writes every loaded field back in one call, overwriting the stored row with the current
		// in-memory values.
		db.saveSettings(
				userKey, 
				userKeyHash, 
				nick, 
				gender, 
				positionX, 
				positionY, 
				userStatus, 
				showAvatar,
				avatarPath,
				featureImageUrl
				);
		db.close();
	}
	
	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public void setShowAvatar(boolean showAvatar) {
		this.showAvatar = showAvatar;
	}

	public void setPositionX(int positionX) {
		this.positionX = positionX;
	}

	public void setUserKeyHash(String userKeyHash) {
		this.userKeyHash = userKeyHash;
	}
	
	public boolean isLoggedIn() {
		// Logged in only when both the key and its hash are non-null and non-empty; a key without
		// a hash counts as logged out.
		if (userKey != null && userKey.length() > 0 
				&& userKeyHash != null && userKeyHash.length() > 0)
			return true;
		else
			return false;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public void setPositionY(int positionY) {
		this.positionY = positionY;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public float getDensity() {
		return density;
	}
	
	public void setFeatureImageUrl(String url) {
		this.featureImageUrl = url;
	}

	public String getUserKey() {
		return userKey;
	}

	public String getUserKeyHash() {
		return userKeyHash;
	}

	public String getNick() {
		return nick;
	}

	public int getGender() {
		return gender;
	}

	public int getPositionX() {
		return positionX;
	}

	public int getPositionY() {
		return positionY;
	}

	public boolean isShowAvatar() {
		return showAvatar;
	}

	public String getFeatureImageUrl() {
		return featureImageUrl;
	}
	
	
}
