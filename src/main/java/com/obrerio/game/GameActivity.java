package com.obrerio.game;

// Plain stand-in for the game screen: the engine that would draw the game from the unpacked
// files is not rebuilt. It takes the two extras that EntryActivity hands on.

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class GameActivity extends Activity {
	public static final String TAG = "GameActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean bDebug = getIntent().getBooleanExtra("Debug", false);
		String strScheme = getIntent().getStringExtra("SchemeParam");
		Log.d(TAG, "Debug : " + bDebug + ", SchemeParam : " + strScheme);
	}
}
