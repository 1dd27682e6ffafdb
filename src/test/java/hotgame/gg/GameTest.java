/*
 * Robolectric tests for the Game screen that play rounds against the quiz server, which serves
 * each session its items in a fixed order: Red circle, Blue square, a message, then Green triangle
 * and Yellow diamond. The static helpers, also used by AccountActivityTest, start a round. They
 * wait by idling the main looper while Game's loader thread fetches. They pick a right or wrong
 * answer by comparing button text with game[4], which holds the right answer. Each test reads
 * Game's fields directly and ends with controller.pause(), which ends the round and stops the
 * loader thread.
 */
package hotgame.gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 3 to 8: rounds of Game against the quiz server stand-in (README). */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /** Runs the main looper until the condition holds, while the loader works on its own thread. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The 20-second limit fails the test with "timed out" instead of letting a condition that
        // never holds hang the run.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the tasks posted to the main looper, such as the loader's results, so
            // the condition can change between checks; the short sleep gives the loader thread
            // time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static ActivityController<Game> start() throws InterruptedException {
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        // The first question counts as shown once the progress bar has turned invisible.
        until(() -> questionShown(controller.get()));
        return controller;
    }

    static boolean questionShown(Game game) {
        return game.progressBar.getVisibility() == View.INVISIBLE;
    }

    static Button pick(Game game, boolean right) {
        for (Button button : game.buttons) {
            // Only enabled buttons count, so answers hidden by the half hint are never picked.
            // With right false, this returns the first enabled wrong answer.
            if (button.isEnabled() && button.getText().toString().equals(game.game[4]) == right) return button;
        }
        // Reached when no enabled button matches, for example while every answer button is
        // disabled.
        throw new AssertionError("no such answer");
    }

    static String endMessage(Game game) {
        // Fails unless the end block is visible, so the message is only read after the round has
        // ended.
        assertEquals(View.VISIBLE, game.endGameBlock.getVisibility());
        return ((TextView) game.findViewById(R.id.textViewEndMessage)).getText().toString();
    }

    @Test
    public void rightPickScoresWrongPickEndsAndSavesTheRound() throws Exception {
        ActivityController<Game> controller = start();
        Game game = controller.get();
        assertEquals("Red circle", game.game[4]);
        // A right pick adds a point at once, then the second question follows.
        pick(game, true).performClick();
        assertEquals("1", game.countTextView.getText().toString());
        until(() -> questionShown(game));
        assertEquals("Blue square", game.game[4]);

        pick(game, false).performClick();
        assertEquals(game.getString(R.string.ended_by_loosing), endMessage(game));
        assertEquals("1", game.textViewResultNum.getText().toString());
        // The wrong pick saved the round with its result of 1 and an empty user_mail, since no one
        // is signed in.
        Cursor saved = new DB(game).getResults();
        assertTrue(saved.moveToFirst());
        assertEquals(1, saved.getInt(saved.getColumnIndex("result")));
        assertEquals("", saved.getString(saved.getColumnIndex("user_mail")));
        saved.close();

        // Restart hides the end block and begins again at Red circle with the count back at 0.
        game.buttonRestart.performClick();
        assertEquals(View.GONE, game.endGameBlock.getVisibility());
        until(() -> questionShown(game));
        assertEquals("Red circle", game.game[4]);
        assertEquals("0", game.countTextView.getText().toString());
        game.buttonExit.performClick();
        assertTrue(game.isFinishing());
        // Pausing ends the round and stops its loader, so no thread runs on after the test.
        controller.pause();
    }

    @Test
    public void lastSecondsTurnRedWithATickAndTimeOutEndsTheRound() throws Exception {
        ActivityController<Game> controller = start();
        Game game = controller.get();
        // The countdown starts at 15. idleFor moves the main looper's clock ahead, so the seconds
        // pass without real waiting; 5 seconds in, the text is still black and no tick has played.
        assertEquals("15", game.timerTextView.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(game.getColor(R.color.colorBlack), game.timerTextView.getCurrentTextColor());
        assertFalse(shadowOf(game.sp).wasResourcePlayed(R.raw.tic));

        // At 13 seconds in, with 2 left, the text has turned red and the tic sound has played,
        // while the round still goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(game.getColor(R.color.colorRed), game.timerTextView.getCurrentTextColor());
        assertTrue(shadowOf(game.sp).wasResourcePlayed(R.raw.tic));
        assertEquals(View.GONE, game.endGameBlock.getVisibility());

        // At 16 seconds the 15 have run out: the round ended by time and the timer shows 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(game.getString(R.string.ended_by_time), endMessage(game));
        assertEquals("0", game.timerTextView.getText().toString());
        controller.pause();
    }

    @Test
    public void halfHidesTwoWrongAnswersAndNextSkipsForAPointOnceARound() throws Exception {
        ActivityController<Game> controller = start();
        Game game = controller.get();
        // Half must hide exactly two buttons, each disabled and each a wrong answer, and is then
        // disabled for the rest of the round.
        game.halfButton.performClick();
        int hidden = 0;
        for (Button button : game.buttons) {
            if (button.getVisibility() == View.INVISIBLE) {
                hidden++;
                assertFalse(button.isEnabled());
                assertNotEquals(game.game[4], button.getText().toString());
            }
        }
        assertEquals(2, hidden);
        assertFalse(game.halfButton.isEnabled());

        // Next skips the question for a point and is then disabled. The new question enables every
        // button again, including the two that half hid.
        game.nextButton.performClick();
        assertEquals("1", game.countTextView.getText().toString());
        assertFalse(game.nextButton.isEnabled());
        until(() -> questionShown(game));
        assertEquals("Blue square", game.game[4]);
        for (Button button : game.buttons) assertTrue(button.isEnabled());
        controller.pause();
    }

    @Test
    public void halfAndNextTakeNoEffectUntilAQuestionIsLive() throws Exception {
        ActivityController<Game> controller = start();
        Game game = controller.get();
        // Waits until the loader has put the next question into dataResource, its slot.
        until(() -> game.dataResource.is_ready());
        synchronized (game.dataResource) { // the loader can't fill the slot meanwhile
            pick(game, true).performClick(); // Blue square, from the slot
            pick(game, true).performClick(); // the message is still loading
        }
        // A half tap that froze the screen would leave the test hung: end the run instead.
        Thread watchdog = new Thread(() -> {
            // If still asleep after 20 seconds, halt ends the JVM at once, without shutdown hooks.
            // The interrupt after the half tap wakes it into the empty catch instead, and the
            // thread ends.
            try { Thread.sleep(20_000); Runtime.getRuntime().halt(1); } catch (InterruptedException e) { }
        });
        watchdog.start();
        // With the message still loading and no question live, half and next must change nothing:
        // the count stays 2 and both stay enabled for later.
        game.halfButton.performClick();
        watchdog.interrupt();
        game.nextButton.performClick();
        assertEquals("2", game.countTextView.getText().toString());
        assertTrue(game.halfButton.isEnabled() && game.nextButton.isEnabled());

        // Closing the message brings Green triangle, and the loader then fills the slot with
        // Yellow diamond.
        until(() -> game.messageBlock.getVisibility() == View.VISIBLE);
        game.buttonMessageClose.performClick();
        until(() -> questionShown(game) && game.dataResource.is_ready());
        synchronized (game.dataResource) {
            pick(game, true).performClick(); // Yellow diamond, from the slot
            game.nextButton.performClick(); // the next one is still loading
        }
        // Next skipped Yellow diamond for a point, 4 in all. With the following question not yet
        // loaded, every answer button is disabled.
        for (Button button : game.buttons) assertFalse(button.isEnabled());
        assertEquals("4", game.countTextView.getText().toString());
        controller.pause();
    }

    @Test
    public void leavingARoundStopsTheLoaderThread() throws Exception {
        ActivityController<Game> controller = start();
        Game game = controller.get();
        // This round's loader thread is kept here so it can be joined after the round ends.
        Thread loader = game.thread;
        game.xButton.performClick();
        assertEquals(game.getString(R.string.ended_by_user), endMessage(game));
        // join waits up to 5 seconds; a loader still alive after that fails the test.
        loader.join(5_000);
        assertFalse(loader.isAlive());

        game.buttonRestart.performClick();
        until(() -> questionShown(game));
        // Pausing a live round ends it as ended by pausing. The field is read again here, and that
        // thread must be stopped as well.
        controller.pause();
        assertEquals(game.getString(R.string.ended_by_pausing), endMessage(game));
        assertFalse(game.thread.isAlive());
    }

    @Test
    public void serverMessageShowsAndClosingItBringsTheNextQuestion() throws Exception {
        ActivityController<Game> controller = start();
        Game game = controller.get();
        pick(game, true).performClick();
        until(() -> questionShown(game));
        pick(game, true).performClick();
        until(() -> game.messageBlock.getVisibility() == View.VISIBLE);
        assertEquals("New pictures come every week!", game.messageTextView.getText().toString());
        assertNotNull(game.imageMessage.getDrawable());

        game.buttonMessageClose.performClick();
        assertEquals(View.GONE, game.messageBlock.getVisibility());
        until(() -> questionShown(game));
        assertEquals("Green triangle", game.game[4]);
        controller.pause();
    }

    @Test
    public void serverErrorsShowTheReloadBlockAndReloadTriesAgain() throws Exception {
        // The stand-in answers {"error": ...} for a user session that it never issued.
        Robolectric.setupActivity(MainActivity.class).getSharedPreferences("User", 0).edit()
                .putString("user_session_id", "never-issued").commit();
        Game game = Robolectric.setupActivity(Game.class);
        until(() -> game.loadProblemBlock.getVisibility() == View.VISIBLE);
        // No question reaches game, and the answer buttons stay disabled.
        assertNull(game.game);

        assertFalse(game.buttons[0].isEnabled());
        // Reload is tapped only once the loader's next failure sits in the slot.
        until(() -> game.dataResource.is_ready());
        game.buttonReload.performClick();
        // The retries wait for the loader's next failures without blocking the screen.
        assertEquals(View.GONE, game.loadProblemBlock.getVisibility());
        until(() -> game.loadProblemBlock.getVisibility() == View.VISIBLE);
        assertNull(game.game);
        // The loader waits with its next failure until the slot is emptied; ending the round ends it.
        until(() -> game.thread.getState() == Thread.State.WAITING);
        game.xButton.performClick();
        game.thread.join(5_000);
        // After the X tap, the loader must end within 5 seconds rather than stay waiting.
        assertFalse(game.thread.isAlive());
    }
}
