/*
 * Holds studies by id and an index from trigger event to study ids; the class has no logic of its
 * own.
 */
package so.plotline.insights.Stores;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import so.plotline.insights.Models.StudyModel;

public class StudyStore {
    public final Map<String, StudyModel> studies = new HashMap<>();
    /** Study ids by the events that trigger them. */
    public final Map<String, Set<String>> eventStudies = new HashMap<>();
}
