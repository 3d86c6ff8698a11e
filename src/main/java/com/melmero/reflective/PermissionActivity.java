/*
 * Asks for runtime permission groups and calls back once they are granted. Callers use the static
 * requestPermissions, which on API 23 and up checks the group. If anything is missing, it parks
 * the listener in a static map under a random UUID and starts this activity with the type and that
 * id. The activity requests the group in onCreate. onRequestPermissionsResult then either posts
 * the listener on success or, when a denial came back almost at once, offers the app settings with
 * a message built by getDescription. The map entry is dropped on success or in onDestroy, so a
 * denied request never calls the listener.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class PermissionActivity extends AppCompatActivity {
	/**
	 * Pending callbacks keyed by the UUID passed in the intent; static so the launching code and
	 * the started activity share it.
	 */
	private static HashMap<String, OnResultListener> mListeners = new HashMap<String, OnResultListener>();
	private static final int REQ_ASK_PERMISSIONS = 9301;
	private static final String ARG_TYPE = "TYPE";
	private static final String ARG_ID = "ID";

	private PermissionsType mType;
	private String mId;
	/**
	 * Time of the permission request, taken from elapsedRealtime so wall-clock changes do not
	 * affect the 250 ms check below.
	 */
	private long mTimestamp;

	public static void requestPermissions(Context context, PermissionsType type, OnResultListener listener) {
		requestPermissions(context, type, true, listener);
	}

	/**
	 * With requestPermission false the group is not checked and the activity is always started on
	 * API 23 and up; below API 23 nothing is asked and the listener runs only if requestPermission
	 * was true.
	 */
	public static void requestPermissions(Context context, PermissionsType type, boolean requestPermission, OnResultListener listener) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (requestPermission) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && type == PermissionsType.GALLERY) {
					// From here requestPermission means already granted. For the gallery on API 34
					// and up, either full image and video access or the user-selected subset
					// counts, but media location must also be granted.
					requestPermission = ((ContextCompat.checkSelfPermission(App.getAppContext(), "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(App.getAppContext(), "android.permission.READ_MEDIA_VIDEO") == PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(App.getAppContext(), "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED) && ContextCompat.checkSelfPermission(App.getAppContext(), "android.permission.ACCESS_MEDIA_LOCATION") == PackageManager.PERMISSION_GRANTED;
				} else {
					// Stops at the first missing permission. An empty list, such as notifications
					// below API 33, leaves the flag true so the listener runs at once.
					for (String permission : getPermissions(type)) {
						requestPermission = ContextCompat.checkSelfPermission(App.getAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
						if (!requestPermission) break;
					}
				}
			}
			if (!requestPermission) {
				String id = UUID.randomUUID().toString();
				mListeners.put(id, listener);

				Intent intent = new Intent(context, PermissionActivity.class);
				intent.putExtra(ARG_TYPE, type);
				intent.putExtra(ARG_ID, id);
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			}
		}
		// Reached when everything was already granted, or below API 23 when the caller passed
		// true.
		if (requestPermission) {
			listener.onFinish();
		}
	}

	/**
	 * Maps a type to the permissions requested for it, varying with API level for the media
	 * groups; types with nothing to ask return an empty array.
	 */
	private static String[] getPermissions(PermissionsType type) {
		switch (type) {
			case GALLERY:
			case AUDIO:
				// AUDIO and GALLERY share this branch; the ternary picks the list per type, and
				// below API 33 both use the same storage permissions.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					return type == PermissionsType.AUDIO ? new String[]{"android.permission.READ_MEDIA_AUDIO", "android.permission.ACCESS_MEDIA_LOCATION"} : new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED", "android.permission.ACCESS_MEDIA_LOCATION"};
				} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
					return type == PermissionsType.AUDIO ? new String[]{"android.permission.READ_MEDIA_AUDIO", "android.permission.ACCESS_MEDIA_LOCATION"} : new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.ACCESS_MEDIA_LOCATION"};
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					return new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION"};
				} else {
					return new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
				}
			case CONTACTS:
				return new String[]{"android.permission.READ_CONTACTS"};
			case CAMERA:
				return new String[]{"android.permission.CAMERA"};
			case VIDEO_CALL:
				return new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
			case RECORD_AUDIO:
				return new String[]{"android.permission.RECORD_AUDIO"};
			case NOTIFICATIONS:
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{"android.permission.POST_NOTIFICATIONS"} : new String[0];
		}
		return new String[0];
	}

	/**
	 * Builds the text inserted in the denial dialog; an empty result means no dialog. Only the
	 * first remaining declined permission chooses the text, so a video call with camera and
	 * microphone both denied gets the camera message. The list is changed in place.
	 */
	private static String getDescription(ArrayList<String> declinedPermissions) {
		// Media location alone never triggers the dialog: if it was the only denial the list
		// becomes empty.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) declinedPermissions.remove("android.permission.ACCESS_MEDIA_LOCATION");
		if (declinedPermissions.isEmpty()) {
			return "";
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && (declinedPermissions.contains("android.permission.READ_MEDIA_IMAGES") || declinedPermissions.contains("android.permission.READ_MEDIA_VIDEO"))) {
			return App.getAppContext().getString(R.string.text_permission_images_and_videos);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			switch (declinedPermissions.get(0)) {
				case "android.permission.POST_NOTIFICATIONS":
					return App.getAppContext().getString(R.string.text_permission_post_notifications);
				case "android.permission.READ_MEDIA_AUDIO":
					return App.getAppContext().getString(R.string.text_permission_audio);
			}
		}
		switch (declinedPermissions.get(0)) {
			case "android.permission.CAMERA":
				return App.getAppContext().getString(R.string.text_permission_camera);
			case "android.permission.RECORD_AUDIO":
				return App.getAppContext().getString(R.string.text_permission_record_audio);
			case "android.permission.READ_EXTERNAL_STORAGE":
				return App.getAppContext().getString(R.string.text_permission_access_storage);
			case "android.permission.READ_CONTACTS":
				return App.getAppContext().getString(R.string.text_permission_read_contacts);
		}
		return "";
	}

	public interface OnResultListener {
		void onFinish();
	}

	public enum PermissionsType {
		RECORD_AUDIO,
		CONTACTS,
		GALLERY,
		AUDIO,
		NOTIFICATIONS,
		CAMERA,
		VIDEO_CALL
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mType = (PermissionsType) getIntent().getSerializableExtra(ARG_TYPE);
		mId = getIntent().getStringExtra(ARG_ID);
		mTimestamp = SystemClock.elapsedRealtime();
		ActivityCompat.requestPermissions(this, getPermissions(mType), REQ_ASK_PERMISSIONS);
	}

	@Override
	protected void onDestroy() {
		// Drops the callback when the activity goes away, whether or not it was used.
		mListeners.remove(mId);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQ_ASK_PERMISSIONS) {
			// An empty result, such as an interrupted request, skips straight to finish without a
			// callback.
			if (grantResults.length > 0) {
				ArrayList<String> declinedPermissions = new ArrayList<String>();
				boolean allGranted = true;
				// Here access counts as granted with images and videos or with user-selected
				// media; media location is not checked, unlike the pre-check in
				// requestPermissions.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && mType == PermissionsType.GALLERY) {
					boolean grantedImages = false, grantedVideos = false, grantedVisualMedia = false;
					for (int i = 0; i < grantResults.length; i++){
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							if ("android.permission.READ_MEDIA_IMAGES".equals(permissions[i]))
								grantedImages = true;
							else if ("android.permission.READ_MEDIA_VIDEO".equals(permissions[i]))
								grantedVideos = true;
							else if ("android.permission.READ_MEDIA_VISUAL_USER_SELECTED".equals(permissions[i]))
								grantedVisualMedia = true;
						}
					}
					allGranted = (grantedImages && grantedVideos) || grantedVisualMedia;
					if (!allGranted) {
						// Both are reported so getDescription picks the images and videos message.
						declinedPermissions.add("android.permission.READ_MEDIA_IMAGES");
						declinedPermissions.add("android.permission.READ_MEDIA_VIDEO");
					}
				} else {
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							declinedPermissions.add(permissions[i]);
							allGranted = false;
						}
					}
				}
				if (allGranted) {
					final OnResultListener listener = mListeners.get(mId);
					if (listener != null) {
						// Removed before posting so the callback runs once and onDestroy finds
						// nothing to drop.
						mListeners.remove(mId);
						// The no-argument Handler posts to this thread's looper, the main thread
						// here, after 100 ms.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								listener.onFinish();
							}
						}, 100);
					}
				} else {
					// Check if the permissions dialog actually showed up
					if (SystemClock.elapsedRealtime() - mTimestamp < 250) {
						// A denial within 250 ms of the request is taken to mean the system
						// answered without a prompt, so the user is pointed to settings instead.
						String description = getDescription(declinedPermissions);
						if (!TextUtils.isEmpty(description)) {
							new AlertDialog.Builder(this)
									.setMessage(getString(R.string.dialog_message_permission_denied, description))
									.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Open app settings
											Utils.openAppSettings();
										}
									})
									.setNegativeButton(getString(R.string.dialog_button_no), null)
									.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											// Both buttons dismiss the dialog, so the activity
											// finishes whichever is pressed.
											finish();
										}
									})
									.show();
							// Returns so the activity stays open behind the dialog until it is
							// dismissed.
							return;
						}
					}
				}
			}
			// Reached on success, on an empty result, or when no dialog is shown.
			finish();
		}
	}

}
