// Robolectric shadow replacing Robolectric's own ShadowMediaController, so the platform MediaController
// code runs against the session record (see SessionRecord); not AOSP code.
package net.gartavel.audio.host;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

@Implements(MediaController.class)
public class ShadowPlatformMediaController {
}
