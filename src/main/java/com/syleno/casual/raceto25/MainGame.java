/*
 * Runs one round of a number-tapping game. GameView places 25 numbered bitmaps at random and shows
 * a three-second countdown, after which the player must tap the numbers in order from 1 to 25
 * while a Timer runs. The activity adds pause and feedback buttons, background music and two sound
 * pools around the view. Pausing stops the GameLoopThread through gView.pause, pauses the Timer
 * and music, and hides the view; resuming reverses each step. m_pauseClick is cleared when a pause
 * dialog opens and set again when a loop thread starts, and while it is false the pause and
 * feedback buttons do nothing. A correct tap on 25 sets m_gameOver, stops the Timer and chains
 * PostResult into PostScore, which stop the loop and show the game-over dialog with the final
 * time.
 */
package com.syleno.casual.raceto25;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class MainGame extends Activity implements OnClickListener {

	private static final String FLURRY_STAT_ID = "YOUR_FLURRY_API_KEY";

	private float m_adScale;
	private RelativeLayout.LayoutParams m_adparams, m_buttonParams1, m_rLParams;
	private RelativeLayout m_rL;
	public GameView gView;
	private Button btnFeedback;

	public GameLoopThread gameLoopThread;
	private final PostResult m_pResult = new PostResult();
	private final PostScore m_pScore = new PostScore();
	private Timer m_time;
	private MediaPlayer m_mpBackground;
	private TextView m_txtScore;
	private Button m_btnRetry, m_btnPause, m_btnExit, m_btnPauseResume,
			m_btnPauseExit, m_btnPauseRetry, m_btnPauseHow;
	private Intent m_intentLocalScore;
	private boolean m_gameOver = false;
	private boolean m_pause = false;
	private boolean m_pauseClick = true;
	private ProgressDialog m_prgDialog;
	private SoundPool m_spCorrect, m_spWrong;
	private Dialog m_dialogPause;
	private AlertDialog.Builder m_builder, m_builderHow;

	private void initViews() {
		m_adScale = getResources().getDisplayMetrics().density;
		// Pixel sizes use density times dp plus 0.5, truncated by the int casts below; at density
		// 2.0, 50 dp gives 100.5, which becomes 100 px.
		float adHeight = (50 * m_adScale + 0.5f);
		float dpHeightPause = (30 * m_adScale + 0.5f);
		float dpWidthPause = (30 * m_adScale + 0.5f);
		float fivedp = (5 * m_adScale + 0.5f);

		// MediaPlayer.create returns an already prepared player, so the prepare call below can
		// throw IllegalStateException, which is caught and ignored together with IOException.
		if (m_mpBackground == null) {
			m_mpBackground = MediaPlayer.create(MainGame.this, R.raw.bgsound);
		}

		if (m_mpBackground != null) {
			try {
				m_mpBackground.prepare();
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
		}
		m_rL = new RelativeLayout(this);

		m_rLParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		m_adparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, (int) adHeight);
		m_adparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		m_buttonParams1 = new RelativeLayout.LayoutParams((int) dpWidthPause,
				(int) dpHeightPause);
		m_btnPause = new Button(this);
		m_buttonParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		m_btnPause.setLayoutParams(m_buttonParams1);
		m_btnPause.setBackgroundResource(R.drawable.btn_pausesymbol);
		m_btnPause.setId(1);

		// A fresh params object is needed here, because the pause button keeps the one it was
		// given above; the feedback button sits at the left with 5 dp margins.
		m_buttonParams1 = new RelativeLayout.LayoutParams((int) dpWidthPause,
				(int) dpHeightPause);
		btnFeedback = new Button(this);
		m_buttonParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_buttonParams1.setMargins((int) fivedp, (int) fivedp, (int) fivedp,
				(int) fivedp);
		btnFeedback.setLayoutParams(m_buttonParams1);
		btnFeedback.setBackgroundResource(R.drawable.btn_sendfeedback);

		// One builder is shared by the How To button of both pause dialogs.
		m_builderHow = new AlertDialog.Builder(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		gView = new GameView(this);
		// surfaceCreated calls resume, which stops and replaces this thread object with a new,
		// started one.
		gameLoopThread = new GameLoopThread(this);
		m_time = new Timer(this);
		m_dialogPause = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		initViews();

		// Views added later draw on top, so both buttons stay above the game surface.
		m_rL.addView(gView);
		m_rL.addView(m_btnPause);
		m_rL.addView(btnFeedback);

		setContentView(m_rL);
		// Each pool plays at most one stream at a time, on the music stream. A new play in the
		// same pool can cut off the sound still playing.
		m_spCorrect = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		m_spWrong = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// The returned sound ids are what numberValidation passes to play. SoundPool loads
		// asynchronously, so a play before loading finishes can be silent.
		m_soundnumC = m_spCorrect.load(this, R.raw.correct, 1);
		m_soundnumW = m_spWrong.load(this, R.raw.wrong, 1);

		m_btnPause.setOnClickListener(this);
		btnFeedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_builder = new AlertDialog.Builder(MainGame.this);
				// Acts only while no pause dialog is open. m_pause is cleared here and set again
				// only by Send, so onPause can tell a trip to the mail chooser from any other
				// pause.
				if (m_pauseClick) {
					m_time.pause();
					m_pauseClick = false;
					m_pause = false;
					gView.pause();
					gView.setVisibility(View.INVISIBLE);
					if (m_mpBackground != null) {
						m_mpBackground.setLooping(false);
						m_mpBackground.pause();
					}
					m_builder.setTitle(R.string.fdbk_title)
							.setMessage(R.string.fdbk_msg).setCancelable(false)
							.setPositiveButton(R.string.fdbk_send,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Setting both flags before startActivity makes the
											// onPause that follows take the
											// dialogPauseOnSendFeedback branch, so the player
											// comes back to a paused game.
											m_pause = true;
											m_pauseClick = true;
											String to = "support@raceapp.example";
											String subject = "Race To 25 Support";

											Intent fdbk = new Intent(
													Intent.ACTION_SEND);
											fdbk.setType("plain/text");
											fdbk.putExtra(
													android.content.Intent.EXTRA_EMAIL,
													new String[] { to });
											fdbk.putExtra(
													android.content.Intent.EXTRA_SUBJECT,
													subject);
											startActivity(Intent.createChooser(
													fdbk, null));

										}
									})
							.setNegativeButton(R.string.fdbk_close,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// gView.pause left gameLoopThread null, so
											// resumeOnPause starts a new loop thread and sets
											// m_pauseClick back to true.
											gView.setVisibility(View.VISIBLE);
											gView.resumeOnPause();
											m_time.start();
											if (m_mpBackground != null) {
												m_mpBackground.start();
												m_mpBackground.setLooping(true);
											}
										}
									}).show();
				}
			}
		});
	}

	/**
	 * Only m_btnPause is registered with this listener.
	 */
	@Override
	public void onClick(View v) {
		if (m_pauseClick) {
			dialogPause();
		}
	}

	/**
	 * Stops the loop thread, the Timer and the music, hides the view and shows the pause dialog.
	 * Clearing m_pauseClick makes further pause and feedback taps do nothing until a loop thread
	 * is started again.
	 */
	private void dialogPause() {
		gView.pause();
		m_time.pause();
		gView.setVisibility(View.INVISIBLE);
		if (m_mpBackground != null) {
			m_mpBackground.setLooping(false);
			m_mpBackground.pause();
		}
		// Setting the content again replaces the previous layout, so the lookups below return new
		// buttons and listeners never pile up.
		m_dialogPause.setContentView(R.layout.pausegame);
		m_dialogPause.setCancelable(false);

		m_btnPauseResume = m_dialogPause
				.findViewById(R.id.btnPauseResume);
		m_btnPauseResume.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gView.setVisibility(View.VISIBLE);
				gView.resumeOnPause();
				m_time.start();
				if (m_mpBackground != null) {
					m_mpBackground.start();
					m_mpBackground.setLooping(true);
				}
				m_dialogPause.dismiss();
			}
		});

		m_btnPauseExit = m_dialogPause.findViewById(R.id.btnPauseExit);
		m_btnPauseExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exit works only before the game ends; it finishes the activity, then kills the
				// process.
				if (!m_gameOver) {
					MainGame.this.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}

			}
		});

		m_btnPauseRetry = m_dialogPause
				.findViewById(R.id.btnPauseRetry);
		m_btnPauseRetry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// While this dialog is open m_pauseClick is false, so the onPause caused by the
				// restart below opens no second pause dialog.
				m_pause = true;

				Intent gameLevel = new Intent(MainGame.this, MainGame.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(gameLevel);
			}
		});

		m_btnPauseHow = m_dialogPause.findViewById(R.id.btnPauseHowTo);
		m_btnPauseHow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_builderHow.setTitle(R.string.instructions);
				m_builderHow.setMessage(R.string.instructMessage1)
						.setNegativeButton(R.string.fdbk_close, null).show();
			}
		});

		m_pauseClick = false;
		m_dialogPause.show();
	}

	/**
	 * Shows the same dialog as dialogPause but does not stop the loop thread itself; onPause calls
	 * gView.pause just before calling this.
	 */
	private void dialogPauseOnSendFeedback() {
		m_time.pause();
		gView.setVisibility(View.INVISIBLE);
		if (m_mpBackground != null) {
			m_mpBackground.setLooping(false);
			m_mpBackground.pause();
		}
		m_dialogPause.setContentView(R.layout.pausegame);
		m_dialogPause.setCancelable(false);

		m_btnPauseResume = m_dialogPause
				.findViewById(R.id.btnPauseResume);
		m_btnPauseResume.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gView.setVisibility(View.VISIBLE);
				gView.resumeOnPause();
				m_time.start();
				if (m_mpBackground != null) {
					m_mpBackground.start();
					m_mpBackground.setLooping(true);
				}
				m_dialogPause.dismiss();
			}
		});

		m_btnPauseExit = m_dialogPause.findViewById(R.id.btnPauseExit);
		m_btnPauseExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!m_gameOver) {
					MainGame.this.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}

			}
		});

		m_btnPauseRetry = m_dialogPause
				.findViewById(R.id.btnPauseRetry);
		m_btnPauseRetry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				m_pause = true;

				Intent gameLevel = new Intent(MainGame.this, MainGame.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(gameLevel);
			}
		});

		m_btnPauseHow = m_dialogPause.findViewById(R.id.btnPauseHowTo);
		m_btnPauseHow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_builderHow.setTitle(R.string.instructions);
				m_builderHow.setMessage(R.string.instructMessage1)
						.setNegativeButton(R.string.fdbk_close, null).show();
			}
		});

		m_pauseClick = false;
		m_dialogPause.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is released and set to null, so a later onResume would create a new one.
		if (m_mpBackground != null) {
			m_mpBackground.stop();
			m_mpBackground.release();
		}
		m_mpBackground = null;
		m_spCorrect.release();
		m_spWrong.release();
		m_dialogPause.dismiss();
		m_dialogPause = null;
		m_btnPauseHow = null;
		m_btnPause = null;
		m_btnPauseExit = null;
		m_btnPauseResume = null;
		m_btnPauseRetry = null;
		m_builder = null;
		m_builderHow = null;
		gameLoopThread = null;
		gView.destroy();
		m_rL = null;
		gView = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The default volume stream applies while away; onResume sets the music stream again only
		// on the branch that restarts play.
		this.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

		if (!m_gameOver && m_pauseClick && m_pause) {
			gView.pause();
			dialogPauseOnSendFeedback();
		} else if (!m_gameOver && m_pauseClick && !m_pause) {
			dialogPause();
		}
		if (m_gameOver) {
			gView.pause();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (m_mpBackground == null) {
			m_mpBackground = MediaPlayer.create(MainGame.this, R.raw.bgsound);
		}

		if (m_mpBackground != null) {
			try {
				m_mpBackground.prepare();
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
		}
		// A pause dialog is still open, so the game stays stopped until the player picks Resume.
		// The loop thread is not started here: on first launch surfaceCreated starts it through
		// resume.
		if (!m_gameOver && !m_pauseClick) {
			m_pauseClick = false;
			gView.pause();
		} else if (!m_gameOver) {
			m_time.start();
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			if (m_mpBackground != null) {
				m_mpBackground.start();
				m_mpBackground.setLooping(true);
			}
		}
	}

	/**
	 * The back key does nothing during a game.
	 */
	@Override
	public void onBackPressed() {
	}

	private final int DIALOG_ID = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ID:
			m_prgDialog = new ProgressDialog(this);
			m_prgDialog.setMessage(getString(R.string.loading_scores));
			m_prgDialog.setIndeterminate(true);
			m_prgDialog.setCancelable(false);
			return m_prgDialog;
		}
		return null;
	}

	// games view
	@SuppressLint("WrongCall")
	public class GameView extends SurfaceView {
		private Bitmap bmpBg, m_bmpNumDummy, m_bmpNum;
		private List<BmpNumbers> m_bmpNumbers = new ArrayList<BmpNumbers>();
		private Random m_rand;
		private float m_x1, m_y1, m_nx1, m_ny1, m_x, m_y, m_twentyfivedp,
				m_fiftydp, m_onehundreddp, m_eightydp, m_randomYdp, m_sixtydp,
				m_seventydp, m_tendp, m_fifteendp, m_timeDP;
		private float m_adScale;
		private int m_heightView, m_widthView, m_bmpScalingW, m_maxX, maxY;
		private Bitmap m_bmpTempEffect;
		private List<SpecialEffect> m_temps = new ArrayList<SpecialEffect>();
		private SurfaceHolder m_holder;
		/**
		 * m_count is the number the player has reached, and m_num_flag is the number on the bitmap
		 * tapped last.
		 */
		private int m_count = 0, m_num_flag = 0;
		/**
		 * Goes false after a wrong tap, so the next tap is checked against the same count instead
		 * of advancing it.
		 */
		private boolean m_validCount = true;
		private Iterator<BmpNumbers> m_it;
		private BmpNumbers m_num;
		private SpecialEffect m_sEffect;
		private Paint m_paint;
		private boolean m_clickDown = false;
		private long m_lastClick;
		private long m_startTime = 0;
		private long finishTime = 0;
		/**
		 * While true, touches are ignored and the numbers are not drawn; countDown clears it once
		 * three seconds have passed.
		 */
		public boolean countdown = true;
		/**
		 * Each penalized wrong tap adds 2000 to addSpeed and one to wrongCount; onDraw shows
		 * wrongCount times 2 seconds.
		 */
		public int addSpeed = 0;
		public int wrongCount = 0;

		public GameView(Context context) {
			super(context);
			m_holder = getHolder();
			m_holder.addCallback(new SurfaceHolder.Callback() {

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					// onDraw needs these sizes, and m_startTime anchors countDown.
					m_adScale = getResources().getDisplayMetrics().density;
					m_timeDP = 30 * m_adScale + 0.5f;
					m_twentyfivedp = (25 * m_adScale + 0.5f);
					m_tendp = 10 * m_adScale + 0.5f;
					m_fifteendp = 15 * m_adScale + 0.5f;
					m_startTime = SystemClock.elapsedRealtime();
					m_paint = new Paint();
					resume();
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
				}
			});
			m_bmpTempEffect = BitmapFactory.decodeResource(getResources(),
					R.drawable.hit_fx);
		}

		public void createNumbers() {
			m_rand = new Random();
			m_y1 = 0;
			m_x1 = 0;

			m_widthView = this.getWidth();
			m_heightView = this.getHeight();

			m_adScale = getResources().getDisplayMetrics().density;
			m_fiftydp = (50 * m_adScale + 0.5f);
			m_sixtydp = (60 * m_adScale + 0.5f);
			m_seventydp = (70 * m_adScale + 0.5f);
			m_eightydp = (80 * m_adScale + 0.5f);
			m_onehundreddp = (100 * m_adScale + 0.5f);
			m_randomYdp = (90 * m_adScale + 0.5f);

			// m_bmpNumDummy must already be decoded by onSizeChanged; its width is the size used
			// for placement.
			m_bmpScalingW = m_bmpNumDummy.getWidth();
			// With width 720 and bitmap width 140, m_maxX is 650 and nextInt(510) gives centres 70
			// to 579, so left edges run 0 to 509. Random.nextInt throws if its bound is not
			// positive, so the view must be wider than 1.5 bitmap widths.
			m_maxX = m_widthView - (m_bmpScalingW / 2);
			maxY = (int) (m_heightView - m_randomYdp);

			// The loop counts down, so index 0 holds 25 and the last index holds 1. Asset names
			// follow the count, for example number7.png.
			for (int i = 25; i >= 1; i--) {
				m_x1 = m_rand.nextInt(m_maxX - m_bmpScalingW) + (m_bmpScalingW / 2);
				m_y1 = m_rand.nextInt((int) ((maxY) - m_onehundreddp)) + m_onehundreddp;
				m_nx1 = m_x1 - (m_bmpNumDummy.getWidth() / 2);
				m_ny1 = m_y1 - (m_bmpNumDummy.getWidth() / 2);
				m_bmpNumbers.add(createNumbers("number" + i + ".png", m_nx1,
						m_ny1, i));
			}

		}

		/**
		 * Returns null when the asset cannot be opened or decoded.
		 */
		private BmpNumbers createNumbers(String bmpPath, float x, float y,
				int number_flag) {
			BmpNumbers numbers = null;
			try {
				m_bmpNum = BitmapFactory.decodeStream(getResources()
						.getAssets().open(bmpPath));
				numbers = new BmpNumbers(MainGame.this, m_bmpNum, x, y,
						number_flag);

			} catch (IOException e) {
			}
			return numbers;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// m_clickDown is true only for a down event, and numberValidation penalizes a wrong
			// tap only when it is set.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				m_clickDown = true;
				break;
			case MotionEvent.ACTION_UP:
				m_clickDown = false;
				break;
			case MotionEvent.ACTION_MOVE:
				m_clickDown = false;
				break;
			}

			// A 300 ms gap applies to all event types: a down at 0 ms is handled, and an up at 120
			// ms is ignored.
			if ((System.currentTimeMillis() - m_lastClick > 300) && !countdown) {
				m_lastClick = System.currentTimeMillis();

				m_x = event.getX();
				m_y = event.getY();

				synchronized (getHolder()) {
					// onDraw draws the list in order, so the last entries are on top. Scanning
					// from the end means the visible bitmap wins where numbers overlap.
					for (int i = m_bmpNumbers.size() - 1; i >= 0; i--) {
						BmpNumbers num = m_bmpNumbers.get(i);
						if (num.isCollision(event.getX(), event.getY())) {
							// m_count advances only after a correct tap or at the start, so after
							// a wrong tap the player must still hit the same expected number.
							if (m_validCount) {
								m_count = m_count + 1;
							}
							m_num_flag = num.number_flag;
							numberValidation();
							break;
						}
					}
				}
			}

			return true;
		}

		/**
		 * Example: after 1 and 2, m_count is 3, and tapping 3 matches, so the number is removed,
		 * an effect is added at the tap point and the correct sound plays. Tapping 5 instead
		 * clears m_validCount and, on a down event, adds a penalty.
		 */
		private void numberValidation() {
			if (m_count == m_num_flag) {
				m_validCount = true;

				if (m_it == null) {
					m_it = m_bmpNumbers.iterator();
					while (m_it.hasNext()) {
						if (m_it.hasNext()) {

							m_it.hasNext();
						}
					}
				}
				m_it.remove();
				m_temps.add(new SpecialEffect(m_temps, this, m_x, m_y,
						m_bmpTempEffect, 12, 3));
				m_spCorrect.play(m_soundnumC, 1, 1, 0, 0, 1);

				// AsyncTask instances run only once, which fits the single game held by each
				// activity instance.
				if (m_num_flag == 25) {
					m_gameOver = true;
					m_time.stop();
					m_pResult.execute(0);
				}

			} else {
				m_validCount = false;
				if (m_clickDown) {
					wrongCount++;
					addSpeed += 2000;
					m_spWrong.play(m_soundnumW, 1, 1, 0, 0, 1);
				}

			}
		}

		public void destroy() {
			m_bmpTempEffect = null;
			bmpBg = null;
			m_bmpNumDummy = null;
			m_bmpNum = null;
			m_holder = null;
			m_bmpNumbers = null;
			m_temps = null;
			m_num = null;
			m_sEffect = null;
		}

		/**
		 * Stops the loop by clearing running, waits for the thread to end, then drops it. If no
		 * thread exists, an unstarted one is created, and join on it returns at once. An interrupt
		 * during the wait is ignored.
		 */
		public void pause() {
			if (gameLoopThread == null) {
				gameLoopThread = new GameLoopThread(MainGame.this);
			}
			gameLoopThread.running = false;
			try {
				gameLoopThread.join();
			} catch (InterruptedException e) {
			}

			gameLoopThread = null;
		}

		/**
		 * Always replaces the thread, unlike resumeOnPause: a running loop is stopped first.
		 */
		public void resume() {
			pause();
			gameLoopThread = new GameLoopThread(MainGame.this);
			gameLoopThread.setRunning(true);
			m_pauseClick = true;
			gameLoopThread.start();
		}

		/**
		 * Same as pause, but gameLoopThread must not be null.
		 */
		public void pauseGame() {
			gameLoopThread.running = false;
			try {
				gameLoopThread.join();
			} catch (InterruptedException e) {
			}

			gameLoopThread = null;
		}

		/**
		 * Starts a loop only when none exists, so repeated calls never start a second thread.
		 */
		public void resumeOnPause() {
			if (gameLoopThread == null) {
				gameLoopThread = new GameLoopThread(MainGame.this);
				gameLoopThread.setRunning(true);
				m_pauseClick = true;
				gameLoopThread.start();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawBitmap(bmpBg, 0, 0, null);

			m_paint.setColor(Color.GREEN);
			m_paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			m_paint.setAntiAlias(true);
			m_paint.setFakeBoldText(true);
			m_paint.setShadowLayer(5, 0, 0, Color.BLACK);
			m_paint.setTextSize(m_timeDP);
			if (!countdown) {
				// During the countdown a zero time is drawn in place of the Timer's string.
				canvas.drawText(m_time.timeStringView, m_widthView / 2
						- m_eightydp, m_twentyfivedp, m_paint);
			} else {
				canvas.drawText("00:00:00.0", m_widthView / 2 - m_eightydp,
						m_twentyfivedp, m_paint);
			}

			m_paint.setColor(Color.CYAN);
			m_paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			m_paint.setAntiAlias(true);
			m_paint.setFakeBoldText(true);
			m_paint.setShadowLayer(5, 0, 0, Color.BLACK);
			m_paint.setTextSize(m_fifteendp);
			// Three wrong taps draw "3 Penalties: +6 sec.".
			int addSec = wrongCount * 2;
			canvas.drawText(wrongCount + " Penalties: +" + addSec + " sec.",
					m_tendp, m_fiftydp, m_paint);

			m_it = m_bmpNumbers.iterator();
			while (m_it.hasNext()) {
				if (m_it.hasNext()) {
					m_num = m_it.next();

					if (!countdown) {
						m_num.onDraw(canvas);
					}
				}

				for (int i = m_temps.size() - 1; i >= 0; i--) {
					if (!countdown) {
						SpecialEffect temp = m_temps.get(i);
						temp.onDraw(canvas);
					}
				}
			}

			// count down text
			m_paint.setColor(Color.MAGENTA);
			m_paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			m_paint.setAntiAlias(true);
			m_paint.setFakeBoldText(true);
			m_paint.setShadowLayer(5, 0, 0, Color.BLACK);
			m_paint.setTextSize(m_onehundreddp);
			if (countdown) {
				// The countdown digit is placed near the centre, shifted left by a fixed 20 px.
				canvas.drawText("" + finishTime, m_widthView / 2 - 20,
						m_heightView / 2, m_paint);
			}
		}

		/**
		 * Shows 3 minus the whole seconds since surface creation: 0 to 999 ms shows 3, and at 3000
		 * ms it reaches 0. Then the countdown ends and finishTime stays 0.
		 */
		public void countDown() {
			long readyTime = 3;
			long timeElapsed = SystemClock.elapsedRealtime() - m_startTime;
			long secDisplay = timeElapsed / 1000;
			// The modulo has no effect while the countdown is running, because the countdown ends
			// at 3 seconds.
			secDisplay = secDisplay % 60;
			if (countdown) {
				finishTime = readyTime - secDisplay;
			}
			if (finishTime == 0) {
				countdown = false;
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			// The background is scaled to exactly the view size. number1.png is read only as the
			// size reference that createNumbers uses for placement. The numbers are placed on the
			// first size only, so a later size change keeps the board and the player's progress.
			bmpBg = BitmapFactory.decodeResource(getResources(), R.drawable.bg1);
			bmpBg = Bitmap.createScaledBitmap(bmpBg, w, h, true);
			try {
				m_bmpNumDummy = BitmapFactory.decodeStream(getResources()
						.getAssets().open("number1.png"));
			} catch (IOException e) {
			}

			if (oldw == 0 && oldh == 0) {
				createNumbers();
			}

			// Hit effects already on screen are told the new view size.
			for (int c = m_temps.size() - 1; c >= 0; c--) {
				m_sEffect = m_temps.get(c);
				m_sEffect.sizedChanged(w, h);
			}

			// Every number is set to a 70 dp square, 140 px at density 2. m_seventydp is set by
			// createNumbers, which runs earlier on the first size.
			int width = (int) m_seventydp;
			int height = (int) m_seventydp;
			for (int c = m_bmpNumbers.size() - 1; c >= 0; c--) {
				m_num = m_bmpNumbers.get(c);
				m_num.sizedChanged(width, height);

			}
		}
	}

	/**
	 * Sound ids that the SoundPool load calls in onCreate return.
	 */
	private int m_soundnumC = 0, m_soundnumW = 0;

	/**
	 * Does no background work. Its onPostExecute runs on the main thread after the touch that
	 * ended the game: it stops the loop and the music, then runs PostScore.
	 */
	private final class PostResult extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {

				// stop the game loop thread (pause copes with one that onPause has already stopped)
				gView.pause();
				if (m_mpBackground != null) {
					m_mpBackground.setLooping(false);
					m_mpBackground.pause();
				}
				m_pScore.execute(1);
			}
		}
	}

	/**
	 * doInBackground returns 1, so onPostExecute always builds the game-over dialog.
	 */
	private final class PostScore extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (result == 1) {
				final Dialog dialog = new Dialog(MainGame.this,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialog.setContentView(R.layout.gameover);
				dialog.setCancelable(false);
				m_txtScore = dialog.findViewById(R.id.txtScore);
				// Shows the Timer's final string; numberValidation stopped the Timer when 25 was
				// tapped.
				m_txtScore.setText("" + m_time.timeStringView);

				m_btnRetry = dialog.findViewById(R.id.btnGameOverRetry);
				m_btnRetry.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Retry dismisses the dialog and relaunches MainGame with NEW_TASK and
						// CLEAR_TOP.
						Intent gameLevel = new Intent(MainGame.this, MainGame.class)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
										Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(gameLevel);
					}
				});

				m_btnExit = dialog.findViewById(R.id.btnGameOverExit);
				m_btnExit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Exit finishes the activity, then kills the process.
						MainGame.this.finish();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});

				dialog.show();
			}
		}
	}

}
