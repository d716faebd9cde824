/*
 * Stand-in for Android's system media session service, which Robolectric lacks (its own proxy
 * drops every transport control). It does the system's part in process: each session gets a
 * controller whose transport calls become the session's callback calls, and the session's state
 * (playback state, metadata, extras) is kept and sent to the registered controller callbacks.
 */
package com.branelor.stubs;

import android.content.Context;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Process;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaSessionServiceStandIn {

    private MediaSessionServiceStandIn() {
    }

    /** Installs the stand-in into the context's MediaSessionManager. */
    public static void install(Context context) throws ReflectiveOperationException {
        MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
        Field field = MediaSessionManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        Object robolectricService = field.get(manager);
        // Only the manager's binder is replaced, and Robolectric's service is kept as the fallback
        // that still answers every call except createSession.
        field.set(manager, proxy(ISessionManager.class, new Manager(robolectricService)));
    }

    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "hashCode":
                                return System.identityHashCode(self);
                            case "equals":
                                return self == args[0];
                            default:
                                return type.getSimpleName() + "@" + System.identityHashCode(self);
                        }
                    }
                    return handler.invoke(self, method, args);
                }));
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        }
        return null;
    }

    private static final class Manager implements java.lang.reflect.InvocationHandler {
        private final Object fallback;

        Manager(Object fallback) {
            this.fallback = fallback;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            // Unlike the system service, this checks no permission or caller and keeps no record
            // of the sessions it creates, so other manager calls, which go to the fallback, do not
            // see them.
            if (method.getName().equals("createSession")) {
                return new Session((String) args[0], (ISessionCallback) args[1], (String) args[2]).session;
            }
            return MediaSessionServiceStandIn.invoke(fallback, method, args);
        }
    }

    /** One session: what the app's MediaSession writes, and what its controllers read and send. */
    private static final class Session {
        private static final Map<String, String> CALLBACK_NAMES = new HashMap<>();

        static {
            CALLBACK_NAMES.put("sendCommand", "onCommand");
            CALLBACK_NAMES.put("sendCustomAction", "onCustomAction");
            CALLBACK_NAMES.put("skipToQueueItem", "onSkipToTrack");
        }

        private final String packageName;
        private final String tag;
        private final ISessionCallback callback;
        private final List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
        private final Map<String, Object> state = new HashMap<>();
        private final Binder sessionBinder = new Binder();
        private final Binder controllerBinder = new Binder();
        final ISession session;
        final ISessionController controller;

        Session(String packageName, ISessionCallback callback, String tag) {
            this.packageName = packageName;
            this.callback = callback;
            this.tag = tag;
            controller = proxy(ISessionController.class, this::onController);
            session = proxy(ISession.class, this::onSession);
        }

        private Object onSession(Object self, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "asBinder":
                    return sessionBinder;
                case "getController":
                    return controller;
                case "getCallingPackage":
                    return packageName;
                case "setMetadata":
                    state.put("getMetadata", args[0]);
                    notifyListeners("onMetadataChanged", args[0]);
                    return null;
                case "setPlaybackState":
                    state.put("getPlaybackState", args[0]);
                    notifyListeners("onPlaybackStateChanged", args[0]);
                    return null;
                case "setExtras":
                    state.put("getExtras", args[0]);
                    notifyListeners("onExtrasChanged", args[0]);
                    return null;
                case "setQueueTitle":
                    state.put("getQueueTitle", args[0]);
                    notifyListeners("onQueueTitleChanged", args[0]);
                    return null;
                case "setFlags":
                    state.put("getFlags", (long) (Integer) args[0]);
                    return null;
                case "setRatingType":
                    state.put("getRatingType", args[0]);
                    return null;
                case "setLaunchPendingIntent":
                    state.put("getLaunchPendingIntent", args[0]);
                    return null;
                case "destroySession":
                    notifyListeners("onSessionDestroyed");
                    listeners.clear();
                    return null;
                // Any other session call, such as setQueue, is dropped with a zero, false or null
                // result, so controllers read null for the queue and get no change event, while
                // the system service stores the queue and notifies them.
                default:
                    return defaultValue(method.getReturnType());
            }
        }

        /**
         * Listeners run at once on the thread that changed the session, whereas the system service
         * hands these events to the controllers through its own threads.
         */
        private void notifyListeners(String name, Object... args) throws Throwable {
            for (ISessionControllerCallback listener : listeners) {
                for (Method method : ISessionControllerCallback.class.getMethods()) {
                    if (method.getName().equals(name)) {
                        MediaSessionServiceStandIn.invoke(listener, method, args);
                    }
                }
            }
        }

        private Object onController(Object self, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            switch (name) {
                case "asBinder":
                    return controllerBinder;
                case "getPackageName":
                    return packageName;
                case "getTag":
                    return tag;
                case "registerCallback":
                    listeners.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    for (ISessionControllerCallback listener : listeners) {
                        if (listener.asBinder() == ((ISessionControllerCallback) args[0]).asBinder()) {
                            listeners.remove(listener);
                        }
                    }
                    return null;
                case "sendMediaButton":
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
                    // Pid and uid are always this process's, while the system service passes those
                    // of the app that sent the button.
                    callback.onMediaButtonFromController((String) args[0], Process.myPid(),
                            Process.myUid(), intent);
                    // The key event is always reported as handled, whatever the session's callback
                    // does with it.
                    return true;
                default:
                    if (name.startsWith("get")) {
                        Object value = state.get(name);
                        return value != null ? value : defaultValue(method.getReturnType());
                    }
                    return toCallback(name, args);
            }
        }

        /** A transport call X(pkg, args...) becomes the callback's onX(pkg, pid, uid, args...). */
        private Object toCallback(String name, Object[] args) throws Throwable {
            String target = CALLBACK_NAMES.containsKey(name) ? CALLBACK_NAMES.get(name)
                    : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            int count = args == null ? 0 : args.length;
            for (Method method : ISessionCallback.class.getMethods()) {
                if (method.getName().equals(target) && method.getParameterCount() == count + 2) {
                    Object[] callArgs = new Object[count + 2];
                    callArgs[0] = args[0];
                    // As with media buttons, the caller is always given as this process. For
                    // example, seekTo(pkg, 5000) becomes onSeekTo(pkg, pid, uid, 5000).
                    callArgs[1] = Process.myPid();
                    callArgs[2] = Process.myUid();
                    System.arraycopy(args, 1, callArgs, 3, count - 1);
                    return MediaSessionServiceStandIn.invoke(callback, method, callArgs);
                }
            }
            return null;
        }
    }
}
