/*
 * Surface view that hosts the game: it creates the GameThread, forwards touches to it and starts
 * or stops it with the surface. A NetworkReceiver registered in the constructor keeps connectivity
 * flags; checkNetworkAndStart then lets the thread connect, or posts message code 31 when only
 * mobile data is up and cellular use has not been allowed, or code 32 when nothing is connected.
 * surfaceDestroyed stops the thread and unregisters that receiver, pairing with the registration
 * made in the constructor.
 */
package com.nordario.hi.android.game;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class GameView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

    final GameThread gameApp;

    private final Handler handler;

    private final Context context;

    private final SurfaceHolder holder;

    private NetworkReceiver networkReceiver;

    /**
     * Stays false until setUseCellularNetwork sets it; while false, a mobile-only connection posts
     * code 31 instead of connecting.
     */
    private boolean useCellularNetwork = false;

    /**
     * Counts ACTION_DOWN events in the current pair of taps; reset to 0 after each second tap.
     */
    private long tapCount = 0;

    private long lastTapTime = System.currentTimeMillis();

    public GameView(Context context, DisplayMetrics metrics, Handler handler) {
        super(context);
        this.context = context;
        this.handler = handler;

        this.setOnTouchListener(this);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        Log.v("GameApp", "screenScale=" + metrics.density);
        holder = this.getHolder();
        if (holder != null) {
            holder.addCallback(this);
        }
        // Must exist before the NetworkReceiver is built, because that constructor calls
        // view.gameApp.setConnectEnabled.
        gameApp = new GameThread(context, holder, this.handler, metrics);

        networkReceiver = new NetworkReceiver(this, this.context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // The receiver stays registered until surfaceDestroyed unregisters it.
        context.registerReceiver(networkReceiver, filter);
    }

    /**
     * Called from surfaceCreated and again on each connectivity broadcast.
     */
    final void checkNetworkAndStart() {
        if (networkReceiver.isConnected()) {
            if (networkReceiver.isMobileConnected() && !networkReceiver.isWifiConnected() && !useCellularNetwork) {
                Message msg = new Message();
                msg.what = 31;
                handler.sendMessage(msg);
            } else {
                gameApp.tryConnect();
            }
        } else {
            Log.d("GameApp", "No network, show progress dialog ... ");
            Message msg = new Message();
            msg.what = 32;
            handler.sendMessage(msg);
        }
    }

    public GameThread getGameApp() {
        return gameApp;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
            Log.v("GameApp", "On user touch move ...,(" + x + "," + y + ")");
            gameApp.setPosition(x, y);
            break;
        case MotionEvent.ACTION_DOWN:
            Log.v("GameApp", "On user touch down ...,(" + x + "," + y + ")");
            // Example: taps at 0 ms and 700 ms give tapCount 1 then 2; the gap is under 1000 so
            // boost runs, then both counters reset. A second tap 1500 ms after the first resets
            // without a boost, and the next tap starts a new pair.
            tapCount++;
            if (tapCount == 1) {
                lastTapTime = System.currentTimeMillis();
            } else if (tapCount == 2) {
                if (System.currentTimeMillis() - lastTapTime < 1000) {
                    gameApp.boost();
                }
                tapCount = 0;
                lastTapTime = 0;
            }
            // Every down, first or second of a pair, also sets the steering target.
            gameApp.setTargetPosition(x, y);
            break;
        case MotionEvent.ACTION_UP:
            Log.v("GameApp", "On user touch up ...,(" + x + "," + y + ")");
            gameApp.stopTadpole();
            break;
        default:
            Log.v("GameApp", "On user other touch event ... code: " + event.getAction() + ",(" + x + "," + y + ")");
            break;
        }
        // Returning true consumes the event, so the MOVE and UP events of the same gesture keep
        // arriving here.
        return true;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // While the game thread runs, the superclass visibility handling is skipped.
        if (!gameApp.isRunning()) {
            super.onWindowVisibilityChanged(visibility);
        }
    }

    public void setUseCellularNetwork(boolean useCellularNetwork) {
        this.useCellularNetwork = useCellularNetwork;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Prevents a second start when the surface is created again while the thread still runs.
        if (!gameApp.isRunning()) {
            gameApp.startGame();
            checkNetworkAndStart();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        gameApp.stopGame();
        context.unregisterReceiver(networkReceiver);
        // After this, later surface events no longer reach this view.
        this.holder.removeCallback(this);
    }

}
