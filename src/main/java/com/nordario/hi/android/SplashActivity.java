/*
 * Full-screen splash that shows the app version and launches the game after a 3 second delay.
 * onCreate sets the window feature and flags before setContentView, since a window feature has to
 * be requested before content is added. It then posts the launch runnable. onStop removes the
 * pending launch so the game is not started while the splash is hidden, and onRestart posts it
 * again.
 */
package com.nordario.hi.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class SplashActivity extends Activity {

    /**
     * Created along with the activity on the main thread, so the posted launch runs on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private Runnable launchTask = new LaunchGameRunnable(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.splash);
        PackageManager pm = this.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pi = pm.getPackageInfo("com.nordario.hi.android", 0);
                // Append the version name to the copyright text
                TextView copyrightText = (TextView) findViewById(R.id.splash_copyright);
                copyrightText.setText(copyrightText.getText() + pi.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("SplashActivity", e.getMessage(), e);
            }
        }
        handler.postDelayed(launchTask, 3000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(launchTask);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop removed the launch; a return to the splash posts it again.
        handler.postDelayed(launchTask, 3000);
    }

}
