/*
 * Robolectric tests for the start menu, the info screen and the results table. Each menu button is
 * checked by the class of the activity its click starts. The info screen is checked by its text
 * and its X button. The table is checked by the rows it builds from results written through DB
 * beforehand.
 */
package hotgame.gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 2 and 9: the start menu, the info screen and the results table. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clicks the button, then compares the class name in the intent that the shadow recorded as
     * started with the expected screen.
     */
    private static void assertOpens(Activity from, int buttonId, Class<?> screen) {
        from.findViewById(buttonId).performClick();
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        assertOpens(main, R.id.startButton, Game.class);
        // Starting a game shows the spinner. Pausing and resuming the menu hides it again, so it
        // is gone once the player returns.
        assertEquals(View.VISIBLE, main.horizontalSpinner.getVisibility());
        controller.pause().resume();
        assertEquals(View.INVISIBLE, main.horizontalSpinner.getVisibility());

        assertOpens(main, R.id.resultButton, Table.class);
        assertOpens(main, R.id.infoButton, InfoActivity.class);
        assertOpens(main, R.id.accountButton, AccountActivity.class);
        main.exitButton.performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void infoShowsTheGameAndCloses() {
        InfoActivity info = Robolectric.setupActivity(InfoActivity.class);
        ArrayList<View> shown = new ArrayList<>();
        info.getWindow().getDecorView().findViewsWithText(shown, info.getString(R.string.info_text),
                View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view in the window carries the info text.
        assertEquals(1, shown.size());
        info.findViewById(R.id.xButton).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void tableShowsTheTenBestHighestFirstInAlternatingRows() {
        DB db = new DB(Robolectric.setupActivity(MainActivity.class));
        // Twelve results, 0 to 11, each with its own timestamp, so a ten-row table has to drop the
        // two lowest.
        for (int result = 0; result < 12; result++) db.addLine(1_700_000_000_000L + result, result);
        // The DB is closed before Table opens its own.
        db.closeDB();

        Table table = Robolectric.setupActivity(Table.class);
        LinearLayout rows = table.findViewById(R.id.linLayout);
        // Worked through: row 0 reads "1." and 11, row 9 reads "10." and 2, and results 0 and 1
        // are left out.
        assertEquals(10, rows.getChildCount());
        for (int i = 0; i < 10; i++) {
            View row = rows.getChildAt(i);
            assertEquals((i + 1) + ".", ((TextView) row.findViewById(R.id.textViewNum)).getText().toString());
            assertEquals("" + (11 - i), ((TextView) row.findViewById(R.id.textViewResult)).getText().toString());
            int background = ((ColorDrawable) row.getBackground()).getColor();
            // Rows alternate from white at the top: row 0 is 0xFFFFFFFF, row 1 is 0xFFEEEEEE, and
            // so on.
            assertEquals(i % 2 == 0 ? 0xFFFFFFFF : 0xFFEEEEEE, background);
        }
        table.findViewById(R.id.xButton).performClick();
        // The table's X button finishes the screen.
        assertTrue(table.isFinishing());
    }
}
