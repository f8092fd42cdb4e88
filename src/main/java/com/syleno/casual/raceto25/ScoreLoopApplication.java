package com.syleno.casual.raceto25;

import android.app.Application;

/**
 * The application class that the manifest names; MainMenu casts getApplication() to it.
 */
public class ScoreLoopApplication extends Application {
}
