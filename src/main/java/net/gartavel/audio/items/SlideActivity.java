/*
 * Shows a SlideFragment inside the container of the slide_activity layout.
 */
package net.gartavel.audio.items;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import net.gartavel.audio.R;

public class SlideActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_activity);

        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the old fragment and adding another would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SlideFragment())
                    .commit();
        }

    }

}
