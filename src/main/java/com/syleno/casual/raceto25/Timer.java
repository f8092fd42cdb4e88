package com.syleno.casual.raceto25;

import android.os.Handler;
import android.os.SystemClock;

public class Timer {
	private long m_startTime = 0;
	private long m_initialPausedTime = 0;
	private long m_pausedTime = 0;
	/**
	 * Bound to the looper of the thread that constructs the Timer, so the update task runs on that
	 * thread.
	 */
	private Handler m_Handler = new Handler();
	
	public String timeStringView;
	public long scoreTime = 0;
	
	public long millis=0;
	private long m_minutes=0;
	public long seconds=0;
	private long m_hours=0;
	public long elapsed = 0;
	private MainGame m_mainGame;
	
	public Timer(MainGame theMainGame) {
		m_mainGame=theMainGame;
	}
	
	public void start() {
		if(m_startTime == 0) {
			// elapsedRealtime is wall-clock time since boot. A start time of 0 marks a timer that
			// has not yet started.
			m_startTime = SystemClock.elapsedRealtime();
			m_Handler.removeCallbacks(mUpdateTimeTask);
			m_Handler.post(mUpdateTimeTask);	
		} else {
			// resuming: remember how long the timer was paused
			m_pausedTime = SystemClock.elapsedRealtime() - m_initialPausedTime;
			m_initialPausedTime = 0;
			m_Handler.post(mUpdateTimeTask);
		}
		
	}
	public void pause() {
		
		m_Handler.removeCallbacks(mUpdateTimeTask);
		// A second pause before the resume (feedback sent, then onPause) keeps the first moment.
		if (m_initialPausedTime == 0) {
			m_initialPausedTime = SystemClock.elapsedRealtime();
		}
	}
	public void stop() {
		
		 m_Handler.removeCallbacks(mUpdateTimeTask);
	}
	
	private final Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if(m_mainGame.gView.countdown) {
				SystemClock.sleep(60);
				// the countdown is no game time: the clock starts when it ends
				m_startTime = SystemClock.elapsedRealtime();
			}
			
			timeStringView = Timer.this.toString();
			// Reposts itself at once, so the string refreshes on every pass until pause or stop
			// removes the callback.
			m_Handler.post(this);
		}
	};
	
	@Override
	public String toString() {
		// Folds a pending pause length into the start time once, so time spent paused is left out
		// of elapsed.
		m_startTime+=m_pausedTime;
		m_pausedTime=0;
	
		elapsed = SystemClock.elapsedRealtime() - m_startTime + m_mainGame.gView.addSpeed;
		millis = elapsed;
		seconds = millis / 1000;
		scoreTime = seconds;
		m_minutes = seconds / 60;
		m_hours = m_minutes / 60;
		
		// Keeps the hundredths of a second. An elapsed of 83456 ms formats as 00:01:23.45.
		millis = millis / 10 % 100;
		seconds %= 60;
		m_minutes %= 60;
		
		return String.format("%02d:%02d:%02d.%02d", m_hours, m_minutes, seconds, millis);
	}
}
