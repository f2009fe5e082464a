/*
 * Stand-in for the game's own activity (the host app and its engine), which can't be had here.
 * mitanor.json's "activity" names it; it only shows that the game is running.
 */
package com.mitanor.downloadzip.stubs;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GameActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("The game is running.");
        setContentView(text);
    }
}
