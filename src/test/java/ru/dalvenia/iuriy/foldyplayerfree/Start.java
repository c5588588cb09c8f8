/*
 * Launches MainActivity under Robolectric, runs a Host built beforehand, then prints the header
 * text followed by each list row's text, in order.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dalvenia.iyriy.foldy_player_free.R;

/**
 * The start, not a test: launches MainActivity on Robolectric, the host here, and prints what its
 * screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host host = new Host();
        // setup() drives the activity through create, start and resume, so its views exist before
        // they are looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();
        System.out.println(((TextView) activity.findViewById(R.id.header)).getText());
        ListView list = (ListView) activity.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Passing null asks the adapter for a fresh row view at each position; the cast
            // requires every row to be a TextView, and an empty list prints nothing.
            System.out.println(((TextView) list.getAdapter().getView(i, null, list)).getText());
        }
    }
}
