package benefit;

import java.util.Map;

/**
 * One benefit detail of the quota snapshot with the category it counts under.
 */
public final class BenefitEntry {
    public final Map<?, ?> detail;
    public final int category;

    public BenefitEntry(Map<?, ?> detail, int category) {
        this.detail = detail;
        this.category = category;
    }
}
