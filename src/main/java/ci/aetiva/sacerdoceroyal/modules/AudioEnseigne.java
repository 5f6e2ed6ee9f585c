/*
 * Differs from MainActivity only in switching straight to drawer position 2 once the parent's
 * onCreate has built the screen.
 */
package ci.aetiva.sacerdoceroyal.modules;

import android.os.Bundle;

import ci.aetiva.sacerdoceroyal.MainActivity;

/**
 * Opened from the playback notification: the main screen showing the audio teachings (position 2).
 */
public class AudioEnseigne extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		displayView(2);
	}
}
