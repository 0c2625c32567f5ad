/*
 * Runs the game screen: onCreate builds four connection dialogs and a handler, passes the handler
 * and display metrics into a GameView, takes the game thread from that view, then wires the text
 * input, keyboard button, logo touch and ad banner. Dialogs go through showDialog, which tracks
 * one current dialog so that a new one replaces the one before it. The options menu leads either
 * to a share chooser or to SettingsActivity, which ends this activity. onDestroy stops the game
 * thread, tears down the ad and dismisses the four prebuilt dialogs.
 */
package com.nordario.hi.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.nordario.hi.android.game.GameView;
import com.nordario.hi.android.game.GameThread;

public class GameActivity extends Activity {
	
	/**
	 * Game thread taken from gameView in onCreate; profile saving and stopping go through it, and
	 * onRestart checks whether it still runs.
	 */
	GameThread gameApp;
    
	ProgressDialog networkDialog;
    
    AlertDialog connectFailDialog;
    
    ProgressDialog connectingDialog;
    
    AlertDialog cellularDialog;
    
    GameView gameView;
    
    /**
     * Stays null until setupInput runs in onCreate.
     */
    InputMethodManager inputMethodManager = null;
    
    EditText input;
    private ImageButton keyboardButton;
    /**
     * Left null when the keyboard button has no drawable.
     */
    Bitmap keyboardBitmap;
    
    CheckBox rememberChoice;
    
    private AdView adView ;
    private LinearLayout adContainer;
    
    private Handler handler;
    
    long lastTouchTime;
    
    /**
     * The dialog last passed to showDialog; dismissDialog acts only on this one.
     */
    private AlertDialog currentDialog = null;
    
    long lastMenuTouchTime = 0L;
    
    /**
     * Needs adContainer, which onCreate assigns just before calling this; the view is created,
     * attached to the container, then given a fresh request.
     */
    private void loadAd() {
    	adView = new AdView(this, AdSize.a, "YOUR_ADMOB_PUBLISHER_ID");
    	adContainer.addView(adView);
        AdRequest adRequest = new AdRequest();
		adRequest.a(AdRequest.a);
        adView.a(adRequest);
    }
    
    /**
     * Keeps at most one tracked dialog on screen: a different dialog that is showing is dismissed
     * first, and passing the current dialog again does not show it twice. Dialogs shown directly,
     * like the back-press confirmation, are not tracked here.
     */
    final void showDialog(AlertDialog dialog) {
    	
    	if (currentDialog != null && currentDialog != dialog && currentDialog.isShowing()) {
    		currentDialog.dismiss();
    	}
    	currentDialog = dialog;
    	if (!currentDialog.isShowing()) {
    		currentDialog.show();
    	}
    }
    
    private void setupInput() {
    	inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	
    	input = (EditText) findViewById(R.id.message_input);
    	input.setImeActionLabel(null, EditorInfo.IME_ACTION_SEND);
    	input.setInputType(InputType.TYPE_CLASS_TEXT);
    	// NO_EXTRACT_UI keeps the input method from covering the game with its own full-screen
    	// editor, and the send action is what reaches the editor listener set below when the user
    	// submits.
    	input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEND);
    	input.setOnTouchListener(new ConsumeTouchListener(this));
    	input.setOnEditorActionListener(new SendMessageEditorListener(this));
    }
    
	private void onSetupDone() {
		
	}
	
	private void setupKeyboardButton() {
		keyboardButton.setOnTouchListener(new KeyboardTouchListener(this));
	}
    
    private void createHandler() {
    	handler = new GameHandler(this);
    }
    
    final void dismissDialog() {
    	if (currentDialog != null && currentDialog.isShowing()) {
    		currentDialog.dismiss();
    	}
    }
    
	
	private void createNetworkDialog() {
		networkDialog = new ProgressDialog(this);
		networkDialog.setTitle(getText(R.string.dialog_network_none_title));
		networkDialog.setMessage(getText(R.string.dialog_network_waiting));
		networkDialog.setCancelable(false);
		networkDialog.setIcon(android.R.drawable.ic_dialog_alert);
		networkDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.btn_quit), new NetworkQuitListener(this));
	}
	
	private void createCellularDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		View checkBoxView = LayoutInflater.from(this).inflate(R.layout.cellular_alert_dialog, null);
		// If inflation yields null, rememberChoice stays null and the dialog is built without the
		// checkbox view.
		if (checkBoxView != null) {
			rememberChoice = (CheckBox) checkBoxView.findViewById(R.id.remember_cellular_choice);
			builder.setView(checkBoxView);
		}
		builder.setTitle(getString(R.string.cellular_tip_title));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(getString(R.string.cellular_alert_btn_continue), new CellularConfirmListener(this));
        builder.setNegativeButton(getString(R.string.btn_quit), new CellularQuitListener(this));
        cellularDialog = builder.create();
	}
	
	private void createConnectingDialog() {
		connectingDialog = new ProgressDialog(this);
		connectingDialog.setMessage(getText(R.string.dialog_connecting));
		connectingDialog.setCancelable(false);
		connectingDialog.setIcon(android.R.drawable.ic_dialog_alert);
		// An alpha of 0.7 makes the connecting dialog's window partly see-through.
		Window win = connectingDialog.getWindow();
		// The window's own attributes are changed and written back, so the alpha applies only to
		// this dialog.
		WindowManager.LayoutParams mParams = win.getAttributes();  
		mParams.alpha = 0.7f;   
		win.setAttributes(mParams);
		connectingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.btn_quit), new ConnectingQuitListener(this));
	}
    
	private void createConnectFailDialog() {
		connectFailDialog = new AlertDialog
                .Builder(this)
                .setTitle(getText(R.string.dialog_connect_fail_title))
                .setMessage(getText(R.string.dialog_connect_retry))
                .setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(getText(R.string.btn_retry), new ConnectFailRetryListener(this))
				.setNegativeButton(getText(R.string.btn_quit), new ConnectFailQuitListener(this))
                .create();
		// Set after create, since the builder above does not set it; back cannot close this
		// dialog.
		connectFailDialog.setCancelable(false);
	}
	
	final void finishActivity() {
		this.finish();
	}
    
    /**
     * Plain-text send with a chooser titled by the activity's title; NEW_TASK lets the receiving
     * app run in its own task.
     */
    private void shareGame() {
    	Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.share_title));
		intent.putExtra(Intent.EXTRA_TEXT, getText(R.string.share_text));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getTitle()));
    }
    
    /**
     * Saves and stops the game before leaving, and finishes this activity, so
     * SettingsActivity.openGame later starts a fresh GameActivity instead of returning to a
     * stopped one.
     */
    private void openSettings() {
    	gameApp.saveProfile();
    	gameApp.stopGame();
    	Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
		this.finish();
	}
    
    @Override
	public void onBackPressed() {

    	// saveProfile runs before the confirmation appears, whichever button is then pressed.
    	gameApp.saveProfile();
    	new AlertDialog
        	.Builder(this)
            .setTitle(getString(R.string.exit_confirm_title))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton(getString(R.string.btn_yes), new ExitGameListener(this))
            .setNegativeButton(getString(R.string.btn_back), new CloseDialogListener(this))
            .show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	  			  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The dialogs and handler come first because the handler is passed into the GameView
		// constructor below.
		createCellularDialog();
        createConnectFailDialog();
        createConnectingDialog();
        createNetworkDialog();
        createHandler();

		DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	gameView = new GameView(this, dm, handler);
    	
        gameApp = gameView.getGameApp();
        
        // Views are looked up only after this layout is set; the game view is then added into the
        // game_view container.
        setContentView(R.layout.game);
        
        ((LinearLayout) this.findViewById(R.id.game_view)).addView(gameView);
        
        setupInput();
        
        keyboardButton = (ImageButton) findViewById(R.id.keyboard_button);
        // The cast assumes the button's drawable is a BitmapDrawable.
        if (keyboardButton.getDrawable() !=null) {
        	keyboardBitmap = ((BitmapDrawable) keyboardButton.getDrawable()).getBitmap();
        }
        TextView logoTextView = (TextView) findViewById(R.id.game_logo);
        logoTextView.setOnTouchListener(new OptionsMenuTouchListener(this));
        
        onSetupDone();
        
        setupKeyboardButton();
        
        adContainer = (LinearLayout) findViewById(R.id.ad_view);
        
		loadAd();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
        
        // Share gets id FIRST+1 and order FIRST+1, settings gets id FIRST+0 and order FIRST+2, so
        // share is listed first; onOptionsItemSelected switches on these ids.
        menu.add(Menu.NONE, Menu.FIRST + 1, Menu.FIRST + 1, getText(R.string.menu_item_share));
        
		menu.add(Menu.NONE, Menu.FIRST + 0, Menu.FIRST + 2, getText(R.string.setting_title));
		
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		
		// The thread is stopped before its reference is cleared below.
		gameApp.stopGame();
		
		if (adView != null) {
			adContainer.removeView(adView);
			adView.removeAllViews();
			adView.a();
    	}
		
		// Each prebuilt dialog is dismissed so none stays attached to the window of the destroyed
		// activity.
		connectFailDialog.dismiss();
		networkDialog.dismiss();
		connectingDialog.dismiss();
		cellularDialog.dismiss();
		
		gameApp = null;
		gameView = null;
		handler = null;
		super.onDestroy();
	}

	/**
	 * Leaving the app destroys the surface, which stops the game thread for good. On the return a
	 * new activity builds a new view and thread, as the way back from SettingsActivity does.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!gameApp.isRunning()) {
			recreate();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId())
    	{
    		case Menu.FIRST + 0:
    			openSettings();
    			break;
    		case Menu.FIRST + 1:
    			shareGame();
    			break;
    		default:
    			break;
    	}
        // True is returned for every item, unknown ids included.
        return true;
    }
}
