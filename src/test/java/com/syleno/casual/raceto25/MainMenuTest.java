/*
 * Tests the menu screen that the app launches into, each test starting from a fresh menu built
 * from the manifest's launch intent. Buttons are clicked on the test thread and any AlertDialog
 * they open is fetched as the latest one; press idles the main looper so that work a dialog button
 * posts has run before the checks. Its static helpers assertFreshGame, assertMailChooser and
 * assertAsks are shared with the game screen's tests, which check the same intents and dialogs
 * from the pause and game-over screens.
 */
package com.syleno.casual.raceto25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;

import com.menue.adlibs.openxad.OpenXAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private MainMenu menu;

	/** Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity. */
	@Before
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the launch intent, so the cast to MainMenu fails if the manifest
		// launches any other activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		menu = (MainMenu) Robolectric.buildActivity(launcher, launch).setup().get();
	}

	/** A new MainGame on top of a cleared task. */
	static void assertFreshGame(Intent game) {
		assertEquals(MainGame.class.getName(), game.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// Masking keeps other flags allowed: only these two must both be set.
		assertEquals(flags, game.getFlags() & flags);
	}

	/** A chooser around a support mail to the given address. */
	static void assertMailChooser(String to, Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the mail intent it offers as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { to }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Race To 25 Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** A dialog that shows with the given title and message. */
	static void assertAsks(AlertDialog dialog, int title, int message) {
		assertTrue(dialog.isShowing());
		// Title and message are compared with the resource strings, resolved through the dialog's
		// own context.
		assertEquals(dialog.getContext().getString(title), shadowOf(dialog).getTitle().toString());
		assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
	}

	private AlertDialog click(int id) {
		menu.findViewById(id).performClick();
		// If the click opens no dialog, this returns whichever one was shown last.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs what the button posted to the main looper before the caller checks for started
		// activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsWithMenuLayoutAppAndAdView() {
		assertTrue(menu.getApplication() instanceof ScoreLoopApplication);
		assertTrue(menu.findViewById(R.id.btnNewGame).isShown());
		ViewGroup ads = (ViewGroup) menu.findViewById(R.id.openxad);
		// The ad view sits two levels down in the container with the openxad id.
		assertTrue(((ViewGroup) ads.getChildAt(0)).getChildAt(0) instanceof OpenXAdView);
	}

	@Test
	public void feedbackSendsMailThroughChooserAndCloseStartsNothing() {
		AlertDialog dialog = click(R.id.btnFeedback);
		assertAsks(dialog, R.string.fdbk_title, R.string.fdbk_msg);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertMailChooser("support@studio.example", shadowOf(menu).getNextStartedActivity());

		press(click(R.id.btnFeedback), AlertDialog.BUTTON_NEGATIVE);
		// Closing the feedback question starts no activity at all.
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void newGameStartsGameAndFinishesMenu() {
		click(R.id.btnNewGame);
		assertFreshGame(shadowOf(menu).getNextStartedActivity());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void moreAppsOpensMarketSearch() {
		click(R.id.btnMoreApps);
		Intent market = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("https://market.android.com/search?q=example.studio", market.getDataString());
	}

	@Test
	public void howToPlayShowsInstructionsOnEveryClick() {
		AlertDialog first = click(R.id.btnHow);
		assertAsks(first, R.string.instructions, R.string.instructMessage1);
		press(first, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(first.isShowing());
		AlertDialog second = click(R.id.btnHow);
		// Each click builds a new instructions dialog, so it shows again after the first is
		// closed.
		assertNotSame(first, second);
		assertTrue(second.isShowing());
	}

	@Test
	public void exitFinishesMenuAndEndsProcess() {
		click(R.id.btnExit);
		assertTrue(menu.isFinishing());
		// Exit both finishes the menu and kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void backKeepsMenuOpen() {
		// Back is swallowed on the menu: it must not finish the activity.
		menu.onBackPressed();
		assertFalse(menu.isFinishing());
	}
}
