/*
 * Shows the about screen: on creation the activity just inflates its layout and adds no behaviour
 * of its own.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.dalvenia.iyriy.foldy_player_free.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
