/*
 * Orders purposes by where their id first appears in a list of categories, for sorting the
 * preferences screen. A purpose whose id matches no category gets Integer.MAX_VALUE and so sorts
 * after every categorized one. Because Collections.sort is stable, purposes that tie keep the
 * order they already had.
 */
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
     * Each id keeps the last matching index, since the loop overwrites it. Example: categories [a,
     * b] and purposes b and c give indexes 1 and MAX_VALUE, so b comes before c.
     */
    public int compare(Purpose p1, Purpose p2) {
        int index1 = Integer.MAX_VALUE;
        int index2 = Integer.MAX_VALUE;
        for (int i = 0; i < categories.size(); i++) {
            PurposeCategory category = categories.get(i);

            String purposeId1 = p1.getId();
            String categoryPurposeId = category.getPurposeId();
            if (purposeId1.equals(categoryPurposeId)) {
                index1 = i;
            }

            String purposeId2 = p2.getId();
            if (purposeId2.equals(categoryPurposeId)) {
                index2 = i;
            }
        }

        return Integer.compare(index1, index2);
    }
}
