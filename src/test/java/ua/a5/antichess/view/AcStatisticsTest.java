/*
 * Checks the statistics screen against stored results. Results are saved through
 * StatisticController for difficulties 1 and 4. The controller's static instance is then reset so
 * that a new screen has to read the results back from storage. Finally, pressing the screen's
 * clear button and confirming the dialog must empty both that screen's table and the stored
 * values.
 */
package ua.a5.antichess.view;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ua.a5.antichess.AppTest;
import ua.a5.antichess.R;
import ua.a5.antichess.game.controller.StatisticController;

public class AcStatisticsTest extends AppTest {

    /**
     * Builds the row text "wins draws losses percent" from the views whose ids are formed as
     * tv_<column>_<difficulty> (tv_wins_1, tv_draws_1, ...) and looked up by name through
     * getIdentifier. The trim drops the space after the last column, giving for example "3 2 5
     * 40.00".
     */
    private static String row(AcStatistics screen, int difficulty) {
        StringBuilder s = new StringBuilder();
        for (String column : new String[] {"wins", "draws", "losses", "wins_percent"}) {
            int id = screen.getResources().getIdentifier("tv_" + column + "_" + difficulty, "id", screen.getPackageName());
            s.append(((TextView) screen.findViewById(id)).getText()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void theTableShowsEachDifficultysResultsAndClears() throws Exception {
        AcStatistics first = Robolectric.buildActivity(AcStatistics.class).setup().get();
        // Before anything is saved, each count shows "-" and the percentage shows 0.
        assertEquals("- - - 0", row(first, 1));
        StatisticController results = StatisticController.getInstance(first);
        for (int i = 0; i < 3; i++) results.saveResult(1, true, false, false);
        for (int i = 0; i < 2; i++) results.saveResult(1, false, true, false);
        for (int i = 0; i < 5; i++) results.saveResult(1, false, false, true);
        // The three booleans select win, draw or loss, as the rows below confirm. This single loss
        // at difficulty 4 must appear only in row 4, while difficulty 2 gets nothing and must stay
        // empty.
        results.saveResult(4, false, false, true);

        // A new start of the app reads what was stored.
        set(StatisticController.class, null, "instance", null);
        // Built after the reset, so the table can only show what storage holds.
        AcStatistics screen = Robolectric.buildActivity(AcStatistics.class).setup().get();
        assertEquals("3 2 5 40.00", row(screen, 1));
        assertEquals("- - 1 0", row(screen, 4));
        assertEquals("- - - 0", row(screen, 2));

        // The screen opened again clears its own table; the one left before is not touched.
        AcStatistics again = Robolectric.buildActivity(AcStatistics.class).setup().get();
        again.findViewById(R.id.btClearStatistic).performClick();
        // Lets the click's work finish so the confirmation dialog exists before it is fetched.
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the clearing before any row is read.
        settle();
        assertEquals("- - - 0", row(again, 1));
        assertEquals("- - - 0", row(again, 4));
        // The earlier screen keeps its old text, since only the views of the screen that was
        // cleared are updated.
        assertEquals("3 2 5 40.00", row(screen, 1));
        // What is stored is cleared too, so a new start shows no results.
        assertEquals(Integer.valueOf(0), preferences.getHashMap().get("1_wins"));
        assertEquals(Integer.valueOf(0), preferences.getHashMap().get("4_losses"));
    }
}
