/*
 * Checks the screens reached from the drawer and how MainActivity follows stored settings. open
 * launches MainActivity, taps a drawer item and takes the intent the activity started. It verifies
 * the intent's target class, then builds that screen from the same intent. The settings tests seed
 * or read the mysettings preferences directly. The MainActivity tests seed them before launch and
 * check the start screen, roots and popups that result.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.dalvenia.iyriy.foldy_player_free.R;

/** The settings, about and buy screens, and what MainActivity takes from the settings. */
public class ScreensTest extends PlayerTestBase {

    private <T extends Activity> T open(Class<T> screen, int drawerItem) {
        launch();
        drawer(drawerItem);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the captured intent because Robolectric records started
        // activities without starting them.
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        host.run();
        return opened;
    }

    private boolean checked(Activity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    private String shown(Activity screen) {
        // The about and buy screens are a single TextView, the first child of the content frame.
        return ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void settingsShowTheStoredValuesAndSaveStoresThem() {
        prefs().edit().putBoolean("KEY_CHECKBOX_POPUP", false).putBoolean("KEY_NONSTANDARD_SD", true)
                .putInt("KEY_SPINNER_START_SCREEN", 0).putString("KEY_STRING_START_FOLDER", music.getPath()).apply();
        SettingsActivity settings = open(SettingsActivity.class, R.id.menu_settings);
        assertFalse(checked(settings, R.id.checkBoxPopup));
        assertTrue(checked(settings, R.id.checkBoxNonstandardSD));
        assertEquals(0, ((Spinner) settings.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals(music.getPath(), ((EditText) settings.findViewById(R.id.editText)).getText().toString());
        // The click flips the box from its stored unchecked state to checked, and that value is
        // then saved.
        click(settings.findViewById(R.id.checkBoxChangeMemory));
        ((Spinner) settings.findViewById(R.id.spinner)).setSelection(1);
        // Lets the selection callback that setSelection posts arrive before saving.
        host.run();
        ViewGroup form = (ViewGroup) settings.findViewById(R.id.checkBoxPopup).getParent();
        // The save control is the last child of the layout holding the popup check box.
        click(form.getChildAt(form.getChildCount() - 1));
        assertEquals("Saved", toast());
        assertTrue(settings.isFinishing());
        assertTrue(prefs().getBoolean("KEY_CHECKBOX_CHANGE_MEMORY", false));
        assertEquals(1, prefs().getInt("KEY_SPINNER_START_SCREEN", 0));
        // Untouched fields are saved as shown, so the stored false for popups survives.
        assertFalse(prefs().getBoolean("KEY_CHECKBOX_POPUP", true));
    }

    @Test
    public void settingsDefaultsAreStoredOnBack() {
        // With no stored values the form shows its defaults, and Back saves them.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        host.run();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertTrue(prefs().getBoolean("KEY_CHECKBOX_POPUP", false));
        assertFalse(prefs().getBoolean("KEY_CHECKBOX_CHANGE_MEMORY", true));
        assertFalse(prefs().getBoolean("KEY_NONSTANDARD_SD", true));
        assertTrue(prefs().getBoolean("KEY_CHECKBOX_PAUSE", false));
        assertEquals(1, prefs().getInt("KEY_SPINNER_START_SCREEN", 0));
        assertEquals("/", prefs().getString("KEY_STRING_START_FOLDER", null));
    }

    @Test
    public void mainActivityStartsOnAllSongsWithSwappedMemoryAndNoPopups() {
        mediaStore("Blue", "Rain");
        prefs().edit().putInt("KEY_SPINNER_START_SCREEN", 0).putBoolean("KEY_CHECKBOX_CHANGE_MEMORY", true)
                .putBoolean("KEY_CHECKBOX_POPUP", false).apply();
        launch();
        // Start screen 0 opens All songs, which lists both titles at once.
        assertEquals(asList("Blue", "Rain"), rows());
        drawer(R.id.menu_folders);
        tap(1);
        // With memory swapped, row 1 of the storage menu opens /mnt/ instead of the storage
        // directory.
        assertEquals(" /mnt/", text(R.id.header));
        tap(0);
        tap(2);
        tap(1);
        // After going up, row 2 leads to the directory holding Music; row 1 there is Music and row
        // 3 is 1.mp3.
        tap(3);
        assertPlaying(one);
        // With popups off, playing a song shows no toast at all.
        assertNull(toast());
    }

    @Test
    public void mainActivityStartsInTheStartFolderWithNonstandardSdAndNoPauseOnUnplug() {
        prefs().edit().putString("KEY_STRING_START_FOLDER", music.getPath()).putBoolean("KEY_NONSTANDARD_SD", true)
                .putBoolean("KEY_CHECKBOX_PAUSE", false).apply();
        launch();
        assertEquals(" " + music, text(R.id.header));
        // The nonstandard-SD flag sets the secondary root to /storage/.
        assertEquals("/storage/", activity.secondaryRoot);
        tap(3);
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // With pause-on-unplug off, the unplug broadcast leaves 1.mp3 playing.
        assertPlaying(one);
    }

    @Test
    public void aMissingStartFolderFallsBackToTheStorageMenu() {
        prefs().edit().putString("KEY_STRING_START_FOLDER", music.getPath() + "/gone").apply();
        launch();
        // A start folder that no longer exists gives a toast and falls back to the storage menu.
        assertEquals("The default folder does not exist", toast());
        assertEquals(asList("/", "Local", "SD"), rows());
    }

    @Test
    public void aboutBuyAndRateOpenFromTheDrawer() {
        assertEquals(app.getString(R.string.about), shown(open(AboutActivity.class, R.id.menu_about)));
        assertEquals(app.getString(R.string.buy), shown(open(BuyActivity.class, R.id.menu_buy)));
        drawer(R.id.menu_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate starts an ACTION_VIEW intent at the app's store page.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.foldy_player_free"), rate.getData());
    }
}
