/*
 * Holds journeys by id and an index from trigger event to journey ids. Entering a journey only
 * removes its id from every event's set; the journey stays in journeys.
 */
package so.plotline.insights.Stores;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import so.plotline.insights.Models.JourneyModel;

public class JourneyStore {
    public final Map<String, JourneyModel> journeys = new HashMap<>();
    /** Journey ids by the events that trigger them. */
    public final Map<String, Set<String>> eventJourneys = new HashMap<>();

    /** A journey is entered once: it leaves the event index. */
    public void enterJourney(String journeyId) {
        eventJourneys.values().forEach(ids -> ids.remove(journeyId));
    }
}
