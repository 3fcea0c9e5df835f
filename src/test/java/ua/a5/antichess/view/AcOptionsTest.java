/*
 * Checks AcOptions against stored preferences and the AcStart screen. A game screen is started
 * first, and a separate options screen is built and its default selections checked. Clicks on the
 * options must change the stored values. The game screen is then paused and resumed, and its board
 * drawable, piece drawables and move highlighting must show those values. Finally, a fresh options
 * screen must show the stored choices as selected.
 */
package ua.a5.antichess.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ua.a5.antichess.AppTest;
import ua.a5.antichess.R;
import ua.a5.antichess.ai.AI;
import ua.a5.antichess.game.model.Board;
import ua.a5.antichess.game.model.CellName;

public class AcOptionsTest extends AppTest {

    private static boolean checked(AcOptions options, int id) {
        return ((CompoundButton) options.findViewById(id)).isChecked();
    }

    @Test
    public void eachChangeIsStoredAndTheGameScreenAppliesIt() {
        // The game screen exists before any option changes, so the later pause().resume() is what
        // must bring the changes onto it.
        ActivityController<AcStart> game = Robolectric.buildActivity(AcStart.class).setup();
        settle();
        AcOptions options = Robolectric.buildActivity(AcOptions.class).setup().get();
        assertTrue(checked(options, R.id.rb_white_piece));
        assertTrue(checked(options, R.id.rb_theme_wood));
        assertTrue(checked(options, R.id.rb_difficulty1));
        assertFalse(checked(options, R.id.cb_sound));
        assertTrue(checked(options, R.id.cb_backlight));

        // Selects the marble theme and difficulty 4, turns sound on and turns the checked
        // backlight box off.
        for (int id : new int[] {R.id.rb_theme_marble, R.id.rb_difficulty4, R.id.cb_sound, R.id.cb_backlight}) {
            options.findViewById(id).performClick();
        }
        assertEquals(1, preferences.getIntPreference("OPTIONS_THEME"));
        assertEquals(4, preferences.getIntPreference(AI.OPTIONS_DIFFICULTY));
        assertTrue(preferences.getBooleanPreference("OPTIONS_SOUND_EFFECTS"));
        // true is passed as the default, so only a stored false passes this check.
        assertFalse(preferences.getBooleanPreference("OPTIONS_HIGHLIGHT_AVAILABLE", true));

        game.pause().resume();
        settle();
        AcStart start = game.get();
        assertEquals(R.drawable.board_wood_large_marble,
                shadowOf(((ImageView) start.findViewById(R.id.board)).getDrawable()).getCreatedFromResId());
        assertEquals("white_rook_marble", start.getResources().getResourceEntryName(
                Board.getInstance().getCell(CellName.a1).getPieceDrawableId()));
        assertEquals("black_king_marble", start.getResources().getResourceEntryName(
                Board.getInstance().getCell(CellName.e8).getPieceDrawableId()));
        // With highlighting off, e2's selection view stays invisible.
        assertEquals(android.view.View.INVISIBLE, start.findViewById(R.id.e2selection).getVisibility());

        options.findViewById(R.id.rb_black_piece).performClick();
        // Black is stored as 1 under OPTIONS_PIECE_COLOR.
        assertEquals(1, preferences.getIntPreference("OPTIONS_PIECE_COLOR"));
        AcOptions again = Robolectric.buildActivity(AcOptions.class).setup().get();
        assertTrue(checked(again, R.id.rb_black_piece));
        assertTrue(checked(again, R.id.rb_theme_marble));
        assertTrue(checked(again, R.id.rb_difficulty4));
    }
}
