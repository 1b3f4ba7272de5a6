/*
 * Shows the info screen by inflating activity_info as its content. Unlike the main screen, it has
 * no code of its own, so it holds no state to restore or release.
 */
package zenmevia.life.audiotester;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The info screen opened from the options menu: the app's name and a short text about it.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }
}
