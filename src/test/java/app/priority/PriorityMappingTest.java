/*
 * Checks that every priority level survives a round trip through its number and that a number with
 * no level is refused.
 */
package app.priority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriorityMappingTest {

    @Test
    public void eachLevelMapsBothWaysAndUnknownValuesThrow() {
        for (PriorityLevel level : PriorityLevel.values()) {
            assertEquals(level, PriorityMapping.toPriority(PriorityMapping.toValue(level)));
        }
        assertEquals(2, PriorityMapping.toValue(PriorityLevel.HIGHEST));
        // 3 has no level, so it throws, and the message names the value.
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class, () -> PriorityMapping.toPriority(3));
        assertEquals("Unknown Priority for value 3", unknown.getMessage());
    }
}
