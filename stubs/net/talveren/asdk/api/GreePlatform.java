// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.CoreData;

import org.xmlpull.v1.XmlPullParser;

/**
 * Platform entry point: reads the configuration, keeps the application context and tells the
 * registered listeners of platform events.
 */
public class GreePlatform {

    private static final GreePlatform sInstance = new GreePlatform();
    private static Context sContext;
    private final List<GreePlatformListener.TaskEventListener> mListeners =
            new ArrayList<GreePlatformListener.TaskEventListener>();

    public static GreePlatform instance() {
        return sInstance;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Reads each element of the XML resource (its name and text) into CoreData; options override.
     */
    public static void initialize(Context context, int configResId, Map<String, Object> options) {
        sContext = context.getApplicationContext();
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            String name = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (type == XmlPullParser.TEXT && name != null && parser.getText().trim().length() > 0) {
                    CoreData.put(name, parser.getText().trim());
                } else if (type == XmlPullParser.END_TAG) {
                    name = null;
                }
            }
        } catch (Exception e) {
            GLog.printStackTrace("GreePlatform", e);
        } finally {
            parser.close();
        }
        if (options != null) {
            for (Map.Entry<String, Object> option : options.entrySet()) {
                CoreData.put(option.getKey(), String.valueOf(option.getValue()));
            }
        }
    }

    /** Tells the listeners that an activity was created (class 1, event 1). */
    public static void activityOnCreate(Activity activity, boolean isMainActivity) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("instance", activity);
        sInstance.notifyEvent(1, 1, event);
    }

    public static GreeUser getLocalUser() {
        return Core.getInstance().getLocalUser();
    }

    public void registerTaskEventListener(GreePlatformListener.TaskEventListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void unRegisterTaskEventListener(GreePlatformListener.TaskEventListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /** Tells every registered listener of an event of the given class and type. */
    public void notifyEvent(int classType, int eventType, Map<String, Object> event) {
        event.put(GreePlatformListener.KEY_CLASS_TYPE, classType);
        event.put(GreePlatformListener.KEY_EVENT_TYPE, eventType);
        List<GreePlatformListener.TaskEventListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<GreePlatformListener.TaskEventListener>(mListeners);
        }
        for (GreePlatformListener.TaskEventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
