/*
 * Lets the user edit nick, gender, avatar visibility and avatar picture, then go back to the game.
 * onCreate reads the stored values from UserProfile into the saved* fields and the current gender
 * and display strings, checks the matching radio buttons and only then attaches listeners. Picking
 * an avatar runs through onActivityResult: a picked image (request 0) or the photo file in
 * external storage (request 1) goes to the system crop activity (request 2), whose bitmap is
 * scaled, saved to avatar_upload.png and offered for upload. Back compares current input with the
 * saved values and either asks first or reopens GameActivity directly.
 */
package com.nordario.hi.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.nordario.hi.android.game.render.UserProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SettingsActivity extends Activity {
	
	/**
	 * The three avatar-menu labels (local, camera, clear), filled in onCreate; the chooser hands
	 * the picked index to AvatarChooserListener.
	 */
	private String[] avatarMenuItems;
	
	private View.OnClickListener avatarClickListener = new AvatarClickListener(this);
	
	ImageView avatarView;
	
	EditText nickEdit;
	
	/**
	 * saved* hold the values loaded at start, gender and display hold the current radio choices,
	 * and hasChanges compares the two sets; gender is "male", "female" or "unknown", display "yes"
	 * or "no".
	 */
	String savedNick, savedGender, savedDisplay, gender, display;
	
	UserProfile profileStore;
	
	/**
	 * available() on a freshly opened stream gives the byte length of a local file; 0 is returned
	 * when the file cannot be opened or read.
	 */
	private int getFileSize(File file) {
        int size = 0;
        FileInputStream is = null;
		try {
            is = new FileInputStream(file);
        	size = is.available();
        } catch (FileNotFoundException e) {
             Log.w("Settings", e);
        } catch (IOException e) {
            Log.w("Settings", e);
        } finally {
        	if (is != null) try {
                is.close();
            } catch (IOException e) {
                Log.w("Settings", e);
            }
        }
        return size;
	}
	
	/**
	 * Queries the MediaStore DATA column for the returned URI to get a file path; null when the
	 * intent has no URI, the query gives no cursor or the cursor has no row.
	 */
	private String getPathFromIntent(Intent data) {
		String mediaPath = null;
		Uri originalUri = data.getData();
		if (originalUri != null) {
			String[] proj = { MediaStore.Images.Media.DATA };  
	        Cursor cursor = getContentResolver().query(originalUri,
	        										   proj, 
	        										   null, 
	        										   null, 
	        										   null); 
	        if (cursor != null) {
	        	if (cursor.moveToFirst()) {
	        		int columnIndex = cursor.getColumnIndex(proj[0]);
	        		mediaPath     = cursor.getString(columnIndex);
	        	}
	        	cursor.close();
	        }
		}
		return mediaPath;
	}

	private RadioGroup.OnCheckedChangeListener createGenderListener() {
		return new GenderChangeListener(this);
	}
	
	private void showErrorDialog(int msgId) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(msgId);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle(R.string.dialog_handling_fail_title);
		dialogBuilder.setPositiveButton(R.string.btn_ok, new ErrorDialogListener(this));
		dialogBuilder
		.create()
		.show();
	}
	
	/**
	 * The guard allows the same bitmap to be passed twice, as handleCropResult can when resized
	 * and photo are one object.
	 */
	void recycleBitmap(Bitmap bitmap) {
		if (bitmap!=null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	
	/**
	 * Only plain spaces are removed before the length test, so "  " fails and " a b " passes; the
	 * reassignment is local, so the caller's text keeps its spaces.
	 */
	private boolean validateNick(String nick) {
    	nick = nick.replaceAll(" ", "");
    	if (nick.length() == 0) {
    		nickEdit.setError(getText(R.string.edit_text_nick_error_blank));
    		return false;
    	}
    	return true;
    }
	
	 
	private RadioGroup.OnCheckedChangeListener createDisplayListener() {
		return new SettingsDisplayListener(this);
	}
	
	private void handleCropResult(Intent data) {
		Bundle extras = data.getExtras();
        if (extras == null) {
        	showErrorDialog(R.string.dialog_handling_fail_msg_no_data);
        	return;
        }
        // The crop activity puts its bitmap under "data" because cropAvatar asks for return-data.
        Bitmap photo = extras.getParcelable("data");
        if (photo == null) {
        	showErrorDialog(R.string.dialog_handling_fail_msg_no_data);
        	return;
        }
		
		int width = photo.getWidth();
		int height = photo.getHeight();
        // A side under 120 pixels is refused, so the scale below never enlarges the image.
        if (width < 120 || height < 120) {
        	showErrorDialog(R.string.dialog_handling_fail_msg_too_small);
    		return;
        }
        
        // scale the cropped photo down to 120 pixels wide before saving it
        int targetWidth = 120;
        Matrix matrix = new Matrix();
		// One factor on both axes keeps the aspect ratio: a 320x320 crop gives 0.375 and a 120x120
		// result, a 240x480 crop gives 0.5 and 120x240.
		float scale = (float)targetWidth/ width;
		matrix.postScale(scale, scale);
		// At a scale of exactly 1 (width 120) createBitmap can return photo itself, which is why
		// recycleBitmap checks isRecycled.
		Bitmap resized = Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);
		saveBitmap(resized, new File(getFilesDir(), "avatar_upload.png"));
		recycleBitmap(resized);
        recycleBitmap(photo);
        // confirmUpload finds the saved file again by the same name.
        confirmUpload();
	}
	
	/**
	 * Takes a File, unlike Activity.deleteFile(String); a failed delete is only logged.
	 */
	void deleteFile(File file) {
		if (file.exists()) {
			if (!file.delete()) {
				Log.w("Settings", "delete file fail:"+file.getAbsolutePath());
			}
		}
	}
	
	final void showAvatarChooser() {
		AlertDialog.Builder menuDialog = new AlertDialog.Builder(this);
    	menuDialog.setTitle(R.string.setting_avatar_choose_title);
        menuDialog.setItems(avatarMenuItems, new AvatarChooserListener(this));
        menuDialog.setNegativeButton(R.string.btn_cancel, new CancelDialogListener(this));
		menuDialog.show();
	}
		
	private void confirmUpload() {
		File file = new File(getFilesDir(), "avatar_upload.png");
		// No dialog appears if saveBitmap could not create the file.
		if (file.exists()) {
			int size = getFileSize(file);
			AlertDialog.Builder uploadDialog = new AlertDialog.Builder(this);
	        uploadDialog.setCancelable(false);
	        uploadDialog.setTitle(R.string.dialog_confirm_title_upload);
	        // The size is shown in whole kilobytes by integer division: 5000 bytes appears as 4.
	        uploadDialog.setMessage(String.format(getText(R.string.dialog_confirm_msg_upload).toString(), size/1024));
	        uploadDialog.setIcon(android.R.drawable.ic_dialog_info);
	        uploadDialog.setPositiveButton(getString(R.string.btn_ok), new UploadConfirmListener(this, file));
	        uploadDialog.setNegativeButton(getString(R.string.btn_cancel), new DismissDialogListener(this));
	        uploadDialog
	            .create()
	            .show();
		}
	}
	
	final void clearAvatar() {
        new AvatarClearTask(this).execute();
    }
	
	/**
	 * Stores savedNick rather than the edit text, so whatever updates savedNick must run first;
	 * saveDisplay and saveGender work the same way.
	 */
	final void saveNick() {
		profileStore.setNick(savedNick);
	}
	
	final void saveDisplay() {
		profileStore.setShowAvatar("yes".equals(savedDisplay));
	}
	
	final void saveGender() {
		// Codes mirror how onCreate reads them: male 1, female 0, anything else 2.
		if ("male".equals(savedGender)) {
			profileStore.setGender(1);
		} else if ("female".equals(savedGender)) {
			profileStore.setGender(0);
		} else {
			profileStore.setGender(2);
		}
	}

	final void uploadProfile() {
		String newNick = getNickText();
		if (validateNick(newNick)) {
			// Arguments reach UpdateProfileTask in the order nick, gender, display; nothing runs
			// when validation fails.
			new UpdateProfileTask(this).execute(newNick, gender, display);
		}
    }
	
	/**
	 * Finishing here, as GameActivity.openSettings also does, keeps only one of the two activities
	 * alive at a time.
	 */
	final void openGame() {
		Intent intent = new Intent(this, GameActivity.class);
		startActivity(intent);
		finish();
	}
	
	private boolean hasChanges() {
		String newNick = getNickText();
		return !savedNick.equals(newNick) || !savedGender.equals(gender) || !savedDisplay.equals(display);
	}
	
	final String getNickText() {
		// Null editor text counts as an empty nick.
		return nickEdit.getText() != null ? nickEdit.getText().toString() : "";
	}
	
	public void cropAvatar(Uri uri){   
	    Log.d("Settings", "startScaleAvatar ...");
		Log.d("Settings", "startScaleAvatar uri="+uri);
	    // Square 1:1 crop at 320x320; return-data makes the result come back as a bitmap extra,
	    // read by handleCropResult under request code 2.
	    Intent intent = new Intent("com.android.camera.action.CROP");   
	    intent.setDataAndType(uri, "image/*");   
	    intent.putExtra("crop", "true");   
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputX", 320);
	    intent.putExtra("outputY", 320); 
	    intent.putExtra("return-data", true);
	    startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("Settings", "onActivityResult ...");
		Log.d("Settings", "onActivityResult requestCode="+requestCode);
		Log.d("Settings", "onActivityResult resultCode="+resultCode);
		Log.d("Settings", "onActivityResult data="+data);
		// A cancelled result is ignored whatever the request code.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
				case 1: {
					// Request 1 crops the fixed photo file in external storage and ignores data.
					cropAvatar(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                            "/tadpole/avatar_temp_photo.jpg")));
					break;
				}
				case 0: {
					// Request 0 turns the picked image's URI into a file path first; with no path
					// an error dialog shows instead.
					String path = getPathFromIntent(data);
					if (path != null) {
						cropAvatar(Uri.fromFile(new File(path)));
					} else {
						showErrorDialog(R.string.dialog_handling_fail_msg_no_data);
					}
					break;
				}
				case 2: {
					// A null intent is skipped because handleCropResult reads its extras.
					if (data != null) handleCropResult(data);
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (hasChanges()) {
	    	new AlertDialog
	    	  .Builder(this)
	          .setTitle(getString(R.string.exit_confirm_title))
	          .setIcon(android.R.drawable.ic_dialog_info)
	          .setTitle(R.string.dialog_title_setting_changed)
	          .setMessage(R.string.dialog_msg_setting_changed)
	          .setPositiveButton(getString(R.string.btn_yes), new SettingsApplyListener(this))
	          .setNegativeButton(getString(R.string.btn_cancel), new SettingsCancelListener(this))
	          .show();
		} else {
			// With no changes the game opens at once.
			openGame();
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.settings);

        avatarMenuItems = new String[] {
			getText(R.string.avatar_choose_menu_local).toString(),
			getText(R.string.avatar_choose_menu_camera).toString(),
			getText(R.string.avatar_choose_menu_clear).toString()
		};
        
        RelativeLayout avatarLayout = (RelativeLayout)this.findViewById(R.id.choose_avatar);
        avatarView = (ImageView)this.findViewById(R.id.avatar);
		nickEdit = (EditText) findViewById(R.id.nick_edit_text);
		RadioGroup genderRadios = (RadioGroup) findViewById(R.id.genderRadioGroup);
		RadioGroup displayRadios = (RadioGroup) findViewById(R.id.displayRadioGroup);
		RadioButton gender_male = (RadioButton) findViewById(R.id.genderMale);
		RadioButton gender_female = (RadioButton) findViewById(R.id.genderFemale);
		RadioButton gender_unknown = (RadioButton) findViewById(R.id.genderUnknown);
		RadioButton display_show = (RadioButton) findViewById(R.id.displayShow);
		RadioButton display_hide = (RadioButton) findViewById(R.id.displayHide);
		Button updateBtn = (Button) findViewById(R.id.updateBtn);
		updateBtn.setOnClickListener(new SettingsSaveClickListener(this));
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The profile store is built with the screen density.
		profileStore = new UserProfile(this, dm.density);
		savedNick = profileStore.getNick();
		nickEdit.setText(savedNick);
		switch (profileStore.getGender()) {
			case 0: {
				savedGender = gender = "female";
			    gender_female.setChecked(true);
			    break;
			}
			case 1: {
				savedGender = gender = "male";
				gender_male.setChecked(true);
				break;
			}
			default: {
				savedGender = gender = "unknown";
				gender_unknown.setChecked(true);
				break;
			}
		}
		
		if (profileStore.isShowAvatar()) {
        	savedDisplay = display = "yes";
        	display_show.setChecked(true);
        } else {
        	savedDisplay = display = "no";
        	display_hide.setChecked(true);
        }
		// Listeners are attached after the radios are checked, so the initial setChecked calls do
		// not reach them.
		avatarLayout.setOnClickListener(avatarClickListener);
		genderRadios.setOnCheckedChangeListener(createGenderListener());
		displayRadios.setOnCheckedChangeListener(createDisplayListener());
		// The avatar is loaded by a separate task once the layout and profile are ready.
		new LoadAvatarTask(this).execute();
    }
	
    final void saveBitmap(Bitmap bitmap, File file) {
    	FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality 100 has no effect; errors are only logged, and the
            // stream is closed in finally.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (FileNotFoundException e) {
        	Log.w("Settings", e);
        } catch (IOException e) {
        	Log.w("Settings", e);
        } finally {
        	if (out != null) try {
				out.close();
			} catch (IOException e) {
				Log.w("Settings", e);
			}
        }
    }
}
