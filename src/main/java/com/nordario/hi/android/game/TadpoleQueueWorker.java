/*
 * Takes tadpoles from GameContext.pendingQueue in FIFO order and calls fetchAvatar on each outside
 * the queue lock. It waits while the queue is empty, and once game.running is false, which
 * stopGame announces with notifyAll, it exits and empties the queue.
 */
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
			Tadpole tadpole = null;
			synchronized (GameContext.pendingQueue) {
				if (GameContext.pendingQueue.isEmpty()) {
					try {
						GameContext.pendingQueue.wait();
						continue;
					} catch (InterruptedException e) {
						Log.w("GameApp", e);
					}
				} else {
					tadpole = GameContext.pendingQueue.getFirst();
					GameContext.pendingQueue.remove(tadpole);
				}
			}
			if(tadpole != null) {
				tadpole.fetchAvatar();
			}
		}
		synchronized (GameContext.pendingQueue) {
			GameContext.pendingQueue.clear();
		}
	}
}
