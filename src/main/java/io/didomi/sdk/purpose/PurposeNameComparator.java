package io.didomi.sdk.purpose;

import io.didomi.sdk.LanguagesHelper;
import io.didomi.sdk.Purpose;

import java.util.Comparator;

public class PurposeNameComparator implements Comparator<Purpose> {

    private LanguagesHelper languagesHelper;

    public PurposeNameComparator(LanguagesHelper languagesHelper) {
        this.languagesHelper = languagesHelper;
    }

    /**
     * Orders purposes by their name in the selected language. Names are translation keys; a key
     * with no translation is compared as it is.
     */
    public int compare(Purpose p1, Purpose p2) {
        return languagesHelper.getTranslation(p1.getName()).compareTo(languagesHelper.getTranslation(p2.getName()));
    }
}
