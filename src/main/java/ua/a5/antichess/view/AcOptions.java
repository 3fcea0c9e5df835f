/*
 * Fills the form from the stored preferences and writes each change straight back with its own
 * commit, so the game screens read the new value the next time they load it.
 */
package ua.a5.antichess.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import ua.a5.antichess.R;
import ua.a5.antichess.ai.AI;
import ua.a5.antichess.utils.UserPreferences;

/**
 * Options screen: piece colour, theme, difficulty, sound effects and the highlight of pieces
 * that can move. It shows the stored values and stores each change under the key the game reads.
 */
public class AcOptions extends Activity implements RadioGroup.OnCheckedChangeListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Buttons for levels 1 to 5 in order, so index i stands for level i + 1.
	 */
	private static final int[] DIFFICULTY_BUTTONS = {R.id.rb_difficulty1, R.id.rb_difficulty2,
			R.id.rb_difficulty3, R.id.rb_difficulty4, R.id.rb_difficulty5};

	private UserPreferences userPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_options);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		userPreferences = new UserPreferences(this);

		// Always 1 to 5, since the AI falls back to its default otherwise, which keeps difficulty
		// - 1 a valid index.
		int difficulty = AI.getStoredDifficulty(this);
		// Only a stored 1 selects black; 0 and the -1 of an unset key both select white.
		check(R.id.rg_piece_color, userPreferences.getIntPreference("OPTIONS_PIECE_COLOR") == 1
				? R.id.rb_black_piece : R.id.rb_white_piece);
		check(R.id.rg_theme, userPreferences.getIntPreference("OPTIONS_THEME") == AcStart.THEME_MARBLE
				? R.id.rb_theme_marble : R.id.rb_theme_wood);
		check(R.id.rg_difficulty, DIFFICULTY_BUTTONS[difficulty - 1]);
		// Sound effects start off when never set, while the highlight below starts on.
		check(R.id.cb_sound, userPreferences.getBooleanPreference("OPTIONS_SOUND_EFFECTS"));
		check(R.id.cb_backlight, userPreferences.getBooleanPreference("OPTIONS_HIGHLIGHT_AVAILABLE", true));
	}

	/**
	 * The state is set before the listener is added, here and in the check box overload, so
	 * filling the form stores nothing.
	 */
	private void check(int groupId, int buttonId) {
		RadioGroup group = (RadioGroup) findViewById(groupId);
		group.check(buttonId);
		group.setOnCheckedChangeListener(this);
	}

	private void check(int boxId, boolean checked) {
		CheckBox box = (CheckBox) findViewById(boxId);
		box.setChecked(checked);
		box.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (group.getId()) {
		case R.id.rg_piece_color:
			userPreferences.setIntPreferences("OPTIONS_PIECE_COLOR", checkedId == R.id.rb_black_piece ? 1 : 0);
			break;
		case R.id.rg_theme:
			userPreferences.setIntPreferences("OPTIONS_THEME", checkedId == R.id.rb_theme_marble
					? AcStart.THEME_MARBLE : AcStart.THEME_WOOD);
			break;
		case R.id.rg_difficulty:
			// Maps the checked button back to its level, e.g. rb_difficulty3 at index 2 stores 3.
			for (int i = 0; i < DIFFICULTY_BUTTONS.length; i++) {
				if (DIFFICULTY_BUTTONS[i] == checkedId) {
					userPreferences.setIntPreferences(AI.OPTIONS_DIFFICULTY, i + 1);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Any box other than cb_sound is taken as the highlight box.
		userPreferences.setBooleanPreference(button.getId() == R.id.cb_sound
				? "OPTIONS_SOUND_EFFECTS" : "OPTIONS_HIGHLIGHT_AVAILABLE", isChecked);
	}
}
