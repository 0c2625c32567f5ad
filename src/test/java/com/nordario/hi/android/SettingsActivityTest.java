package com.nordario.hi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RadioButton;

import com.nordario.hi.android.game.render.UserProfile;
import com.nordario.hi.android.util.FileNetUtil;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The settings screen against the stand-in server. */
public class SettingsActivityTest extends PondTest {

	static Bitmap photo(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 80, 40));
		return bitmap;
	}

	static UserProfile savedProfile(String nick, int gender, boolean showAvatar) {
		UserProfile profile = new UserProfile(RuntimeEnvironment.getApplication(), 1f);
		profile.setNick(nick);
		profile.setGender(gender);
		profile.setShowAvatar(showAvatar);
		profile.save();
		return profile;
	}

	@Test
	public void opensWithSavedProfileAndAvatar() throws Exception {
		savedProfile("Ada", 1, false);
		FileNetUtil.saveBitmap(photo(48, 48), new File(RuntimeEnvironment.getApplication().getFilesDir(), "avatar_setting.png"));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Ada", settings.nickEdit.getText().toString());
		assertTrue(((RadioButton) settings.findViewById(R.id.genderMale)).isChecked());
		assertTrue(((RadioButton) settings.findViewById(R.id.displayHide)).isChecked());
		await("the saved avatar", () -> settings.avatarView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) settings.avatarView.getDrawable()).getBitmap().getWidth() == 48);
	}
}
