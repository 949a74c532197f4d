/*
 * Shows the vendor list as a bottom sheet that stays fully expanded. onCreate gets the view model
 * from the SDK singleton and seeds it with the four sets given to show. Next, setupDialog builds
 * the views and the adapter. After that, onActivityCreated observes the selected vendor's states,
 * which the vendor detail screen can change. A row switch comes back through onVendorSwitchChanged
 * to applyVendorState, and the master switch sets every vendor at once. Save and back pass the
 * view model's four resulting sets to OnVendorsDismissedListener. The close button calls
 * onVendorsClose instead. If the SDK is not ready, viewModel stays null and the later steps return
 * early.
 */
package io.didomi.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.didomi.sdk.common.ViewModelsFactory;
import io.didomi.sdk.events.PreferencesClickVendorAgreeEvent;
import io.didomi.sdk.events.PreferencesClickVendorDisagreeEvent;
import io.didomi.sdk.events.PreferencesClickVendorSaveChoicesEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.switchlibrary.RMTristateSwitch;
import io.didomi.sdk.vendors.VendorsViewModel;

import java.util.Set;

/**
 * Fragment that shows a list of vendors
 */
public class VendorsFragment extends BottomSheetDialogFragment implements VendorsAdapter.VendorItemListener {

    /**
     * This tag is the one the fragment is added under in show.
     */
    public static final String TAG = "io.didomi.dialog.VENDORS";

    /**
     * onVendorsDismissed receives the consent and legitimate-interest sets from the view model on
     * save or back. onVendorsClose is called only from the close button and carries no sets.
     */
    public interface OnVendorsDismissedListener {
        void onVendorsDismissed(Set<Vendor> enabledConsentVendors, Set<Vendor> disabledConsentVendors, Set<Vendor> enabledLegIntVendors, Set<Vendor> disabledLegIntVendors);
        void onVendorsClose();
    }

    private VendorsViewModel viewModel;
    private VendorsAdapter adapter;
    private RMTristateSwitch allVendorsSwitch;
    private TextView vendorsText, vendorsSubText;

    private OnVendorsDismissedListener dismissedListener;

    /**
     * These sets are handed in by show and read only in onCreate, where they seed the view model.
     */
    private Set<Vendor> enabledVendors, disabledVendors, enabledLegIntVendors, disabledLegIntVendors;

    /**
     * Displays the vendors fragment
     * @param fragmentManager The fragment manager for the activity
     * @param enabledVendors Set of enabled vendors
     * @param disabledVendors Set of disabled vendors
     */
    public static VendorsFragment show(FragmentManager fragmentManager, Set<Vendor> enabledVendors, Set<Vendor> disabledVendors, Set<Vendor> enabledLegIntVendors, Set<Vendor> disabledLegIntVendors) {
        VendorsFragment fragment = new VendorsFragment();
        fragment.enabledVendors = enabledVendors;
        fragment.disabledVendors = disabledVendors;
        fragment.enabledLegIntVendors = enabledLegIntVendors;
        fragment.disabledLegIntVendors = disabledLegIntVendors;
        // commitAllowingStateLoss lets the add go through even after the host's state has been
        // saved.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(fragment, TAG);
        transaction.commitAllowingStateLoss();
        return fragment;
    }

    // Switch states: 0 = off, 1 = middle, 2 = on
    private void updateAllVendorsSwitch() {
        // Fully on is tested before fully off. The middle state is written only when the switch is
        // not already there.
        if(viewModel.allVendorsEnabled()) {
            allVendorsSwitch.setState(2);
        }
        else if(viewModel.allVendorsDisabled()) {
            allVendorsSwitch.setState(0);
        }
        else if(allVendorsSwitch.getState() != 1) {
            allVendorsSwitch.setState(1);
        }
    }

    private void setupAllVendorsSwitch() {
        updateAllVendorsSwitch();
        allVendorsSwitch.setOnClickListener(allVendorsClickListener);
    }

    /**
     * Applies a consent state that comes from the selected-vendor observer. A value of 0 disables
     * the vendor and logs a disagree event, 1 unsets it with no event, and 2 enables it and logs
     * an agree event. After any value, the row and the master switch are refreshed.
     */
    private void applyConsentState(Vendor vendor, int state) {
        switch(state) {
            case 0:
                viewModel.disableVendor(vendor);
                viewModel.triggerEvent(new PreferencesClickVendorDisagreeEvent(vendor.getId()));
                break;
            case 1:
                viewModel.unsetVendor(vendor);
                break;
            case 2:
                viewModel.enableVendor(vendor);
                viewModel.triggerEvent(new PreferencesClickVendorAgreeEvent(vendor.getId()));
                break;
        }
        adapter.notifyVendorChanged(vendor);
        updateAllVendorsSwitch();
    }

    /**
     * There is no middle case here. A value of 1 only refreshes the row and the master switch.
     */
    private void applyLegIntState(Vendor vendor, int state) {
        switch(state) {
            case 0:
                viewModel.disableVendorLegInt(vendor);
                viewModel.triggerEvent(new PreferencesClickVendorDisagreeEvent(vendor.getId()));
                break;
            case 2:
                viewModel.enableVendorLegInt(vendor);
                viewModel.triggerEvent(new PreferencesClickVendorAgreeEvent(vendor.getId()));
                break;
        }
        adapter.notifyVendorChanged(vendor);
        updateAllVendorsSwitch();
    }

    /**
     * Applies a row-switch state to each side of the vendor that the view model says it handles,
     * so a vendor with both sides gets both. For example, state 2 for a consent-only vendor calls
     * enableVendor and logs one agree event. Mostly the row is not rebound here, because its
     * switch already shows the state the user picked.
     */
    private void applyVendorState(Vendor vendor, int state) {
        switch (state) {
            case 0:
                if(viewModel.shouldHandleConsentState(vendor)) {
                    viewModel.disableVendor(vendor);
                }
                if (viewModel.shouldHandleLegitimateInterestState(vendor)) {
                    viewModel.disableVendorLegInt(vendor);
                }
                viewModel.triggerEvent(new PreferencesClickVendorDisagreeEvent(vendor.getId()));
                break;
            // In the middle state, consent is unset and legitimate interest is enabled, with no
            // event logged. When the vendor has only legitimate interest, the row is rebound so
            // its switch takes getVendorSwitchStatus for the new state.
            case 1:
                boolean consentStateApplied = false;
                if(viewModel.shouldHandleConsentState(vendor)) {
                    consentStateApplied = true;
                    viewModel.unsetVendor(vendor);
                }
                if (viewModel.shouldHandleLegitimateInterestState(vendor)) {
                    viewModel.enableVendorLegInt(vendor);
                    if (!consentStateApplied) {
                        adapter.notifyVendorChanged(vendor);
                    }
                }
                break;
            case 2:
                if(viewModel.shouldHandleConsentState(vendor)) {
                    viewModel.enableVendor(vendor);
                }
                if (viewModel.shouldHandleLegitimateInterestState(vendor)) {
                    viewModel.enableVendorLegInt(vendor);
                }
                viewModel.triggerEvent(new PreferencesClickVendorAgreeEvent(vendor.getId()));
                break;
        }
    }

    /**
     * Sets the vendors dismissed listener
     * @param listener Vendors dismissed listener
     */
    public void setOnVendorsDismissedListener(final OnVendorsDismissedListener listener) {
        this.dismissedListener = listener;
    }

    /**
     * setupDialog is a restricted support-library method, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Without a ready SDK, onCreate left viewModel unset and is closing the sheet.
        if (viewModel == null) {
            return;
        }
        // The root is inflated without a parent and only becomes the dialog content once
        // dialog.setContentView runs.
        View root = View.inflate(getContext(), R.layout.fragment_vendors, null);
        RecyclerView recyclerView = root.findViewById(R.id.vendors_recycler_view);
        ImageView logoBarImageView = root.findViewById(R.id.vendor_logo_bottom_bar);

        vendorsText = root.findViewById(R.id.vendors_text);
        vendorsText.setText(viewModel.getText());
        // An empty text hides its view entirely (GONE), so no blank gap remains in the layout.
        if (vendorsText.getText().toString().isEmpty()) {
            vendorsText.setVisibility(View.GONE);
        }
        vendorsSubText = root.findViewById(R.id.vendors_subtext);
        vendorsSubText.setText(viewModel.getSubText());
        if (vendorsSubText.getText().toString().isEmpty()) {
            vendorsSubText.setVisibility(View.GONE);
        }

        TextView allVendorsTextView = root.findViewById(R.id.all_vendors_text_view);
        allVendorsTextView.setText(viewModel.getAllVendorsText());

        allVendorsSwitch = root.findViewById(R.id.switch_all_vendors);
        setupAllVendorsSwitch();
        // The adapter reads the list from this same view model, so state changes made here show up
        // once a row is notified.
        adapter = new VendorsAdapter(recyclerView.getContext(), viewModel);
        adapter.setListener(this);
        recyclerView.setScrollContainer(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        ImageButton backButton = root.findViewById(R.id.vendors_back_button);
        backButton.setOnClickListener(backClickListener);

        TextView vendorsTitle = root.findViewById(R.id.vendors_title);
        vendorsTitle.setText(viewModel.getTitle());

        AppCompatButton saveButton = root.findViewById(R.id.button_save);
        saveButton.setOnClickListener(saveClickListener);
        saveButton.setText(viewModel.getSaveButtonLabel());
        saveButton.setBackground(viewModel.getHighlightBackground());
        saveButton.setTextColor(viewModel.getHighlightTextColor());

        dialog.setContentView(root);

        // design_bottom_sheet is the container the support library's bottom sheet dialog creates.
        // The sheet is forced expanded and not hideable, so swiping down does not hide it.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(dialog.findViewById(R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setHideable(false);
        behavior.setPeekHeight(5000);

        // INVISIBLE rather than GONE, so the logo bar keeps its space either way.
        if (viewModel.shouldHideDidomiLogo()) {
            logoBarImageView.setVisibility(View.INVISIBLE);
        } else {
            logoBarImageView.setVisibility(View.VISIBLE);
        }

        ImageButton dismissButton = root.findViewById(R.id.button_vendor_close);

        // The dismiss button appears only when the view model allows it for the current
        // partial-consent status. An unready SDK hides the button.
        try {
            boolean isPartialConsent = Didomi.getInstance().isUserStatusPartial();
            if (viewModel.shouldShowDismissButton(isPartialConsent)) {
                dismissButton.setVisibility(View.VISIBLE);
                dismissButton.setOnClickListener(closeClickListener);
            } else {
                dismissButton.setVisibility(View.INVISIBLE);
            }
        } catch(DidomiNotReadyException e) {
            dismissButton.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }

    @Override
    public void onVendorItemSelected() {
        // Using the child fragment manager ties the detail sheet to this fragment.
        VendorDetailFragment.createAndShow(getChildFragmentManager());
    }

    @Override
    public void onVendorSwitchChanged(Vendor vendor, int newState) {
        // applyVendorState rarely rebinds anything itself, but the master switch is always
        // recomputed after a row change.
        applyVendorState(vendor, newState);
        updateAllVendorsSwitch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            final Didomi instance = Didomi.getInstance();
            // The factory builds the view model from the SDK repositories, scoped to this
            // fragment. initVendorsIfNeeded then seeds it with the sets passed to show.
            viewModel = ViewModelProviders.of(this, new ViewModelsFactory(instance.getConfigurationRepository(), instance.getVendorRepository(), instance.getEventsRepository(), instance.getLanguagesHelper())).get(VendorsViewModel.class);
            instance.getApiEventsRepository().triggerUIActionShownVendorsEvent();

            viewModel.initVendorsIfNeeded(enabledVendors, disabledVendors, enabledLegIntVendors, disabledLegIntVendors);
        } catch (DidomiNotReadyException e) {
            Log.w("Trying to create fragment when SDK is not ready; abort.");
            // viewModel stays null on this path, which is what setupDialog and onActivityCreated
            // check before doing any work.
            dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No sheet was built when the SDK was not ready (see onCreate).
        if (viewModel == null) {
            return;
        }
        // No factory is passed here. The fragment's store already holds the instance built in
        // onCreate, so the same view model is returned.
        VendorsViewModel vendorsViewModel = ViewModelProviders.of(this).get(VendorsViewModel.class);
        // These observers follow this fragment's lifecycle. A change is ignored when there is no
        // selected vendor, when the state is null, or when the vendor does not use that side.
        vendorsViewModel.getSelectedVendorConsentState().observe(this, consentState -> {
            Vendor vendor = viewModel.getSelectedVendor().getValue();
            if (vendor != null && viewModel.shouldHandleConsentState(vendor) && consentState != null) {
                applyConsentState(vendor, consentState);
            }
        });
        vendorsViewModel.getSelectedVendorLegIntState().observe(this, vendorLegIntState -> {
            Vendor vendor = viewModel.getSelectedVendor().getValue();
            if (vendor != null && viewModel.shouldHandleLegitimateInterestState(vendor) && vendorLegIntState != null) {
                applyLegIntState(vendor, vendorLegIntState);
            }
        });
    }

    /**
     * The save event is logged first, then the four sets are reported, and then the sheet closes.
     */
    private final View.OnClickListener saveClickListener = v -> {
        viewModel.triggerEvent(new PreferencesClickVendorSaveChoicesEvent());

        if(dismissedListener != null) {
            dismissedListener.onVendorsDismissed(viewModel.getEnabledVendorsConsent(), viewModel.getDisabledVendorsConsent(), viewModel.getEnabledVendorsLegInt(), viewModel.getDisabledVendorsLegInt());
        }

        dismiss();
    };

    private final View.OnClickListener closeClickListener = v -> {
        if(dismissedListener != null) {
            dismissedListener.onVendorsClose();
        }

        dismiss();
    };

    /**
     * Reports the same four sets as save but logs no save event.
     */
    private final View.OnClickListener backClickListener = v -> {
        if(dismissedListener != null) {
            dismissedListener.onVendorsDismissed(viewModel.getEnabledVendorsConsent(), viewModel.getDisabledVendorsConsent(), viewModel.getEnabledVendorsLegInt(), viewModel.getDisabledVendorsLegInt());
        }

        dismiss();
    };

    /**
     * Each click moves the master switch from 0 to 1 to 2 and back to 0, then sends the new state
     * to updateAllVendors and rebinds every row. Events are logged per vendor only for 0 and 2.
     * For example, with three vendors, going from 1 to 2 logs three agree events, then one API
     * vendor-changed event.
     */
    private final View.OnClickListener allVendorsClickListener = view -> {
        // Animation is turned off so the switch jumps straight to its new position, and it is set
        // back to 150 at the end.
        allVendorsSwitch.setAnimationDuration(0);
        if(allVendorsSwitch.getState() == 0) {
            allVendorsSwitch.setState(1);
        }
        else if(allVendorsSwitch.getState() == 1) {
            allVendorsSwitch.setState(2);
        }
        else if(allVendorsSwitch.getState() == 2) {
            allVendorsSwitch.setState(0);
        }

        viewModel.updateAllVendors(allVendorsSwitch.getState());
        adapter.notifyDataSetChanged();
        if (allVendorsSwitch.getState() == 0){
            for (Vendor vendor : viewModel.getAllRequiredVendors()) {
                viewModel.triggerEvent(new PreferencesClickVendorDisagreeEvent(vendor.getId()));
            }
        } else if (allVendorsSwitch.getState() == 2) {
            for (Vendor vendor : viewModel.getAllRequiredVendors()) {
                viewModel.triggerEvent(new PreferencesClickVendorAgreeEvent(vendor.getId()));
            }
        }
        try {
            Didomi.getInstance().getApiEventsRepository().triggerUIActionVendorChangedEvent();
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
        allVendorsSwitch.setAnimationDuration(150);
    };
}
