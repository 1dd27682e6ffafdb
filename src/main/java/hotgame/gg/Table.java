/*
 * Lists saved game results from DB as inflated rows showing the rank, score, date and mail. The
 * list stops after ten rows, the backgrounds alternate, and the x button closes the screen.
 */
package hotgame.gg;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Table extends AppCompatActivity{

    String LOG_TAG = "Table Logs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);

        DB db = new DB(this);
        int[] color = new int[2];
        color[0] = Color.parseColor("#eeeeee");
        color[1] = Color.parseColor("#FFFFFF");
        LinearLayout linLayout = findViewById(R.id.linLayout);
        LayoutInflater inflater = getLayoutInflater();

        // A null cursor is handled by listing nothing; a non-null one is closed once the rows are
        // read.
        Cursor c = db.getResults();

        // Rank shown on each row, starting at 1; it also picks the background, so rows 1, 3 and 5
        // get color[1] and rows 2, 4 and 6 get color[0].
        int i = 1;
        if (c != null) {
            if (c.moveToFirst()) {

                // определяем номера столбцов по имени в выборке
                int timeColIndex = c.getColumnIndex("time");
                int resultColIndex = c.getColumnIndex("result");
                int mailColIndex = c.getColumnIndex("user_mail");

                do {
                    // Game.endGame stores this as System.currentTimeMillis, so it becomes a Date
                    // directly.
                    long mseconds = c.getLong(timeColIndex);
                    Date time = new Date(mseconds);
                    int result = c.getInt(resultColIndex);
                    String user_mail = c.getString(mailColIndex);

                    Log.d(LOG_TAG,
                            i+ ". Mail: " + user_mail);
                    View item = inflater.inflate(R.layout.line, linLayout, false);

                    ((TextView)item.findViewById(R.id.textViewNum)).setText(i + ".");
                    ((TextView)item.findViewById(R.id.textViewResult)).setText(result + "");
                    // Formats the time in the device's default time zone.
                    SimpleDateFormat simpleDateFormat = new
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    ((TextView)item.findViewById(R.id.textViewDate)).
                            setText(simpleDateFormat.format(time));
                    ((TextView)item.findViewById(R.id.textViewMail)).setText(user_mail);
                    // Uses the rank before the increment below.
                    item.setBackgroundColor(color[i % 2]);
                    linLayout.addView(item);
                    i++;

                    // переход на следующую строку
                    // а если следующей нет (текущая - последняя), то false - выходим из цикла
                } while (c.moveToNext() && i <= 10);
            }
            c.close();
        }

        Button xButton = findViewById(R.id.xButton);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
