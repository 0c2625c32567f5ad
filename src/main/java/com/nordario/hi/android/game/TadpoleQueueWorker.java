package com.nordario.hi.android.game;

import android.util.Log;

import com.nordario.hi.android.game.render.Tadpole;

class TadpoleQueueWorker implements Runnable {
	final GameThread game;

	TadpoleQueueWorker(GameThread game) {
		 this.game = game;
	 }
	@Override
	public void run() {
		while (game.running) {
			Tadpole image = null;
			synchronized (GameContext.pendingQueue) {
				if (GameContext.pendingQueue.isEmpty()) {
					try {
						GameContext.pendingQueue.wait();
						continue;
					} catch (InterruptedException e) {
						Log.w("GameApp", e);
					}
				} else {
					image = GameContext.pendingQueue.getFirst();
					GameContext.pendingQueue.remove(image);
				}
			}
			if(image != null) {
				image.fetchAvatar();
			}
		}
		synchronized (GameContext.pendingQueue) {
			GameContext.pendingQueue.clear();
		}
	}
}
