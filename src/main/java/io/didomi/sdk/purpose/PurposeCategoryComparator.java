package io.didomi.sdk.purpose;

import io.didomi.sdk.Purpose;

import java.util.Comparator;
import java.util.List;

public class PurposeCategoryComparator implements Comparator<Purpose> {

    private List<PurposeCategory> categories;

    public PurposeCategoryComparator(List<PurposeCategory> categories) {
        this.categories = categories;
    }

    /**
     * Orders purposes by the index of their category: purposes with no matching category get
     * Integer.MAX_VALUE and sort last.
     */
    public int compare(Purpose p1, Purpose p2) {
        int i1 = Integer.MAX_VALUE;
        int i2 = Integer.MAX_VALUE;
        for (int i = 0; i < categories.size(); i++) {
            PurposeCategory category = categories.get(i);

            String id1 = p1.getId();
            String id2 = category.getPurposeId();
            // If an id occurs in several categories, the last index wins. Example: categories [A,
            // B], purposes B and C give 1 and MAX_VALUE, so B comes first.
            if (id1.equals(id2)) {
                i1 = i;
            }

            String id3 = p2.getId();
            if (id3.equals(id2)) {
                i2 = i;
            }
        }

        return Integer.compare(i1, i2);
    }
}
