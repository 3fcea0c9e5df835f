/*
 * Loads the move and capture sounds once into one shared sound pool and plays one of them on
 * request.
 */
package ua.a5.antichess.utils;

import android.content.Context;
import android.media.SoundPool;

import ua.a5.antichess.R;

/**
 * Plays the game's sounds from res/raw: "SOUND_MOVE" for a move, "SOUND_TAKE" for a capture.
 */
public class AudioHelper {
	private static AudioHelper instance;
	private SoundPool soundPool;
	private int moveSound;
	private int takeSound;

	private AudioHelper(Context context) {
		// At most two sounds play at the same time.
		soundPool = new SoundPool.Builder().setMaxStreams(2).build();
		moveSound = soundPool.load(context, R.raw.move, 1);
		takeSound = soundPool.load(context, R.raw.take_1, 1);
	}

	/**
	 * The first caller's context loads the sounds; contexts passed later are ignored.
	 */
	public static AudioHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AudioHelper(context);
		}
		return instance;
	}

	public void playSound(String sound) {
		// Any name but "SOUND_TAKE" plays the move sound; both channels at full volume, no loop,
		// normal rate.
		soundPool.play("SOUND_TAKE".equals(sound) ? takeSound : moveSound, 1, 1, 1, 0, 1);
	}
}
