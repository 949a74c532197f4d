/*
 * Creates view models whose constructors take arguments, for use with ViewModelProvider. The
 * factory keeps the arguments it was built with in their given order and casts them by position in
 * create. A given argument list therefore fits only the view model class whose expected order it
 * matches, because each of the three classes expects a different order. Any other class falls back
 * to NewInstanceFactory, which needs a no-argument constructor.
 */
package io.didomi.sdk.common;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import io.didomi.sdk.ConsentRepository;
import io.didomi.sdk.ContextHelper;
import io.didomi.sdk.LanguagesHelper;
import io.didomi.sdk.VendorRepository;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.events.EventsRepository;
import io.didomi.sdk.notice.ConsentNoticeViewModel;
import io.didomi.sdk.purpose.PurposesViewModel;
import io.didomi.sdk.vendors.VendorsViewModel;

public class ViewModelsFactory extends ViewModelProvider.NewInstanceFactory {

    private Object[] params;

    public ViewModelsFactory(Object... args) {
        params = args;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // VendorsViewModel expects the configuration repository, vendor repository, events
        // repository and languages helper, in that order. A wrong order or too few arguments fails
        // at runtime with ClassCastException or ArrayIndexOutOfBoundsException.
        if (modelClass == VendorsViewModel.class) {
            return (T) new VendorsViewModel((ConfigurationRepository) params[0],
                    (VendorRepository) params[1],
                    (EventsRepository) params[2],
                    (LanguagesHelper) params[3]);
        } else if (modelClass == ConsentNoticeViewModel.class) {
            // ConsentNoticeViewModel takes only three arguments, and here the events repository
            // sits at index 1.
            return (T) new ConsentNoticeViewModel((ConfigurationRepository) params[0],
                    (EventsRepository) params[1],
                    (LanguagesHelper) params[2]);
        } else if (modelClass == PurposesViewModel.class) {
            // PurposesViewModel needs six arguments, with the events repository placed before the
            // vendor repository.
            return (T) new PurposesViewModel((ConfigurationRepository) params[0],
                    (EventsRepository) params[1],
                    (VendorRepository) params[2],
                    (LanguagesHelper) params[3],
                    (ConsentRepository) params[4],
                    (ContextHelper) params[5]);
        }

        return super.create(modelClass);
    }
}
