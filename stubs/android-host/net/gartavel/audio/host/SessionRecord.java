// Stand-in for the Android system's media session record (system_server's side of ISession and
// ISessionController), kept in the test process for Robolectric; written from this app's calls, not AOSP code.
package net.gartavel.audio.host;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSession;
import android.media.session.ParcelableListBinder;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Process;
import android.os.RemoteException;
import android.view.KeyEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller commands become calls on the session's callback stub; what the session sets is kept
 * (by name: setX is read back by getX) and pushed to every controller callback's onXChanged.
 */
class SessionRecord {
    final ISession session;
    private final ISessionController controller;
    private final ISessionCallback sessionCallback;
    private final String packageName;
    private final String tag;
    private final Bundle info;
    private final Map<String, Object> values = new HashMap<>();
    private final List<ISessionControllerCallback> callbacks = new CopyOnWriteArrayList<>();

    SessionRecord(ISessionCallback sessionCallback, String packageName, String tag, Bundle info) {
        this.sessionCallback = sessionCallback;
        this.packageName = packageName;
        this.tag = tag;
        this.info = info;
        session = (ISession) proxy(ISession.class, this::onSession);
        controller = (ISessionController) proxy(ISessionController.class, this::onController);
    }

    private Object onSession(Object p, Method m, Object[] a) throws RemoteException {
        String name = m.getName();
        switch (name) {
            case "getController":
                return controller;
            case "getBinderForSetQueue":
                return new ParcelableListBinder<>(MediaSession.QueueItem.class,
                        list -> update("Queue", new ParceledListSlice<>(list)));
            case "resetQueue":
                update("Queue", null);
                return null;
            case "setFlags":
                values.put("Flags", (long) (int) a[0]);
                return null;
            case "sendEvent":
                for (ISessionControllerCallback cb : callbacks) cb.onEvent((String) a[0], (Bundle) a[1]);
                return null;
            case "destroySession":
                for (ISessionControllerCallback cb : callbacks) cb.onSessionDestroyed();
                callbacks.clear();
                return null;
        }
        if (name.startsWith("set")) update(name.substring(3), a[0]);
        return null;
    }

    private Object onController(Object p, Method m, Object[] a) throws RemoteException {
        String name = m.getName();
        switch (name) {
            case "registerCallback":
                callbacks.add((ISessionControllerCallback) a[1]);
                return null;
            case "unregisterCallback":
                callbacks.remove(a[0]);
                return null;
            case "getPackageName":
                return packageName;
            case "getTag":
                return tag;
            case "getSessionInfo":
                return info;
            case "sendMediaButton":
                // Commands from controllers carry the test process's own pid and uid, not the
                // caller's as the system's record would.
                sessionCallback.onMediaButtonFromController((String) a[0], Process.myPid(), Process.myUid(),
                        new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1]));
                return true;
            case "skipToQueueItem":
                name = "SkipToTrack";
                break;
        }
        if (name.startsWith("get")) {
            Object v = values.get(name.substring(3));
            // A getter returns the object exactly as it was set, or 0 or 0L for an unset
            // primitive; unlike the system's record, a playback state's position is not advanced
            // by elapsed time.
            return v != null || !m.getReturnType().isPrimitive() ? v : m.getReturnType() == long.class ? (Object) 0L : (Object) 0;
        }
        // play(pkg) -> onPlay(pkg, pid, uid), sendCustomAction(pkg, a, b) -> onCustomAction(pkg, pid, uid, a, b)
        String target = "on" + (name.startsWith("send") ? name.substring(4) : Character.toUpperCase(name.charAt(0)) + name.substring(1));
        Method on = find(ISessionCallback.class, target, a.length + 2);
        if (on != null) {
            Object[] args = new Object[a.length + 2];
            args[0] = a[0];
            args[1] = Process.myPid();
            args[2] = Process.myUid();
            System.arraycopy(a, 1, args, 3, a.length - 1);
            call(on, sessionCallback, args);
        }
        return null;
    }

    private void update(String key, Object value) {
        values.put(key, value);
        Method on = find(ISessionControllerCallback.class, "on" + key + "Changed", 1);
        if (on != null) {
            // Every registered controller callback is called at once on the calling thread,
            // whereas the system delivers these changes later through its own handler.
            for (ISessionControllerCallback cb : callbacks) call(on, cb, value);
        }
    }

    private static Method find(Class<?> type, String name, int arity) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == arity) return m;
        }
        return null;
    }

    private static void call(Method m, Object target, Object... args) {
        try {
            m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A proxy whose asBinder() is a local Binder answering queryLocalInterface with the proxy itself. */
    private static Object proxy(Class<?> type, InvocationHandler handler) {
        Binder binder = new Binder();
        Object p = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (o, m, a) -> {
            switch (m.getName()) {
                case "asBinder":
                    return binder;
                case "hashCode":
                    return System.identityHashCode(o);
                case "equals":
                    return o == a[0];
                case "toString":
                    return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
            }
            return handler.invoke(o, m, a);
        });
        binder.attachInterface((IInterface) p, type.getName());
        return p;
    }
}
