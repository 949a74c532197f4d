/*
 * Shows one purpose's details in a bottom sheet, reading everything from a PurposesViewModel
 * shared at activity scope, so a purpose must already be selected in that view model before the
 * sheet is added. onCreate builds the view model through a factory fed from the SDK instance.
 * setupDialog then inflates the layout and binds the title, description, legal text and up to two
 * tristate switches, and each switch change is written back through the view model and followed by
 * an event trigger. When the SDK is not ready, viewModel stays null and the later lifecycle hooks
 * return early.
 */
package io.didomi.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.didomi.sdk.common.ViewModelsFactory;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.purpose.PurposesViewModel;
import io.didomi.sdk.switchlibrary.RMTristateSwitch;

public class PurposeDetailFragment extends BottomSheetDialogFragment {

    private PurposesViewModel viewModel;
    private NestedScrollView scrollView;
    private ImageView logoView;

    public static final String TAG = "io.didomi.dialog.PURPOSE_DETAIL";

    /**
     * Set only by createAndShow; prepareAndShow uses it directly, so it must be set before that
     * method runs.
     */
    private FragmentManager fragmentManager;

    private void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public static PurposeDetailFragment createAndShow(FragmentManager manager) {
        PurposeDetailFragment fragment = new PurposeDetailFragment();
        fragment.setFragmentManager(manager);
        fragment.prepareAndShow();
        return fragment;
    }

    public void prepareAndShow() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, PurposeDetailFragment.TAG);
        // commitAllowingStateLoss lets the add go through even after the host activity has saved
        // its state, though the sheet may then be lost if that state is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds nothing when onCreate could not set viewModel; otherwise relies on a purpose having
     * been selected before the sheet is shown.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Without a ready SDK, onCreate left viewModel unset and is closing the sheet.
        if (viewModel == null) {
            return;
        }

        @SuppressLint("InflateParams") View contentView =
                View.inflate(getContext(), R.layout.fragment_purpose_detail, null);
        RMTristateSwitch consentSwitch =
                contentView.findViewById(R.id.purpose_item_consent_switch);
        // The switch starts from the state stored for the selected purpose; with none stored it
        // starts at 1, which is neither the enabled value 2 nor the 0 used elsewhere.
        if (viewModel.getSelectedPurposeConsentState().getValue() != null) {
            consentSwitch.setState(viewModel.getSelectedPurposeConsentState().getValue());
        } else {
            consentSwitch.setState(1);
        }
        consentSwitch.addSwitchObserver((switchView, state) -> {
            // Only state 2 counts as consent given; any other state, including 1, disables the
            // purpose. The new state is stored either way so the view model keeps the sheet's
            // current position.
            if(state == 2){
                viewModel.enablePurpose(viewModel.getSelectedPurpose().getValue());
                viewModel.setSelectedPurposeConsentState(state);
            }else{
                viewModel.disablePurpose(viewModel.getSelectedPurpose().getValue());
                viewModel.setSelectedPurposeConsentState(state);
            }
            // A not-ready SDK only prints here; the purpose change above has already been applied.
            try {
                Didomi.getInstance().getApiEventsRepository().triggerUIActionPurposeChangedEvent();
            } catch (DidomiNotReadyException e) {
                e.printStackTrace();
            }
        });
        TextView purposeTitle = contentView.findViewById(R.id.purpose_title);
        purposeTitle.setText(viewModel.getPurposeName(viewModel.getSelectedPurpose().getValue()));

        logoView = contentView.findViewById(R.id.purpose_detail_logo_bottom_bar);
        if (viewModel.shouldHideDidomiLogo()) {
            logoView.setVisibility(View.INVISIBLE);
        } else {
            logoView.setVisibility(View.VISIBLE);
        }
        TextView purposeDescription = contentView.findViewById(R.id.purpose_description);
        purposeDescription.setText(viewModel.getPurposeDescription(viewModel.getSelectedPurpose().getValue()));
        // The text was already set above, but the view is hidden when no purpose is selected or
        // the purpose's own description is empty.
        if(viewModel.getSelectedPurpose().getValue() == null || TextUtils.isEmpty(viewModel.getSelectedPurpose().getValue().getDescription())){
            purposeDescription.setVisibility(View.GONE);
        }
        TextView purposeDescriptionLegal = contentView.findViewById(R.id.purpose_description_legal);
        if(viewModel.shouldShowDescriptionLegal()) {
            purposeDescriptionLegal.setText(viewModel.getPurposeDescriptionLegal());
        }else{
            purposeDescriptionLegal.setVisibility(View.GONE);
        }
        TextView consentTitle = contentView.findViewById(R.id.purpose_consent_title);
        consentTitle.setText(viewModel.getConsentToggleText());
        LinearLayout consentLayout = contentView.findViewById(R.id.purpose_consent);
        // Essential purposes, and purposes that are not based on consent, show no consent toggle
        // at all.
        if(viewModel.getSelectedPurpose().getValue().isEssential() || !viewModel.getSelectedPurpose().getValue().isConsent()){
            consentLayout.setVisibility(View.GONE);
        }
        // The legitimate-interest row appears only when shouldUseV2 holds, the purpose has
        // legitimate interest as a basis and isSpecialFeature is false; in every other case the
        // whole row is hidden.
        if( viewModel.shouldUseV2() && viewModel.getSelectedPurpose().getValue().isLegitimateInterest() && !viewModel.isSpecialFeature()) {
            RMTristateSwitch switchLegInt = contentView.findViewById(R.id.purpose_item_leg_int_switch);
            // Uses only two positions: 2 when legitimate interest is enabled, otherwise 0, so
            // unlike the consent switch it never starts at 1.
            switchLegInt.setState(viewModel.isLegitimatePurposeEnabled(viewModel.getSelectedPurpose().getValue()) ? 2 : 0);
            switchLegInt.addSwitchObserver((switchView, state) -> {
                if(state == 2){
                    viewModel.enableLegitimatePurpose(viewModel.getSelectedPurpose().getValue());
                    viewModel.setSelectedPurposeLegIntState(state);
                }else{
                    viewModel.disableLegitimatePurpose(viewModel.getSelectedPurpose().getValue());
                    viewModel.setSelectedPurposeLegIntState(state);
                }
                try {
                    Didomi.getInstance().getApiEventsRepository().triggerUIActionPurposeChangedEvent();
                } catch (DidomiNotReadyException e) {
                    e.printStackTrace();
                }
            });
            TextView legIntTitle = contentView.findViewById(R.id.purpose_leg_int_title);
            legIntTitle.setText(viewModel.getLegitimateInterestToggleText());
        }else{
            LinearLayout legIntLayout = contentView.findViewById(R.id.purpose_leg_int);
            legIntLayout.setVisibility(View.GONE);
        }
        scrollView = contentView.findViewById(R.id.purpose_scroll_view);
        ImageButton closeButton = contentView.findViewById(R.id.purpose_close_button);
        try {
            // Whether the close button shows is decided by the view model from the SDK's
            // partial-user-status flag; if the SDK is not ready at this point, the button stays
            // invisible.
            if (viewModel.shouldShowDismissButton(Didomi.getInstance().isUserStatusPartial())) {
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setOnClickListener(dismissListener);
            }
            else {
                closeButton.setVisibility(View.INVISIBLE);
            }
        } catch (DidomiNotReadyException e) {
            closeButton.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
        ImageButton backButton = contentView.findViewById(R.id.purpose_back_button);
        backButton.setOnClickListener(backListener);
        dialog.setContentView(contentView);
        // The behavior is looked up after setContentView, from design_bottom_sheet, the container
        // the dialog places the content in.
        BottomSheetBehavior<?> behavior =
                BottomSheetBehavior.from(dialog.findViewById(R.id.design_bottom_sheet));
        // The sheet opens fully expanded and cannot be swiped away; a peek height of 5000 pixels
        // is larger than typical screens, so even a collapsed sheet would show all of its content.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setHideable(false);
        behavior.setPeekHeight(5000);
    }

    /**
     * The close and back buttons both simply dismiss, because the switch observers have already
     * applied every choice.
     */
    private final View.OnClickListener dismissListener =
            view -> this.dismiss();
    private final View.OnClickListener backListener =
            view -> this.dismiss();


    @Override
    public void onResume() {
        super.onResume();
        // No sheet was built when the SDK was not ready (see onCreate).
        if (viewModel == null) {
            return;
        }
        // Scrolls the content back to the top each time the sheet resumes.
        scrollView.scrollTo(0,0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // No sheet was built when the SDK was not ready (see onCreate).
        if (viewModel == null) {
            return;
        }
        scrollView.scrollTo(0,0);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        try {
            final Didomi didomi = Didomi.getInstance();
            ViewModelsFactory viewModelsFactory = new ViewModelsFactory(
                    didomi.getConfigurationRepository(),
                    didomi.getEventsRepository(),
                    didomi.getVendorRepository(),
                    didomi.getLanguagesHelper(),
                    didomi.getConsentRepository(),
                    didomi.getContextHelper());
            // Scoped to the activity, so this fragment gets the same PurposesViewModel instance,
            // and therefore the same selected purpose, as other fragments of that activity.
            this.viewModel = ViewModelProviders.of(getActivity(), viewModelsFactory)
                    .get(PurposesViewModel.class);
        } catch (DidomiNotReadyException e) {
            Log.i("Didomi", "Trying to create fragment when SDK is not ready; abort.");
            // Dismissing here removes the fragment before any content is built; the viewModel left
            // null is what setupDialog, onResume and onDestroy check for.
            dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

    }
}
