/*
 * Drives SettingsActivity under Robolectric against PondTest's GameServer: loading the saved
 * profile, saving it with validation, failure dialogs, back handling, and choosing, cropping,
 * uploading and clearing the avatar. Tests write the UserProfile row and avatar files before open,
 * since the activity reads them when created. Results from other activities are fed in through
 * onActivityResult with request codes 0 for gallery, 1 for camera and 2 for crop, and each test
 * waits on the titled dialog that the next step shows.
 */
package com.nordario.hi.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.RadioButton;

import com.nordario.hi.android.game.render.UserProfile;
import com.nordario.hi.android.util.FileNetUtil;

import gameserver.GameServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The settings screen against the stand-in server. */
public class SettingsActivityTest extends PondTest {

	static Bitmap photo(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A solid fill keeps the PNG output predictable; only the width and height matter to the
		// checks.
		bitmap.eraseColor(Color.rgb(200, 80, 40));
		return bitmap;
	}

	static UserProfile savedProfile(String nick, int gender, boolean showAvatar) {
		// Writes the row through save, as the activity reads it when opened. Gender 1 shows as
		// genderMale checked, and showAvatar false shows as displayHide checked.
		UserProfile profile = new UserProfile(RuntimeEnvironment.getApplication(), 1f);
		profile.setNick(nick);
		profile.setGender(gender);
		profile.setShowAvatar(showAvatar);
		profile.save();
		return profile;
	}

	/** A player whom the stand-in knows, as the game's registration leaves the settings row. */
	GameServer.User registered() {
		// register(null, null) creates the server's user. Its key and hash go into the row, so the
		// activity's requests act as that user.
		GameServer.User user = server.register(null, null);
		UserProfile profile = savedProfile("Ada", 1, true);
		profile.setUserKey(user.key);
		profile.setUserKeyHash(user.hash);
		profile.save();
		return user;
	}

	static File file(String name) {
		// Avatar files live in the app's files dir, not on external storage.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	static SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	static void click(SettingsActivity settings, int id) {
		settings.findViewById(id).performClick();
		// Idling runs whatever the click posted, such as dialogs or task results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialogTitled(SettingsActivity settings, int title) throws Exception {
		// Waits until the latest alert dialog both shows and carries the title, since an earlier
		// dialog may still be the latest at first.
		await(settings.getString(title), () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& settings.getString(title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}


	/** The width of the avatar shown: the default is 60 px, a saved one as wide as its file. */
	static int avatarWidth(SettingsActivity settings) {
		return ((BitmapDrawable) settings.avatarView.getDrawable()).getBitmap().getWidth();
	}

	/** What the gallery's content provider answers for a picked image. */
	static class PickedImage extends BaseCursor {
		final String path;

		PickedImage(String path) {
			this.path = path;
		}

		@Override
		public boolean moveToFirst() {
			return true;
		}

		@Override
		public int getColumnIndex(String column) {
			// Only the DATA column is known, and every other name gets -1. getString ignores the
			// index and always returns the path.
			return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1;
		}

		@Override
		public String getString(int column) {
			return path;
		}

		@Override
		public void close() {
		}
	}

	@Test
	public void opensWithSavedProfileAndAvatar() throws Exception {
		savedProfile("Ada", 1, false);
		// avatar_setting.png is the file the screen shows. A width of 48 sets it apart from the 60
		// px default.
		FileNetUtil.saveBitmap(photo(48, 48), new File(RuntimeEnvironment.getApplication().getFilesDir(), "avatar_setting.png"));
		SettingsActivity settings = open();
		assertEquals("Ada", settings.nickEdit.getText().toString());
		assertTrue(((RadioButton) settings.findViewById(R.id.genderMale)).isChecked());
		assertTrue(((RadioButton) settings.findViewById(R.id.displayHide)).isChecked());
		await("the saved avatar", () -> avatarWidth(settings) == 48);
	}
	@Test
	public void blankNickIsRefusedWithoutPosting() throws Exception {
		registered();
		SettingsActivity settings = open();
		settings.nickEdit.setText("   ");
		click(settings, R.id.updateBtn);
		assertEquals(settings.getText(R.string.edit_text_nick_error_blank), settings.nickEdit.getError());
		// No dialog shows at all, so the blank check runs before any request.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void saveSendsProfileAndStoresIt() throws Exception {
		GameServer.User user = registered();
		SettingsActivity settings = open();
		settings.nickEdit.setText("Bea");
		click(settings, R.id.genderFemale);
		click(settings, R.id.displayHide);
		click(settings, R.id.updateBtn);
		// The success dialog marks the end of the round trip. Both the server's user and a freshly
		// opened screen must then show Bea, female and hidden.
		dialogTitled(settings, R.string.dialog_title_sync_success);
		assertEquals("Bea", user.nick);
		assertEquals("female", user.gender);
		assertFalse(user.showAvatar);
		SettingsActivity again = open();
		assertEquals("Bea", again.nickEdit.getText().toString());
		assertTrue(((RadioButton) again.findViewById(R.id.genderFemale)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.displayHide)).isChecked());
	}

	@Test
	public void reservedNickIsRefusedButGenderAndDisplaySaved() throws Exception {
		GameServer.User user = registered();
		SettingsActivity settings = open();
		// Admin Frog is refused, yet the done dialog shows and gender still reaches the server.
		// The row keeps nick Ada while its gender moves from 1 to 0.
		settings.nickEdit.setText("Admin Frog");
		click(settings, R.id.genderFemale);
		click(settings, R.id.updateBtn);
		dialogTitled(settings, R.string.dialog_title_sync_done);
		assertEquals(settings.getText(R.string.edit_text_nick_error_keyword), settings.nickEdit.getError());
		assertEquals("tadpole" + user.id, user.nick);
		assertEquals("female", user.gender);
		UserProfile row = new UserProfile(settings, 1f);
		assertEquals("Ada", row.getNick());
		assertEquals(0, row.getGender());
	}

	@Test
	public void failedSaveOffersSendAgainOrCancel() throws Exception {
		registered();
		server.stop();
		SettingsActivity settings = open();
		settings.nickEdit.setText("Bea");
		click(settings, R.id.updateBtn);
		AlertDialog fail = dialogTitled(settings, R.string.dialog_title_sync_fail);
		// The positive button dismisses and sends again, which fails again. assertNotSame shows a
		// new dialog was built instead of the old one shown again.
		press(fail, DialogInterface.BUTTON_POSITIVE);
		assertFalse(fail.isShowing());
		AlertDialog again = dialogTitled(settings, R.string.dialog_title_sync_fail);
		assertNotSame(fail, again);
		press(again, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(again.isShowing());
	}

	@Test
	public void progressCancelStopsUpload() throws Exception {
		GameServer.User user = registered();
		SettingsActivity settings = open();
		List<Runnable> background = new ArrayList<Runnable>();
		// AsyncTask work is queued in background instead of run, so the cancel button is pressed
		// before the upload body runs. Running the queue afterwards must show no failure and leave
		// no avatar on the server or in avatar.png.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		shadowOf(settings).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", photo(320, 320)));
		press(dialogTitled(settings, R.string.dialog_confirm_title_upload), DialogInterface.BUTTON_POSITIVE);
		press(dialogTitled(settings, R.string.dialog_confirm_title_uploading), DialogInterface.BUTTON_NEUTRAL);
		background.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("no failure shown for a cancel", ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(user.avatar);
		assertFalse(file("avatar.png").exists());
	}

	@Test
	public void backOpensGameOrAsksToSaveChanges() throws Exception {
		GameServer.User user = registered();
		SettingsActivity settings = open();
		settings.onBackPressed();
		assertEquals(GameActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		settings = open();
		settings.nickEdit.setText("Bea");
		settings.onBackPressed();
		press(dialogTitled(settings, R.string.dialog_title_setting_changed), DialogInterface.BUTTON_POSITIVE);
		dialogTitled(settings, R.string.dialog_title_sync_success);
		assertEquals("Bea", user.nick);
		settings.nickEdit.setText("Cid");
		settings.onBackPressed();
		press(dialogTitled(settings, R.string.dialog_title_setting_changed), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(GameActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Bea", user.nick);
	}

	@Test
	public void avatarFromGalleryOrCameraGoesToCrop() throws Exception {
		SettingsActivity settings = open();
		click(settings, R.id.choose_avatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		// The gallery result is resolved through the content resolver's cursor to a file path.
		// That path becomes the crop intent's data under request code 2.
		assertEquals(0, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked = Uri.parse("content://gallery/images/7");
		shadowOf(settings.getContentResolver()).setCursor(picked, new PickedImage("/sdcard/DCIM/pond.jpg"));
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(2, crop.requestCode);
		assertEquals("/sdcard/DCIM/pond.jpg", crop.intent.getData().getPath());

		// A gallery result with no data must show the handling-failure dialog instead of cropping.
		shadowOf(settings).callOnActivityResult(0, Activity.RESULT_OK, new Intent());
		dialogTitled(settings, R.string.dialog_handling_fail_title);

		click(settings, R.id.choose_avatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult capture = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(1, capture.requestCode);
		Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The listener's child path starts with a slash and this one does not; File joins both to
		// the same path.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "tadpole/avatar_temp_photo.jpg").getPath(), photo.getPath());
		// The camera result carries no data, so the crop takes the fixed photo file instead.
		shadowOf(settings).receiveResult(capture.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(photo.getPath(), shadowOf(settings).getNextStartedActivityForResult().intent.getData().getPath());
	}

	@Test
	public void clearDropsAvatarOrSaysItFailed() throws Exception {
		GameServer.User user = registered();
		// Server avatar bytes and both local files are set first. Item 2 must clear all three and
		// fall back to the 60 px default. With the server stopped, the same item must show the
		// clear-failure dialog.
		user.avatar = new byte[] { 1, 2, 3 };
		FileNetUtil.saveBitmap(photo(36, 36), file("avatar.png"));
		FileNetUtil.saveBitmap(photo(48, 48), file("avatar_setting.png"));
		SettingsActivity settings = open();
		await("the saved avatar", () -> avatarWidth(settings) == 48);
		click(settings, R.id.choose_avatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		await("the clear", () -> user.avatar == null && !file("avatar.png").exists()
				&& !file("avatar_setting.png").exists() && avatarWidth(settings) == 60);

		server.stop();
		click(settings, R.id.choose_avatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		dialogTitled(settings, R.string.dialog_title_clear_fail);
	}

	@Test
	public void cropResultIsCheckedScaledAndUploaded() throws Exception {
		GameServer.User user = registered();
		SettingsActivity settings = open();
		shadowOf(settings).callOnActivityResult(2, Activity.RESULT_OK, new Intent());
		assertEquals(settings.getString(R.string.dialog_handling_fail_msg_no_data),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// An intent with no data extra gives the no-data message, and a 300 x 119 bitmap gives the
		// too-small message.
		shadowOf(settings).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", photo(300, 119)));
		assertEquals(settings.getString(R.string.dialog_handling_fail_msg_too_small),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		shadowOf(settings).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", photo(320, 320)));
		// A 320 x 320 crop is written as a 120 px wide avatar_upload.png before any confirmation.
		assertEquals(120, BitmapFactory.decodeFile(file("avatar_upload.png").getPath()).getWidth());
		AlertDialog confirm = dialogTitled(settings, R.string.dialog_confirm_title_upload);
		// The size is shown in whole KB by integer division, so a file of 5000 bytes reads as 4.
		assertEquals(String.format(settings.getString(R.string.dialog_confirm_msg_upload), file("avatar_upload.png").length() / 1024),
				shadowOf(confirm).getMessage().toString());
		// The negative button uploads nothing, so the server's avatar stays null.
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertNull(user.avatar);

		shadowOf(settings).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", photo(320, 320)));
		press(dialogTitled(settings, R.string.dialog_confirm_title_upload), DialogInterface.BUTTON_POSITIVE);
		// A successful upload removes avatar_upload.png, writes avatar.png and shows a 40 px
		// avatar. The server's small/36 image must equal the stored bytes, and avatar.png is 36
		// wide.
		await("the upload", () -> !file("avatar_upload.png").exists() && file("avatar.png").exists()
				&& avatarWidth(settings) == 40);
		assertArrayEquals(user.avatar, FileNetUtil.downloadBytes("http://game.example/avatar/user/small/36/" + user.id));
		assertEquals(36, BitmapFactory.decodeFile(file("avatar.png").getPath()).getWidth());

		server.stop();
		// With the server stopped, confirming the same crop must end in the upload-failure dialog.
		shadowOf(settings).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", photo(320, 320)));
		press(dialogTitled(settings, R.string.dialog_confirm_title_upload), DialogInterface.BUTTON_POSITIVE);
		dialogTitled(settings, R.string.dialog_title_upload_fail);
	}
}
