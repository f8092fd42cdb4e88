/*
 * Tests a round on the game screen under GameHost: the countdown, the drawing, taps on the due
 * number and on wrong ones, the time penalty, the end of the round and how SpecialEffect cuts
 * frames from its strip. Taps are placed with spotOf, which scans the view for a point where the
 * topmost number is the one wanted, and firstWrongNumber uses it to find a number other than 1
 * that can be reached. Times are compared through millis, which turns the Timer's hours, minutes,
 * seconds and hundredths string back into milliseconds.
 */
package com.syleno.casual.raceto25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

public class MainGameTest extends GameHost {

	/**
	 * For "00:01:02.35" the parts are 00, 01, 02 and 35, giving ((0 * 60 + 1) * 60 + 2) * 1000 +
	 * 35 * 10 = 62350.
	 */
	private static long millis(String time) {
		String[] part = time.split("[:.]");
		return ((Long.parseLong(part[0]) * 60 + Long.parseLong(part[1])) * 60
				+ Long.parseLong(part[2])) * 1000 + Long.parseLong(part[3]) * 10;
	}

	private int firstWrongNumber() {
		// Counts down from 25 and stops at 2, since 1 is the due number; numbers covered by others
		// have no spot and are passed over.
		for (int number = 25; number > 1; number--) {
			if (spotOf(number) != null) {
				return number;
			}
		}
		throw new AssertionError("every number lies under number 1");
	}

	@Test
	public void roundCountsDownDrawsAndTakesTheDueNumber() {
		long start = System.currentTimeMillis();
		createSurface();
		assertTrue(game.gView.countdown);
		// A tap during the countdown takes nothing.
		tapNumber(1);
		assertEquals(25, numbers().size());

		waitUntil(() -> !game.gView.countdown, 6000);
		// The countdown takes about three seconds; 2900 ms leaves slack for timing.
		assertTrue(System.currentTimeMillis() - start >= 2900);
		for (BmpNumbers number : numbers()) {
			assertEquals(70, number.bmpNumber.getWidth());
			assertEquals(70, number.bmpNumber.getHeight());
		}
		// The loop keeps posting frames, so the count must grow over 300 ms.
		int frames = surface().frames;
		SystemClock.sleep(300);
		assertTrue(surface().frames > frames);
		assertEquals(0xff1b2a49, surface().frame.getPixel(1, game.gView.getHeight() - 1));

		// A tap on a spot with no number leaves all 25 in place.
		tap(spotOf(0));
		assertEquals(25, numbers().size());
		// Number 1 is removed first, so spotOf(2) is found on the board without it.
		float[] two = onMain(() -> {
			touch(spotOf(1));
			return spotOf(2);
		});
		// This second tap comes within the game's 300 ms guard, so it is ignored and 2 stays, as
		// the last entry of the list.
		onMain(() -> touch(two));
		assertEquals(24, numbers().size());
		assertEquals(2, numbers().get(23).number_flag);
		// A correct tap leaves an effect running and plays the correct sound, with no wrong tap
		// counted.
		List<SpecialEffect> effects = field(game.gView, "m_temps");
		assertFalse(effects.isEmpty());
		assertTrue(shadowOf((SoundPool) field(game, "m_spCorrect")).wasResourcePlayed(R.raw.correct));
		assertEquals(0, game.gView.wrongCount);
	}

	@Test
	public void wrongTapAddsPenaltyAndDueNumberStaysDue() {
		playing();
		Timer timer = field(game, "m_time");
		float[] wrong = spotOf(firstWrongNumber());
		// Both readings and the touch run in one main-thread task, so no time passes between them
		// and the difference is the penalty alone.
		long added = onMain(() -> {
			long before = millis(timer.toString());
			touch(wrong);
			return millis(timer.toString()) - before;
		});
		assertEquals(2000, added);
		assertEquals(1, game.gView.wrongCount);
		assertTrue(shadowOf((SoundPool) field(game, "m_spWrong")).wasResourcePlayed(R.raw.wrong));
		assertEquals(25, numbers().size());

		// Waits out the 300 ms guard so that the next tap counts.
		SystemClock.sleep(350);
		tapNumber(1);
		assertEquals(24, numbers().size());
		assertEquals(1, game.gView.wrongCount);
	}

	@Test
	public void tappingTwentyFiveEndsRoundWithScoreDialog() throws InterruptedException {
		playing();
		// One wrong tap first, so the final time holds a 2000 ms penalty.
		tap(spotOf(firstWrongNumber()));
		Thread loop = game.gameLoopThread;
		Dialog over = playToTheEnd();
		String score = ((TextView) over.findViewById(R.id.txtScore)).getText().toString();
		Timer timer = field(game, "m_time");
		assertEquals(timer.timeStringView, score);
		long elapsed = timer.elapsed;
		// For elapsed 62350 this gives "00:01:02.35".
		assertEquals(String.format("%02d:%02d:%02d.%02d", elapsed / 3600000, elapsed / 60000 % 60,
				elapsed / 1000 % 60, elapsed / 10 % 100), score);
		// The floor is the 2000 ms penalty plus the 350 ms that tap waits after each of the 24
		// taps before the last.
		assertTrue(millis(score) >= 2000 + 24 * 350);
		SystemClock.sleep(200);
		// The Timer has stopped: its string is the score 200 ms later.
		assertEquals(score, timer.timeStringView);
		loop.join(1000);
		assertFalse(loop.isAlive());
		MediaPlayer music = field(game, "m_mpBackground");
		// The music is paused at the end of the round, not stopped.
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(music).getState());

		onMain(() -> over.findViewById(R.id.btnGameOverRetry).performClick());
		MainMenuTest.assertFreshGame(shadowOf(game).getNextStartedActivity());
		onMain(() -> over.findViewById(R.id.btnGameOverExit).performClick());
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void timerCountsRealTimeFromTheCountdownsEnd() {
		playing();
		Timer timer = field(game, "m_time");
		long start = elapsed(timer);
		assertTrue(start < 1000);
		float[] one = spotOf(1);
		synchronized (game.gView.getHolder()) {
			// A frame that takes a second to draw keeps the player's press waiting. (A lift after it
			// would pass the game's 300 ms guard as a second tap on whatever lies under number 1.)
			new Handler(Looper.getMainLooper()).post(() -> game.gView.dispatchTouchEvent(
					MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, one[0], one[1], 0)));
			SystemClock.sleep(1000);
		}
		// The Timer must count the held second, so it goes by real time and not by frames drawn.
		assertTrue(elapsed(timer) - start >= 1000);
	}

	@Test
	public void roundEndsWithoutMusicAndWhenLeftRightAfterTheLastTap() {
		// Leaves the game that startGame set up and builds one whose media gives no info, so the
		// music cannot play.
		onMain(() -> controller.pause());
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		controller = onMain(() -> Robolectric.buildActivity(MainGame.class).setup());
		game = controller.get();
		playing();
		// The last touch and the leaving run in one main-thread task, so the pause comes right
		// after the final number and before anything the touch posted.
		Dialog over = playToTheEnd(last -> {
			touch(last);
			controller.pause();
		});
		onMain(() -> controller.resume());
		// On return the game-over dialog is still up and no loop has been started again.
		assertTrue(over.isShowing());
		assertNull(game.gameLoopThread);
	}

	@Test
	public void effectCutsItsFramesFromTheRescaledStrip() {
		Bitmap strip = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
		SpecialEffect effect = new SpecialEffect(new ArrayList<>(), game.gView, 50, 50, strip, 12, 3);
		effect.sizedChanged(60, 20);
		effect.onDraw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		// The first draw moves on to frame 1 of the three in the 60 x 20 strip.
		assertEquals(new Rect(20, 0, 40, 20), field(effect, "sourceRect"));
	}
}
