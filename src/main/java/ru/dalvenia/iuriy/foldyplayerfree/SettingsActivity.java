/*
 * Edits the player's preferences stored in the private file mysettings. onCreate binds the four
 * checkboxes, the start-screen spinner and the start-folder field, then loadSettings fills them
 * from stored values or defaults. Leaving the screen by back or by the save button writes every
 * control back with one apply. A selection listener copies the spinner position into startScreen,
 * and that field, not the spinner, is what gets saved.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ru.dalvenia.iyriy.foldy_player_free.R;

public class SettingsActivity extends AppCompatActivity {

    CheckBox checkBoxPopup;
    CheckBox checkBoxChangeMemory;
    CheckBox checkBoxNonstandardSd;
    CheckBox checkBoxPause;
    Spinner startScreenSpinner;
    EditText startFolderEdit;
    SharedPreferences prefs;
    public SharedPreferences themePrefs;
    final String keyPopup = "KEY_CHECKBOX_POPUP";
    final String keyPause = "KEY_CHECKBOX_PAUSE";
    final String keyChangeMemory = "KEY_CHECKBOX_CHANGE_MEMORY";
    final String keyNonstandardSd = "KEY_NONSTANDARD_SD";
    final String keySpinnerStartScreen = "KEY_SPINNER_START_SCREEN";
    final String keyStartFolder = "KEY_STRING_START_FOLDER";
    public boolean popupEnabled;
    public boolean changeMemoryEnabled;
    public boolean nonstandardSdEnabled;
    public boolean pauseEnabled;
    public int startScreen;
    public String startFolder;
    /**
     * Start folder used when none has been saved: the filesystem root.
     */
    private String defaultFolder = "/";


    /**
     * Must run after the views are bound in onCreate. Boxes are only set to checked here, never
     * unchecked, so a stored false relies on the box starting unchecked. Defaults: popup and pause
     * on, memory change and nonstandard SD off, spinner index 1.
     */
    private void loadSettings() {
        SharedPreferences loadPrefs = getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        popupEnabled = loadPrefs.getBoolean(keyPopup, true);
        changeMemoryEnabled = loadPrefs.getBoolean(keyChangeMemory, false);
        nonstandardSdEnabled = loadPrefs.getBoolean(keyNonstandardSd, false);
        pauseEnabled = loadPrefs.getBoolean(keyPause, true);
        if (popupEnabled) {
            checkBoxPopup.setChecked(true);
        }
        if (changeMemoryEnabled) {
            checkBoxChangeMemory.setChecked(true);
        }
        if (nonstandardSdEnabled) {
            checkBoxNonstandardSd.setChecked(true);
        }
        if (pauseEnabled) {
            checkBoxPause.setChecked(true);
        }
        // The listener set in onCreate copies the selected index into startScreen, which
        // onBackPressed saves.
        startScreenSpinner.setSelection(loadPrefs.getInt(keySpinnerStartScreen, 1));
        startFolder = loadPrefs.getString(keyStartFolder, defaultFolder);
        startFolderEdit.setText(startFolder);
    }

    /**
     * Save button handler: the saving is done in onBackPressed, which also finishes the activity.
     * The toast then uses the application context so it is not tied to the closing screen.
     */
    public void OnSave(View view) {
        onBackPressed();
        Toast.makeText(getApplicationContext(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
    }

    /**
     * Back always saves, so any way of leaving keeps the edits. apply writes in the background and
     * does not delay super finishing the activity.
     */
    @Override
    public void onBackPressed() {
        prefs = getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // The folder is stored as typed, without any check.
        startFolder = String.valueOf(startFolderEdit.getText());
        ed.putString(keyStartFolder, startFolder);
        if (checkBoxPopup.isChecked()) {
            ed.putBoolean(keyPopup, true);
        } else {
            ed.putBoolean(keyPopup, false);
        }
        if (checkBoxChangeMemory.isChecked()) {
            ed.putBoolean(keyChangeMemory, true);
        } else {
            ed.putBoolean(keyChangeMemory, false);
        }
        if (checkBoxNonstandardSd.isChecked()) {
            ed.putBoolean(keyNonstandardSd, true);
        } else {
            ed.putBoolean(keyNonstandardSd, false);
        }
        if (checkBoxPause.isChecked()) {
            ed.putBoolean(keyPause, true);
        } else {
            ed.putBoolean(keyPause, false);
        }
        // Saved from the field the spinner listener keeps; the spinner itself is not read here.
        ed.putInt(keySpinnerStartScreen, startScreen);

        ed.apply();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        themePrefs = getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        themePrefs.getInt("themes", 1);
        if(themePrefs.contains("themes")) {
        }

        setContentView(R.layout.activity_settings);
        checkBoxPopup = (CheckBox) findViewById(R.id.checkBoxPopup);
        checkBoxChangeMemory = (CheckBox) findViewById(R.id.checkBoxChangeMemory);
        checkBoxNonstandardSd = (CheckBox) findViewById(R.id.checkBoxNonstandardSD);
        checkBoxPause = (CheckBox) findViewById(R.id.checkBoxPause);
        startFolderEdit = (EditText) findViewById(R.id.editText);

        startScreenSpinner = (Spinner) findViewById(R.id.spinner);
        startScreenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the position from the spinner, which matches the position argument.
                startScreen = startScreenSpinner.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        loadSettings();
    }

}
