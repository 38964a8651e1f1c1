// Stand-in for the Android system's media session service (MediaSessionManager.createSession), as a
// Robolectric shadow; written from this app's calls, not AOSP code.
package net.gartavel.audio.host;

import android.media.session.ISession;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

@Implements(MediaSessionManager.class)
public class ShadowSessionManager extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub cbStub, String tag, Bundle sessionInfo) {
        return new SessionRecord(cbStub, RuntimeEnvironment.getApplication().getPackageName(), tag, sessionInfo).session;
    }
}
