/*
 * Shows the fixed activity_buy layout when created and does nothing more: it reads no intent
 * extras, keeps no state and handles no input.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.dalvenia.iyriy.foldy_player_free.R;

/**
 * Static screen; it only tells where the full version is sold, from the activity_buy layout.
 */
public class BuyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
    }
}
