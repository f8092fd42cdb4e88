/*
 * Runs the render loop on its own thread at a 10 fps target. Each pass locks the game view's
 * surface canvas, advances the countdown and draws while holding the holder lock, posts the
 * canvas, then sleeps out the rest of the 100 ms slot. setRunning(false) from another thread ends
 * the loop after the current pass.
 */
package com.syleno.casual.raceto25;

import android.annotation.SuppressLint;
import android.graphics.Canvas;

@SuppressLint("WrongCall")
public class GameLoopThread extends Thread {
	private final long FPS = 10;
	public volatile boolean running = false;
	private MainGame m_mGame;
	
	public GameLoopThread(MainGame theGame) {
		m_mGame = theGame;
	}

	public void setRunning(boolean run) {
		running = run;
	}
	 
	@Override
	public void run() {
		long ticksPS = 1000 / FPS;
		long startTime;
		long sleepTime;
		while (running) {
			Canvas c = null;
			startTime = System.currentTimeMillis();
			try {
				c = m_mGame.gView.getHolder().lockCanvas();
				synchronized ( m_mGame.gView.getHolder()) {
					m_mGame.gView.countDown();
					m_mGame.gView.onDraw(c);
				}
			} finally {
				if (c != null) {
					m_mGame.gView.getHolder().unlockCanvasAndPost(c);
				}
			}
			// A 30 ms pass sleeps 70 ms, while an overrun still sleeps 10 ms.
			sleepTime = ticksPS - (System.currentTimeMillis() - startTime);
			try {
				if(sleepTime > 0) {
					Thread.sleep(sleepTime);
				} else {
					Thread.sleep(10);
				}
			} catch ( Exception e) {}
		}
	}
}
