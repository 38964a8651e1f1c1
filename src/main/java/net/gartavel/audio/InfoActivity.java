/*
 * Shows the settings screen and saves each change straight to the default shared preferences. The
 * image checkbox and the storage radio group are first set from the stored values, then their
 * listeners save every change with apply(). The image flag is also copied into MyApp.setLoadImages
 * so it takes effect at once, while the storage choice is only stored, as 0 for internal or 2 for
 * external.
 */
package net.gartavel.audio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.gartavel.audio.util.Typefaces;

// Настройки: загрузка картинок и место хранения (папки MainActivity берёт из него при запуске)
public class InfoActivity extends AppCompatActivity {
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_view);
        getSupportActionBar().setTitle("Настройки");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs after setContentView so that every TextView of the inflated layout is reached.
        Typefaces.overrideFonts(this, findViewById(android.R.id.content));

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        CheckBox cbLoadImages = (CheckBox) findViewById(R.id.cbLoadImages);
        // Defaults to true, so images load until the user turns them off.
        cbLoadImages.setChecked(prefs.getBoolean("setLoadImages", true));
        // The listener is attached after the initial setChecked, so restoring the saved value does
        // not write it back.
        cbLoadImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyApp.setLoadImages = isChecked;
                prefs.edit().putBoolean("setLoadImages", isChecked).apply();
            }
        });

        // Any stored value other than 2, including the default 0, checks the internal button; this
        // is done before the listener is attached, so the restore saves nothing.
        RadioGroup rgStorage = (RadioGroup) findViewById(R.id.rgStorage);
        ((RadioButton) findViewById(prefs.getInt("setExternalStorage", 0) == 2 ? R.id.rbExternal : R.id.rbInternal)).setChecked(true);
        rgStorage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                prefs.edit().putInt("setExternalStorage", checkedId == R.id.rbExternal ? 2 : 0).apply();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
