/*
 * A Robolectric shadow of FlurryAgent: both logEvent overloads are replaced, so each call appends
 * its event name and parameters to the shared static events list in call order and reports the
 * event as recorded. Nothing here empties the list, so whatever reads it sees every event logged
 * since the class was loaded.
 */
package analytics;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the events that reach the analytics agent, with a copy of their parameters.
 */
@Implements(FlurryAgent.class)
public class RecordingFlurryAgent {

    public static final List<Map.Entry<String, Map<String, String>>> events = new ArrayList<>();

    @Implementation
    protected static FlurryEventRecordStatus logEvent(String eventName) {
        // A call without parameters is recorded with an empty immutable map, so every entry has a
        // non-null parameter map.
        events.add(Map.entry(eventName, Map.of()));
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    @Implementation
    protected static FlurryEventRecordStatus logEvent(String eventName, Map<String, String> parameters) {
        // The map is copied, so later changes the caller makes to its own map don't alter what was
        // recorded.
        events.add(Map.entry(eventName, new HashMap<>(parameters)));
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }
}
