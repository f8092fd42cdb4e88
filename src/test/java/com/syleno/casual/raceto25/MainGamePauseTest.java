/*
 * Tests how the game screen pauses and resumes, driving MainGame through GameHost's main-looper
 * helpers. Each test first reaches play with playing(), then pauses through the pause button, the
 * feedback dialog or the activity's own pause, and checks with assertPaused and assertRunning that
 * the loop thread, the Timer text, the looping music and the game view's visibility stop or run
 * together. assertRunning keeps the live loop thread in the field loop, so that the next
 * assertPaused can join it and prove it ended. The pause dialog's buttons are then driven to
 * resume, retry, show the instructions or exit.
 */
package com.syleno.casual.raceto25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class MainGamePauseTest extends GameHost {

	/**
	 * Set by assertRunning and read by assertPaused; while it is still null, assertPaused skips
	 * the join.
	 */
	private Thread loop;

	/** Clicks, then lets the main looper run what the click posted. */
	private void click(View button) {
		onMain(() -> button.performClick());
		// postSync runs tasks in order, so this empty task returns only after whatever the click
		// posted to the main looper has run.
		onMain(() -> {
		});
	}

	private Dialog pauseDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The resume button tells the pause dialog apart from any other dialog shown last.
		assertTrue(dialog.findViewById(R.id.btnPauseResume) != null);
		return dialog;
	}

	/** The Timer's string once the main looper has run what was due before. */
	private String timeString() {
		Timer timer = field(game, "m_time");
		// Read on the main looper, so updates already queued there are in the string.
		return onMain(() -> timer.timeStringView);
	}

	/** The loop, the Timer and the music stopped, and the game view hidden. */
	private void assertPaused() throws InterruptedException {
		if (loop != null) {
			loop.join(1000);
			assertFalse(loop.isAlive());
		}
		assertNull(game.gameLoopThread);
		assertEquals(View.INVISIBLE, game.gView.getVisibility());
		MediaPlayer music = field(game, "m_mpBackground");
		assertFalse(music.isPlaying());
		String time = timeString();
		// RealSleepClock moves the clock by these 200 ms, so a Timer that still counted would
		// change its string.
		SystemClock.sleep(200);
		assertEquals(time, timeString());
	}

	/** The loop, the Timer and the music running, and the game view shown. */
	private void assertRunning() {
		// Kept so that a later assertPaused can check that this very thread ended.
		loop = game.gameLoopThread;
		assertTrue(loop.isAlive());
		assertEquals(View.VISIBLE, game.gView.getVisibility());
		assertTimerAndMusicRun();
	}

	private void assertTimerAndMusicRun() {
		MediaPlayer music = field(game, "m_mpBackground");
		assertTrue(music.isPlaying());
		assertTrue(music.isLooping());
		String time = timeString();
		SystemClock.sleep(200);
		assertFalse(time.equals(timeString()));
	}

	@Test
	public void pauseButtonPausesAndItsDialogResumesRetriesTeachesAndExits() throws Exception {
		playing();
		assertRunning();
		// The game gives its pause button the id 1.
		View pause = game.findViewById(1);
		Timer timer = field(game, "m_time");
		long before = elapsed(timer);
		click(pause);
		Dialog dialog = pauseDialog();
		assertPaused();
		View resume = dialog.findViewById(R.id.btnPauseResume);
		// A second pause while paused must bring back the same dialog, not build a new one.
		click(pause);
		assertSame(resume, pauseDialog().findViewById(R.id.btnPauseResume));

		click(dialog.findViewById(R.id.btnPauseHowTo));
		AlertDialog how = ShadowAlertDialog.getLatestAlertDialog();
		MainMenuTest.assertAsks(how, R.string.instructions, R.string.instructMessage1);

		SystemClock.sleep(1000);
		click(resume);
		// The second slept while paused must not count: elapsed grows by less than 1000 ms across
		// it.
		assertTrue(elapsed(timer) - before < 1000);
		assertFalse(dialog.isShowing());
		assertRunning();
		// The game view shown again: the device makes its surface anew.
		Thread resumed = loop;
		// The resume started a loop; making the surface anew must end that thread, and
		// assertRunning then picks up the one that replaced it.
		createSurface();
		resumed.join(1000);
		assertFalse(resumed.isAlive());
		assertRunning();

		click(pause);
		// The pause dialog kept from the first pause is the one shown again, so its retry and exit
		// buttons are still live.
		click(dialog.findViewById(R.id.btnPauseRetry));
		MainMenuTest.assertFreshGame(shadowOf(game).getNextStartedActivity());
		click(dialog.findViewById(R.id.btnPauseExit));
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private AlertDialog feedback() throws InterruptedException {
		click(field(game, "btnFeedback"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		MainMenuTest.assertAsks(ask, R.string.fdbk_title, R.string.fdbk_msg);
		assertPaused();
		return ask;
	}

	@Test
	public void feedbackPausesAndCloseResumesOrSendMailsAndPausesOnReturn() throws Exception {
		playing();
		assertRunning();
		// Closing the feedback question resumes play with no pause dialog.
		click(feedback().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertRunning();

		Timer timer = field(game, "m_time");
		long before = elapsed(timer);
		AlertDialog ask = feedback();
		SystemClock.sleep(1000);
		// Sending mail starts a chooser, and the game stays paused behind it.
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		MainMenuTest.assertMailChooser("support@raceapp.example",
				shadowOf(game).getNextStartedActivity());

		onMain(() -> controller.pause());
		Dialog dialog = pauseDialog();
		assertPaused();
		// Coming back from the mail app leaves the game paused, with the pause dialog up, until
		// its resume button is pressed.
		onMain(() -> controller.resume());
		assertPaused();
		assertTrue(dialog.isShowing());
		click(dialog.findViewById(R.id.btnPauseResume));
		// before was taken ahead of the feedback pause, so neither the second slept nor the time
		// spent away counts.
		assertTrue(elapsed(timer) - before < 1000);
		assertRunning();
	}

	@Test
	public void leavingMidGameShowsPauseDialogAndBackIsIgnored() throws Exception {
		playing();
		assertTimerAndMusicRun();
		onMain(() -> game.onBackPressed());
		// Back is swallowed mid-game: the activity stays open.
		assertFalse(game.isFinishing());

		onMain(() -> controller.pause());
		Dialog dialog = pauseDialog();
		assertPaused();
		onMain(() -> controller.resume());
		assertPaused();
		click(dialog.findViewById(R.id.btnPauseResume));
		assertRunning();

		Dialog over = playToTheEnd();
		onMain(() -> controller.pause());
		// Once the round is over, leaving the screen keeps the game-over dialog up, and the pause
		// dialog does not come back.
		assertTrue(over.isShowing());
		assertFalse(dialog.isShowing());
		assertNull(game.gameLoopThread);
		// The pause dialog from earlier is hidden by now; its exit button must leave the activity
		// open.
		click(dialog.findViewById(R.id.btnPauseExit));
		assertFalse(game.isFinishing());
	}
}
