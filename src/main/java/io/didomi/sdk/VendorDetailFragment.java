/*
 * Shows a bottom sheet with the details of the vendor currently selected in a VendorsViewModel
 * shared with the parent fragment: its name, consent and legitimate-interest switches, purpose
 * lists and privacy policy text. createAndShow stores the fragment manager and adds the sheet
 * through a transaction. onCreate then gets the view model scoped to the parent fragment, and
 * setupDialog builds every view from it. Switch changes are written back to the view model and
 * fire a vendor-changed UI event. The sheet needs a parent fragment, so the manager passed in
 * should be a fragment's child manager.
 */
package io.didomi.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import io.didomi.sdk.common.ViewModelsFactory;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.switchlibrary.RMTristateSwitch;
import io.didomi.sdk.vendors.VendorsViewModel;

public class VendorDetailFragment extends BottomSheetDialogFragment {

    /**
     * Used as the fragment tag when the sheet is added in prepareAndShow.
     */
    public static final String TAG = "io.didomi.dialog.VENDOR_DETAIL";
    private View didomiLogoBar;

    private VendorsViewModel viewModel;
    /**
     * Set only by createAndShow, and prepareAndShow needs it, so instances should be created
     * through createAndShow.
     */
    private FragmentManager fragmentManager;

    /**
     * Set the fragment manager
     *
     * @param fragmentManager The fragment manager to set
     */
    private void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Create the instance and show the dialog fragment
     *
     * @param fragmentManager The Support Fragment Manager
     */
    public static void createAndShow(FragmentManager fragmentManager) {
        VendorDetailFragment dialogFragment = new VendorDetailFragment();
        dialogFragment.setFragmentManager(fragmentManager);
        dialogFragment.prepareAndShow();
    }

    /**
     * Show the dialog fragment
     */
    public void prepareAndShow() {

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, TAG);
        // Allowing state loss lets the add go through even after the host saved its state, but the
        // sheet may then not be restored.
        transaction.commitAllowingStateLoss();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Without a ready SDK or a parent fragment, onCreate left viewModel unset and is closing
        // the sheet.
        if (viewModel == null) {
            return;
        }

        View view = View.inflate(dialog.getContext(), R.layout.fragment_vendor_detail, null);

        RMTristateSwitch consentSwitch = view.findViewById(R.id.vendor_consent_switch);
        // The LiveData may have no value yet, and in that case the switch keeps its layout
        // default.
        Integer consentState = viewModel.getSelectedVendorConsentState().getValue();
        if (consentState != null) {
            consentSwitch.setState(consentState);
        }
        // Every state change is written back to the shared view model before the event fires, so
        // the parent sees it even when the SDK is not ready and the event is only logged.
        consentSwitch.addSwitchObserver((switchView, state) -> {
            viewModel.setSelectedVendorConsentState(state);
            try {
                Didomi.getInstance().getApiEventsRepository().triggerUIActionVendorChangedEvent();
            } catch (DidomiNotReadyException e) {
                e.printStackTrace();
            }
        });

        RMTristateSwitch legIntSwitch = view.findViewById(R.id.vendor_legitimate_interest_switch);
        // Outside v2 the switch is hidden, but its observer is still attached below.
        if (!viewModel.shouldUseV2()) {
            legIntSwitch.setVisibility(View.GONE);
        } else {
            Integer legIntState = viewModel.getSelectedVendorLegIntState().getValue();
            if (legIntState != null) {
                legIntSwitch.setState(legIntState);
            }
        }
        legIntSwitch.addSwitchObserver((switchView, state) -> {
            viewModel.setSelectedVendorLegIntState(state);
            try {
                Didomi.getInstance().getApiEventsRepository().triggerUIActionVendorChangedEvent();
            } catch (DidomiNotReadyException e) {
                e.printStackTrace();
            }
        });

        TextView vendorTitle = view.findViewById(R.id.vendor_title);
        Vendor vendor = viewModel.getSelectedVendor().getValue();

        // This check runs after the layout is inflated but before setContentView, so dismissing
        // here never shows a half-filled sheet.
        if (vendor == null) {
            // Vendor was null, abort!
            Log.e("Vendor not initialized, abort");
            dismiss();
            return;
        }

        vendorTitle.setText(vendor.getName());

        // Didomi logo
        didomiLogoBar = view.findViewById(R.id.vendor_detail_logo_bottom_bar);
        if (viewModel.shouldHideDidomiLogo()) {
            didomiLogoBar.setVisibility(View.INVISIBLE);
        } else {
            didomiLogoBar.setVisibility(View.VISIBLE);
        }

        // Consent-based purposes
        View consentBasedHeader = view.findViewById(R.id.vendor_consent_based_header);
        TextView consentBasedTitle = view.findViewById(R.id.vendor_consent_based_title);
        TextView consentBasedList = view.findViewById(R.id.vendor_consent_based_list);

        String[] consentDataProcessing = viewModel.getConsentDataProcessingDescription(vendor);
        // A usable description is exactly {title, list}. For any other result, v2 hides the whole
        // header, while v1 keeps the header with the generic title and hides only the list.
        if (consentDataProcessing == null || consentDataProcessing.length != 2) {
            if (viewModel.shouldUseV2()) {
                consentBasedHeader.setVisibility(View.GONE);
            } else {
                consentBasedTitle.setText(viewModel.getConsentDataProcessingTitle());
            }
            consentBasedList.setVisibility(View.GONE);
        } else {
            consentBasedTitle.setText(consentDataProcessing[0]);
            consentBasedList.setText(consentDataProcessing[1]);
        }

        // Legitimate interests based purposes
        View legitimateBasedHeader = view.findViewById(R.id.vendor_legitimate_based_header);
        TextView legitimateBasedTitle = view.findViewById(R.id.vendor_legitimate_based_title);
        TextView legitimateBasedList = view.findViewById(R.id.vendor_legitimate_based_list);

        String[] legIntDataProcessing = viewModel.getLegitimateInterestDataProcessingDescription(vendor);
        // Unlike the consent section, there is no fallback title here, so the header and list are
        // both hidden.
        if (legIntDataProcessing == null || legIntDataProcessing.length != 2) {
            legitimateBasedHeader.setVisibility(View.GONE);
            legitimateBasedList.setVisibility(View.GONE);
        } else {
            legitimateBasedTitle.setText(legIntDataProcessing[0]);
            legitimateBasedList.setText(legIntDataProcessing[1]);
        }

        TextView privacyPolicy = view.findViewById(R.id.vendor_privacy_policy_disclaimer);
        // The disclaimer is rendered as HTML, and LinkMovementMethod makes its links clickable.
        privacyPolicy.setText(Html.fromHtml(viewModel.getPrivacyPolicyDisclaimer(vendor)));
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        // The link colour is overridden only when one was configured, otherwise the theme colour
        // stays.
        if (viewModel.getIsLinkColorSet()) {
            privacyPolicy.setLinkTextColor(viewModel.getLinkColor());
        }


        ImageButton closeButton = view.findViewById(R.id.vendor_close_button);
        closeButton.setOnClickListener(closeClickListener);

        ImageButton backButton = view.findViewById(R.id.vendor_back_button);
        backButton.setOnClickListener(backClickListener);

        dialog.setContentView(view);

        // Show the bottom sheet expanded and not hideable
        BottomSheetBehavior behavior = BottomSheetBehavior.from(dialog.findViewById(R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setHideable(false);
        behavior.setPeekHeight(5000);
    }

    /**
     * The close and back buttons both only dismiss this sheet.
     */
    private final View.OnClickListener closeClickListener = view -> dismiss();

    private final View.OnClickListener backClickListener = view -> dismiss();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Throws DidomiNotReadyException before any view model exists, which sends control to
            // the catch block.
            Didomi didomi = Didomi.getInstance();
            ViewModelsFactory modelsFactory = new ViewModelsFactory(
                    didomi.getConfigurationRepository(),
                    didomi.getVendorRepository(),
                    didomi.getEventsRepository(),
                    didomi.getLanguagesHelper()
            );

            Fragment parentFragment = getParentFragment();
            // getParentFragment is null when the sheet was added through an activity-level
            // manager. With no parent there is no shared view model to read, so the sheet closes
            // at once.
            if (parentFragment == null) {
                dismiss();
                return;
            }
            // Scoping to the parent fragment returns the same VendorsViewModel instance the parent
            // uses, which is where the selected vendor and switch states live.
            viewModel = ViewModelProviders.of(parentFragment, modelsFactory).get(VendorsViewModel.class);

            // Fired once each time the fragment is created, including when it is re-created.
            didomi.getApiEventsRepository().triggerUIActionShownVendorsEvent();
        } catch (DidomiNotReadyException e) {
            Log.w("Trying to create fragment when SDK is not ready; abort.");
            // viewModel stays null on this path, which is what makes setupDialog return early.
            dismiss();
        }
    }
}
