package com.nordario.hi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.google.ads.AdView;
import com.nordario.hi.android.game.GameContext;
import com.nordario.hi.android.game.GameView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: the launcher's activity, the splash, then the game against the stand-in server. */
public class StartAppTest extends PondTest {

	@Test
	public void launcherOpensSplashThenConnectedGame() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.nordario.hi.android");
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		String copyright = ((TextView) splash.findViewById(R.id.splash_copyright)).getText().toString();
		System.out.println("splash shows: " + copyright);
		assertTrue(copyright.endsWith(" 1.0"));

		// The two idle steps, 2900 ms and then 100 ms, bracket the splash delay: at 2900 ms
		// nothing may have started, and at 3000 ms the next activity's intent must be there.
		// Changing that delay breaks one of the two asserts.
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "tadpole").isDirectory());

		// Building GameActivity from the intent the splash sent makes the game see exactly what
		// the splash passed on.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, next).setup();
		GameActivity game = controller.get();
		LinearLayout ads = (LinearLayout) game.findViewById(R.id.ad_view);
		LinearLayout pond = (LinearLayout) game.findViewById(R.id.game_view);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		GameView view = (GameView) pond.getChildAt(0);
		System.out.println("game screen: " + pond.getChildCount() + " game view, ad stand-in " + ads.getChildAt(0)
				+ ", input " + game.input + ", logo " + ((TextView) game.findViewById(R.id.game_logo)).getText());

		// Android creates the surface; here the run does.
		view.surfaceCreated(shadowOf(view).getFakeSurfaceHolder());
		// The session is looked up by the name "session", so renaming that field of the game app
		// breaks this line rather than failing to compile.
		GameContext session = field(view.getGameApp(), "session");
		// Being connected is not enough here: the player's id must also have changed from the
		// literal "__user_tadpole_key__", which shows the game has taken an id after connecting.
		await("the game to connect", () -> view.getGameApp().isConnected()
				&& !"__user_tadpole_key__".equals(session.getPlayer().getUserId()));
		await("the connecting dialog to go", () -> !game.connectingDialog.isShowing());
		System.out.println("connected to the stand-in as player " + session.getPlayer().getUserId()
				+ ", players seen: " + session.getTadpoles().keySet());
		// Running pause, stop and destroy gives the game activity its teardown callbacks before
		// the test ends.
		controller.pause().stop().destroy();
	}

	@Test
	public void splashLeftAndReturnedToStillOpensGame() {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = controller.get();
		// The splash is paused and stopped before its delay runs out.
		controller.pause().stop();
		// The 5000 ms here is well past the 3000 ms delay, so the null on the next line shows that
		// a stopped splash starts nothing.
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		controller.restart().resume();
		// After the restart and resume, 3000 ms must be enough for the splash to start
		// GameActivity.
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(GameActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
