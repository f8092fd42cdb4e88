/*
 * Shows the full-screen main menu and routes its button taps to a new game, a feedback e-mail, the
 * instructions, a store search or exit. onCreate inflates the layout before initViews looks up the
 * buttons. It builds the dialog builders and intents once, so onClick only shows or starts them.
 * It also starts the ad library and adds its ad view to the layout's ad container.
 */
package com.syleno.casual.raceto25;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.menue.adlibs.openxad.OpenXAdView;
import com.menue.adlibs.openxad.OpenXad;

public class MainMenu extends Activity implements OnClickListener {

	private static final String FLURRY_STAT_ID = "YOUR_FLURRY_API_KEY";

	private MainGame m_mGame;
	private GameLoopThread m_gameLoopThread;
	private ScoreLoopApplication m_scoreloopApp;
	private AlertDialog.Builder m_builderFeedback;
	private AlertDialog.Builder m_builderHow;
	private Intent m_marketIntent;
	private Intent m_intentMainGameNew;
	private Intent m_intentLocalScore;
	private Intent m_scoreListIntent;

	private OpenXad ad;

	private Button m_btnFeedback;
	private Button m_btnProfile;
	private Button m_btnNewGame;
	private Button m_btnExit;
	private Button m_btnHow;
	private Button m_btnHighScoreLocal;
	private Button m_btnHighScoreGlobal;
	private Button m_btnMoreApps;

	/**
	 * This activity is the single listener for every button, so onClick dispatches on view id; an
	 * id missing from the layout gives null and setOnClickListener then throws.
	 */
	private void initViews() {
		m_builderFeedback = new AlertDialog.Builder(this);
		m_builderHow = new AlertDialog.Builder(this);
		m_btnFeedback = findViewById(R.id.btnFeedback);
		m_btnNewGame = findViewById(R.id.btnNewGame);
		m_btnExit = findViewById(R.id.btnExit);
		m_btnProfile = findViewById(R.id.btnProfile);
		m_btnHow = findViewById(R.id.btnHow);
		m_btnHighScoreLocal = findViewById(R.id.btnHighScoreLocal);
		m_btnHighScoreGlobal = findViewById(R.id.btnHighScoreGlobal);
		m_btnMoreApps = findViewById(R.id.btnMoreApps);
		m_btnFeedback.setOnClickListener(this);
		m_btnNewGame.setOnClickListener(this);
		m_btnExit.setOnClickListener(this);
		m_btnProfile.setOnClickListener(this);
		m_btnHow.setOnClickListener(this);
		m_btnHighScoreLocal.setOnClickListener(this);
		m_btnHighScoreGlobal.setOnClickListener(this);
		m_btnMoreApps.setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must precede setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);
		initViews();
		m_mGame = new MainGame();
		m_gameLoopThread = new GameLoopThread(m_mGame);
		// The cast throws ClassCastException unless the manifest declares ScoreLoopApplication as
		// the application class.
		m_scoreloopApp = (ScoreLoopApplication) getApplication();
		m_marketIntent = new Intent(Intent.ACTION_VIEW);
		m_marketIntent.setData(Uri.parse("https://market.android.com/search?q=example.studio"));
		
		// With CLEAR_TOP, a MainGame already in the task is brought forward and the activities
		// above it are closed, instead of a second copy being stacked.
		m_intentMainGameNew = new Intent(getApplicationContext(),  MainGame.class)
        .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK)
        .addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);

		ad = new OpenXad(this);
		ad.Start("com.syleno.casual.raceto25", this, 48);

		// The ad view goes into a new LinearLayout, and that wrapper goes into the container with
		// id openxad.
		LinearLayout openXAdlayout = new LinearLayout(this);
		OpenXAdView openXAdView = new OpenXAdView(this, null);
		openXAdlayout.addView(openXAdView);

		ViewGroup view = findViewById(R.id.openxad);
		view.addView(openXAdlayout);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnFeedback:
			// The builder is reused across taps, so each tap sets the title, message and buttons
			// again before show() builds a new dialog.
			m_builderFeedback
					.setTitle(R.string.fdbk_title)
					.setMessage(R.string.fdbk_msg)
					.setPositiveButton(R.string.fdbk_send,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Send feedback by e-mail
									Intent fdbk = new Intent(
											Intent.ACTION_SEND);
									fdbk.setType("plain/text");
									fdbk.putExtra(Intent.EXTRA_EMAIL,
											new String[] { "support@studio.example" });
									fdbk.putExtra(Intent.EXTRA_SUBJECT,
											"Race To 25 Support");
									// A null chooser title leaves the heading to the platform.
									startActivity(Intent.createChooser(fdbk,
											null));
								}
							}).setNegativeButton(R.string.fdbk_close, null)
					.show();
			break;
		case R.id.btnNewGame:
			// Finishing the menu right after the start takes it off the back stack, so leaving the
			// game does not return here.
			startActivity(m_intentMainGameNew);
			finish();
			
			break;
		case R.id.btnMoreApps:
			startActivity(m_marketIntent);
			break;
		case R.id.btnExit:
			// finish() alone leaves the process alive, and killProcess then ends it at once.
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		case R.id.btnHow:
			m_builderHow.setTitle(R.string.instructions);
			m_builderHow.setMessage(R.string.instructMessage1)
					.setNegativeButton(R.string.fdbk_close, null).show();

			break;
		
		// The profile and both high-score buttons reach this branch, so tapping them has no
		// effect.
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/* Disable the [Back] button */
	@Override
	public void onBackPressed() {
	}
}
