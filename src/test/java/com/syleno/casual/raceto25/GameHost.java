package com.syleno.casual.raceto25;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Hosts MainGame under Robolectric for the game screen's tests, doing the device's part that
 * Robolectric does not: a main looper on its own thread, a surface that is created and gives a
 * canvas, a clock that moves with real time while the code sleeps, and media that plays.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = { GameHost.CanvasSurfaceView.class, GameHost.RealSleepClock.class })
public abstract class GameHost {

	/** A surface whose canvas draws into a bitmap of the view's size. */
	@Implements(SurfaceView.class)
	public static class CanvasSurfaceView extends ShadowSurfaceView {
		@RealObject
		private SurfaceView view;
		/** The last frame posted, and how many were. */
		volatile Bitmap frame;
		volatile int frames;
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			private Bitmap drawing;

			@Override
			public Canvas lockCanvas() {
				drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				return new Canvas(drawing);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				frame = drawing;
				frames++;
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/**
	 * SystemClock.sleep waits, and then the clock catches up with the real time that has passed
	 * since the game started, so that sleeps on several threads move it once. A thread's time is
	 * its running time, as on a device.
	 */
	@Implements(SystemClock.class)
	public static class RealSleepClock extends ShadowPausedSystemClock {
		private static long startNanos, startMillis;

		static synchronized void follow() {
			startNanos = System.nanoTime();
			startMillis = SystemClock.uptimeMillis();
		}

		@Implementation
		protected static void sleep(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			synchronized (RealSleepClock.class) {
				long behind = startMillis + (System.nanoTime() - startNanos) / 1000000
						- SystemClock.uptimeMillis();
				if (behind > 0) {
					ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
				}
			}
		}

		@Implementation
		protected static long currentThreadTimeMillis() {
			return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() / 1000000;
		}
	}

	protected ActivityController<MainGame> controller;
	protected MainGame game;

	@Before
	public void startGame() {
		RealSleepClock.follow();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = onMain(() -> Robolectric.buildActivity(MainGame.class).setup());
		game = controller.get();
	}

	@After
	public void leaveGame() {
		onMain(() -> controller.pause());
	}

	protected static void onMain(Runnable action) {
		((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).postSync(action);
	}

	protected static <T> T onMain(Callable<T> action) {
		AtomicReference<T> result = new AtomicReference<>();
		onMain(() -> {
			try {
				result.set(action.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	protected static void waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			SystemClock.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Calls surfaceCreated as a device does once the game view is laid out. */
	protected void createSurface() {
		onMain(() -> {
			SurfaceHolder holder = game.gView.getHolder();
			for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder)
					.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		});
	}

	/** The game time that the Timer counts now. */
	protected static long elapsed(Timer timer) {
		return onMain(() -> {
			timer.toString();
			return timer.elapsed;
		});
	}

	protected CanvasSurfaceView surface() {
		return (CanvasSurfaceView) shadowOf(game.gView);
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected List<BmpNumbers> numbers() {
		return field(game.gView, "m_bmpNumbers");
	}

	/** A point of the view where a tap finds the given number first, or none for 0. */
	protected float[] spotOf(int number) {
		List<BmpNumbers> numbers = onMain(() -> new ArrayList<>(numbers()));
		for (int y = 1; y < game.gView.getHeight(); y += 3) {
			for (int x = 1; x < game.gView.getWidth(); x += 3) {
				int found = 0;
				for (int i = numbers.size() - 1; i >= 0; i--) {
					if (numbers.get(i).isCollision(x, y)) {
						found = numbers.get(i).number_flag;
						break;
					}
				}
				if (found == number) {
					return new float[] { x, y };
				}
			}
		}
		return null;
	}

	protected void touch(float[] at) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			game.gView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0], at[1], 0));
		}
	}

	/** A finger's tap, then a pause longer than the game's 300 ms guard. */
	protected void tap(float[] at) {
		onMain(() -> touch(at));
		SystemClock.sleep(350);
	}

	protected void tapNumber(int number) {
		tap(spotOf(number));
	}

	/** Taps 1 to 25 in order and returns the game-over dialog that follows. */
	protected Dialog playToTheEnd() {
		return playToTheEnd(this::touch);
	}

	/** Taps 1 to 24 in order, then lastTap on the main thread takes the spot of 25. */
	protected Dialog playToTheEnd(Consumer<float[]> lastTap) {
		for (int number = 1; number < 25; number++) {
			tapNumber(number);
		}
		float[] last = spotOf(25);
		onMain(() -> lastTap.accept(last));
		waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.txtScore) != null, 3000);
		return ShadowDialog.getLatestDialog();
	}

	/** Surface created and the countdown over: the numbers take taps. */
	protected void playing() {
		createSurface();
		waitUntil(() -> !game.gView.countdown, 6000);
	}
}
