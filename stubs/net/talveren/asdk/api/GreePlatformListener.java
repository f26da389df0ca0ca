// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.api;

import java.util.Map;

/**
 * Base of platform event listeners. Events are maps holding their class type and event type.
 */
public abstract class GreePlatformListener {

    static final String KEY_CLASS_TYPE = "class_type";
    static final String KEY_EVENT_TYPE = "event_type";

    public interface TaskEventListener {
        void onEvent(Map<String, Object> eventMap);
    }

    protected int getClassType(Map<String, Object> eventMap) {
        return (Integer) eventMap.get(KEY_CLASS_TYPE);
    }

    protected int getEventType(Map<String, Object> eventMap) {
        return (Integer) eventMap.get(KEY_EVENT_TYPE);
    }
}
