/*
 * Maps PriorityLevel values to the integers 0, 1 and 2 and back, using a static table filled once
 * when the class loads. Lookups in either direction throw on a value the table lacks.
 */
package app.priority;

import app.compat.LogFormatter;

import android.util.SparseArray;


import java.util.HashMap;
import java.util.Set;

public abstract class PriorityMapping {
    public static final SparseArray priorityByValue;
    public static final HashMap valueByPriority;

    static {
        SparseArray<PriorityLevel> sparseArray = new SparseArray();
        priorityByValue = sparseArray;
        HashMap<PriorityLevel, Integer> hashMap = new HashMap();
        valueByPriority = hashMap;
        // DEFAULT is 0, VERY_LOW is 1 and HIGHEST is 2.
        hashMap.put(PriorityLevel.DEFAULT, 0);
        valueByPriority.put(PriorityLevel.VERY_LOW, 1);
        valueByPriority.put(PriorityLevel.HIGHEST, 2);
        for (PriorityLevel priority : (Set<PriorityLevel>) valueByPriority.keySet()) {
            // HashMap key order is not fixed, but SparseArray.append falls back to a sorted insert
            // when a key is out of order, so the reverse table ends up the same.
            priorityByValue.append((Integer) valueByPriority.get(priority), priority);
        }
    }

    public static int toValue(PriorityLevel priority) {
        Integer value = (Integer) valueByPriority.get(priority);
        // A level not in the table, null included, has no value and throws IllegalStateException.
        if (value != null) {
            return value;
        }
        throw new IllegalStateException(
                "PriorityMapping is missing known Priority value " + priority);
    }

    public static PriorityLevel toPriority(int value) {
        PriorityLevel priority = (PriorityLevel) priorityByValue.get(value);
        if (priority != null) {
            return priority;
        }
        // For example, 3 has no entry and throws IllegalArgumentException, while 2 returns
        // HIGHEST.
        throw new IllegalArgumentException(LogFormatter.format(value, "Unknown Priority for value "));
    }
}
