/*
 * Robolectric tests for AccountActivity that drive its sign-in form through the signIn helper,
 * which fills the fields, taps the button and waits on the signing progress bar before reading the
 * message. They check refusals and errors. They check that a session lasts into a fresh activity
 * until sign-out. They also check that a signed-in round is stored under the user's mail, as seen
 * through Game and Table. The successful and wrong-password cases depend on the quiz server
 * answering game/auth.php.
 */
package hotgame.gg;

import static hotgame.gg.GameTest.until;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Jobs 10 to 12: signing in and out with the quiz server stand-in, and playing signed in. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private static String signIn(AccountActivity account, String mail, String password) throws Exception {
        account.editTextEmail.setText(mail);
        account.editTextPassword.setText(password);
        account.buttonSignIn.performClick();
        View progress = account.findViewById(R.id.constraintSigningProgressBar);
        // until also idles the main looper, so results posted to it can update the views before
        // the message is read.
        until(() -> progress.getVisibility() == View.INVISIBLE);
        return account.textViewSignMessage.getText().toString();
    }

    /**
     * Gives the visibility of the view with this id, used to tell which of the sign-in and
     * sign-out panels is shown.
     */
    private static int panel(AccountActivity account, int id) {
        return account.findViewById(id).getVisibility();
    }

    @Test
    public void signInRefusesEmptyFieldsWrongPairsAndAnUnreachableServer() throws Exception {
        AccountActivity account = Robolectric.setupActivity(AccountActivity.class);
        assertEquals(account.getString(R.string.account_mail_pass_needed), signIn(account, "player@example.com", ""));
        // The server's error text is shown as it comes: auth.php answers exactly this string for
        // an unknown mail or a wrong password.
        assertEquals("Wrong mail or password", signIn(account, "player@example.com", "wrong"));

        // gameApi is private, so reflection swaps in a Retrofit client whose host is under
        // .invalid, a name that never resolves, which makes the sign-in call fail as a network
        // error.
        Field api = AccountActivity.class.getDeclaredField("gameApi");
        api.setAccessible(true);
        api.set(account, new Retrofit.Builder().baseUrl("https://unreachable.invalid/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(GameApi.class));
        assertEquals(account.getString(R.string.account_error), signIn(account, "player@example.com", "secret"));
        // After a failed sign-in the form stays up and the sign-out panel stays hidden.
        assertEquals(View.VISIBLE, panel(account, R.id.constraintSignIn));
        assertEquals(View.GONE, panel(account, R.id.constraintSignOut));
    }

    @Test
    public void signInShowsTheMailUntilSignOut() throws Exception {
        signIn(Robolectric.setupActivity(AccountActivity.class), "player@example.com", "secret");
        // A second, fresh activity shows the sign-out panel and the mail, so the session must be
        // kept outside the first activity's fields.
        AccountActivity reopened = Robolectric.setupActivity(AccountActivity.class);
        assertEquals(View.VISIBLE, panel(reopened, R.id.constraintSignOut));
        assertEquals(View.GONE, panel(reopened, R.id.constraintSignIn));
        assertEquals("player@example.com", reopened.textViewEmail.getText().toString());

        reopened.buttonSignOut.performClick();
        assertEquals(View.VISIBLE, panel(reopened, R.id.constraintSignIn));
        assertEquals(View.GONE, panel(reopened, R.id.constraintSignOut));
        // Sign-out stores an empty string rather than removing the key; a removed key would read
        // back as the null default here and fail the check.
        assertEquals("", reopened.getSharedPreferences("User", 0).getString("user_session_id", null));
    }

    @Test
    public void signedInPlaySavesTheResultUnderTheMail() throws Exception {
        signIn(Robolectric.setupActivity(AccountActivity.class), "player@example.com", "secret");
        // GameTest's helpers start a round and wait for the first question, and a wrong pick ends
        // it at once.
        Game game = GameTest.start().get();
        GameTest.pick(game, false).performClick();
        assertEquals(game.getString(R.string.ended_by_loosing), GameTest.endMessage(game));

        // That round is the only result this test saves, so it is the table's first row, labelled
        // with the signed-in mail rather than the empty mail of an unsigned round.
        LinearLayout rows = Robolectric.setupActivity(Table.class).findViewById(R.id.linLayout);
        assertEquals("player@example.com", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewMail)).getText().toString());
    }
}
