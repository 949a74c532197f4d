/*
 * Presents the consent preferences bottom sheet. It lists purposes, lets the user toggle consent
 * and legitimate interest for each one, opens the vendor list, and saves or applies agree-all or
 * disagree-all through PurposesViewModel. onCreate gets the activity-scoped view model and
 * registers with the Didomi singleton. setupDialog then inflates and wires the whole sheet,
 * onActivityCreated observes selected-purpose state set elsewhere, and onResume fills the list.
 * When the SDK is not ready, viewModel stays null and each later callback returns early; vendor
 * choices come back through onVendorsDismissed.
 */
package io.didomi.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.didomi.sdk.common.ViewModelsFactory;
import io.didomi.sdk.events.PreferencesClickAgreeToAllEvent;
import io.didomi.sdk.events.PreferencesClickDisagreeToAllEvent;
import io.didomi.sdk.events.PreferencesClickPurposeAgreeEvent;
import io.didomi.sdk.events.PreferencesClickPurposeDisagreeEvent;
import io.didomi.sdk.events.PreferencesClickSaveChoicesEvent;
import io.didomi.sdk.events.PreferencesClickViewVendorsEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.purpose.PurposesViewModel;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class PurposesFragment extends BottomSheetDialogFragment implements VendorsFragment.OnVendorsDismissedListener {

    /**
     * Called when the sheet closes; hasChanged is true after save, agree-all or disagree-all, and
     * false after close, cancel or closing from the vendor screen.
     */
    public interface OnPurposesDismissedListener {
        void onPurposesDismissed(boolean hasChanged);
    }

    private PurposesViewModel viewModel;
    private NestedScrollView scrollView;
    private ImageView logoBottomBar;
    private TextView vendorCountText;
    private PurposesAdapter purposesAdapter;
    private AppCompatButton disagreeButton;
    private AppCompatButton agreeButton;
    private AppCompatButton saveButton;
    private View agreeDisagreeBar;
    private TextView scrollIndicatorText;
    private AlphaAnimation scrollIndicatorAnimation;
    /**
     * Held weakly so this fragment does not keep the listener alive; onCreate falls back to the
     * Didomi instance when none is set or the referent was cleared.
     */
    private WeakReference<OnPurposesDismissedListener> purposesDismissedListener;

    /**
     * Adds the sheet with no container and commits allowing state loss, so the commit does not
     * throw after the activity has saved its state. vendorsFirst is read back in setupDialog to
     * open the vendor list at once.
     */
    public static PurposesFragment show(FragmentManager fragmentManager, boolean vendorsFirst) {
        PurposesFragment purposesFragment = new PurposesFragment();

        Bundle args = new Bundle();
        args.putBoolean("OPEN_VENDORS", vendorsFirst);

        purposesFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.add(purposesFragment, "io.didomi.dialog.PURPOSES");
        fragmentTransaction.commitAllowingStateLoss();

        return purposesFragment;
    }

    /**
     * Fades the view from opaque to transparent over 1000 ms and sets it GONE when the animation
     * ends. The caller stores the returned animation to record that the fade has already started.
     */
    private AlphaAnimation fadeOutAndHide(final View view) {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(1000);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(anim);

        return anim;
    }

    /**
     * The cast means any context that is not an AppCompatActivity throws ClassCastException here.
     */
    public static void showDetails(Context context) {
        PurposeDetailFragment.createAndShow(((AppCompatActivity) context).getSupportFragmentManager());
    }

    // state: 0 = disagreed, 1 = unset, 2 = agreed
    private void handlePurposeConsentChange(Purpose purpose, int state) {
        // Only the unset case (1) fires no click event. A value other than 0, 1 or 2 changes
        // nothing, but the row and buttons are still refreshed below.
        switch (state) {
            case 1:
                viewModel.unsetPurpose(purpose);
                break;
            case 2:
                viewModel.enablePurpose(purpose);
                viewModel.triggerEvent(new PreferencesClickPurposeAgreeEvent(purpose.getId()));
                break;
            case 0:
                viewModel.disablePurpose(purpose);
                viewModel.triggerEvent(new PreferencesClickPurposeDisagreeEvent(purpose.getId()));
                break;
        }
        purposesAdapter.updatePurposeListItem(purpose);
        updateButtons();
    }

    /**
     * There is no unset case here, so state 1 changes nothing and only the row and buttons are
     * refreshed.
     */
    private void handleLegIntConsentChange(Purpose purpose, int state) {
        switch (state) {
            case 0:
                viewModel.disableLegitimatePurpose(purpose);
                viewModel.triggerEvent(new PreferencesClickPurposeDisagreeEvent(purpose.getId()));
                break;
            case 2:
                viewModel.enableLegitimatePurpose(purpose);
                viewModel.triggerEvent(new PreferencesClickPurposeAgreeEvent(purpose.getId()));
                break;
        }
        purposesAdapter.updatePurposeListItem(purpose);
        updateButtons();
    }

    /**
     * Reports no change to the listener before asking the SDK to hide the sheet.
     */
    private void dismissPreferences() {
        if (purposesDismissedListener != null && purposesDismissedListener.get() != null) {
            purposesDismissedListener.get().onPurposesDismissed(false);
        }
        try {
            Didomi.getInstance().hidePreferences();
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the view model's four current vendor sets and registers this fragment, so the vendor
     * screen's result returns through onVendorsDismissed.
     */
    private void showVendors() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            VendorsFragment.show(fragmentManager, viewModel.getEnabledVendorsConsent(),
                    viewModel.getDisabledVendorsConsent(), viewModel.getEnabledVendorsLegInt(),
                    viewModel.getDisabledVendorsLegInt()).setOnVendorsDismissedListener(this);
        }
    }

    private final View.OnClickListener closeClickListener = view -> dismissPreferences();

    private final View.OnClickListener viewVendorsClickListener = view -> {
        viewModel.triggerEvent(new PreferencesClickViewVendorsEvent());
        showVendors();
    };

    /**
     * Vendors are updated and consent is saved before the event and the listener run. A
     * DidomiNotReadyException thrown anywhere in the block skips the remaining steps, including
     * hidePreferences.
     */
    private final View.OnClickListener saveClickListener = view -> {
        try {
            viewModel.updateVendorsAndSaveConsent();
            viewModel.triggerEvent(new PreferencesClickSaveChoicesEvent());
            if (purposesDismissedListener != null && purposesDismissedListener.get() != null) {
                purposesDismissedListener.get().onPurposesDismissed(true);
            }
            Didomi.getInstance().hidePreferences();
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    };

    /**
     * Applies the vendor steps before the purpose steps and saves once at the end, then reports a
     * change and hides the sheet.
     */
    private final View.OnClickListener agreeAllClickListener = view -> {
        try {
            viewModel.enableAllVendorUnselected();
            viewModel.enableAllVendorLegIntUnselected();
            viewModel.enableAllConsentPurposes();
            viewModel.enableAllLegitimatePurposes();
            viewModel.saveConsent();
            viewModel.triggerEvent(new PreferencesClickAgreeToAllEvent());
            if (purposesDismissedListener != null && purposesDismissedListener.get() != null) {
                purposesDismissedListener.get().onPurposesDismissed(true);
            }
            Didomi.getInstance().hidePreferences();
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    };

    /**
     * Same order as agree-all, with every enable replaced by disable and a disagree event fired
     * instead.
     */
    private final View.OnClickListener disagreeAllClickListener = view -> {
        try {
            viewModel.disableAllVendorUnselected();
            viewModel.disableAllVendorLegIntUnselected();
            viewModel.disableAllConsentPurposes();
            viewModel.disableAllLegitimatePurposes();
            viewModel.saveConsent();
            viewModel.triggerEvent(new PreferencesClickDisagreeToAllEvent());
            if (purposesDismissedListener != null && purposesDismissedListener.get() != null) {
                purposesDismissedListener.get().onPurposesDismissed(true);
            }
            Didomi.getInstance().hidePreferences();
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    };

    /**
     * Chooses one of three bottom layouts. While scrolling is still suggested, agree and disagree
     * show disabled at half opacity. When noPurposeIsDefined is true, both are enabled. Otherwise
     * the save button replaces the bar and is enabled only when enabledPlusDisabledEqualRequired
     * holds.
     */
    private void updateButtons() {
        updateScrollIndicator();

        if (viewModel.shouldSuggestScrolling()) {
            agreeButton.setEnabled(false);
            agreeButton.setAlpha(0.5f);
            disagreeButton.setEnabled(false);
            disagreeButton.setAlpha(0.5f);
            saveButton.setVisibility(View.GONE);
            agreeDisagreeBar.setVisibility(View.VISIBLE);
        } else if (viewModel.noPurposeIsDefined()) {
            agreeButton.setEnabled(true);
            agreeButton.setAlpha(1.0f);
            disagreeButton.setEnabled(true);
            disagreeButton.setAlpha(1.0f);
            saveButton.setVisibility(View.GONE);
            agreeDisagreeBar.setVisibility(View.VISIBLE);
        } else {
            agreeDisagreeBar.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
            if (!viewModel.enabledPlusDisabledEqualRequired() || viewModel.shouldSuggestScrolling()) {
                saveButton.setEnabled(false);
                saveButton.setAlpha(0.5f);
            } else {
                saveButton.setEnabled(true);
                saveButton.setAlpha(1.0f);
            }
        }
    }

    /**
     * Hides the indicator when consent need not be collected or buttons are not disabled until
     * scroll. Otherwise it starts the fade once scrolling is no longer suggested; the null check
     * on scrollIndicatorAnimation stops the fade from restarting on later calls.
     */
    private void updateScrollIndicator() {
        try {
            if (!Didomi.getInstance().shouldConsentBeCollected() || !viewModel.getDisableButtonsUntilScroll()) {
                scrollIndicatorText.setVisibility(View.GONE);
            } else if (scrollIndicatorAnimation == null && scrollIndicatorText.getVisibility() == View.VISIBLE) {
                if (!viewModel.shouldSuggestScrolling()) {
                    scrollIndicatorAnimation = fadeOutAndHide(scrollIndicatorText);
                }
            }
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the vendor count row as the end marker. getLocalVisibleRect returns true once any part
     * of that row is on screen, which records that the user reached the bottom. The buttons are
     * refreshed in both cases.
     */
    private void checkScrollPosition() {
        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);

        if (vendorCountText.getLocalVisibleRect(scrollBounds)) {
            viewModel.setHasScrolledToTheBottom(true);
            updateButtons();
        } else {
            updateButtons();
        }
    }

    /**
     * The whole sheet is built here rather than in onCreateView. The dialog fragment calls
     * setupDialog after onCreate, so viewModel is already set, unless the SDK was not ready.
     * RestrictedApi is suppressed because the support library restricts this override.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Without a ready SDK, onCreate left viewModel unset and is closing the sheet.
        if (viewModel == null) {
            return;
        }

        // Inflated without a parent because the dialog receives the view through setContentView
        // further down.
        View contentView = View.inflate(getContext(), R.layout.fragment_purposes, null);
        agreeButton = contentView.findViewById(R.id.button_agree);
        disagreeButton = contentView.findViewById(R.id.button_disagree);

        // A non-cancelable sheet ignores back press and outside taps, so onCancel is not reached
        // that way.
        if (!viewModel.shouldBeCancelable()) {
            setCancelable(false);
        }

        viewModel.loadEnabledVendors();

        agreeDisagreeBar = contentView.findViewById(R.id.purposes_agree_disagree_bar);

        saveButton = contentView.findViewById(R.id.button_save);
        saveButton.setOnClickListener(saveClickListener);
        saveButton.setBackground(viewModel.getHighlightBackground());
        saveButton.setTextColor(viewModel.getHighlightTextColor());
        saveButton.setText(viewModel.getSaveButtonLabel());

        RecyclerView recyclerView = contentView.findViewById(R.id.purposes_view);
        purposesAdapter = new PurposesAdapter(viewModel, getContext());
        purposesAdapter.setOnPurposeToggleListener(purposeToggleListener);
        // The list does not scroll on its own; the enclosing NestedScrollView scrolls the whole
        // sheet, and the scroll listener and bottom check rely on that.
        recyclerView.setScrollContainer(false);
        recyclerView.setAdapter(purposesAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        TextView titleText = contentView.findViewById(R.id.purposes_title);

        ImageView logo = contentView.findViewById(R.id.logo);
        // The logo is used only for a non-null, non-zero resource id; otherwise the text title is
        // shown instead, so one of the two is hidden.
        Integer logoResourceId = Didomi.getInstance().getLogoResourceId();
        if (logoResourceId != null && logoResourceId != 0) {
            logo.setImageResource(logoResourceId);
            titleText.setVisibility(View.GONE);
        } else {
            logo.setVisibility(View.GONE);
            titleText.setText(viewModel.getTitle());
        }

        TextView youAllowText = contentView.findViewById(R.id.purposes_section_title);
        youAllowText.setText(viewModel.getYouAllowText());

        vendorCountText = contentView.findViewById(R.id.purposes_vendor_count);
        vendorCountText.setText(viewModel.getVendorsViewLabel());

        TextView viewAllVendors = contentView.findViewById(R.id.purposes_vendor_view_all);
        viewAllVendors.setText(viewModel.getViewAllText());

        TextView messageText = contentView.findViewById(R.id.purposes_message);
        // The message is parsed as HTML, and LinkMovementMethod makes its links respond to taps.
        messageText.setText(Html.fromHtml(viewModel.getPurposesMessageText()));
        messageText.setMovementMethod(LinkMovementMethod.getInstance());

        if (viewModel.getIsLinkColorSet()) {
            messageText.setLinkTextColor(viewModel.getLinkColor());
        }

        scrollView = contentView.findViewById(R.id.purposes_scroll_view);
        // Returns at once when shouldSuggestScrolling is false, so the bottom check runs only
        // while scrolling is still suggested.
        NestedScrollView.OnScrollChangeListener listener = (scrollViewParam, _scrollX, _scrollY, _oldScrollX, _oldScrollY) -> {
            if (!viewModel.shouldSuggestScrolling()) {
                return;
            }
            checkScrollPosition();
        };
        scrollView.setOnScrollChangeListener(listener);

        View vendorButton = contentView.findViewById(R.id.purposes_vendor_button);
        vendorButton.setOnClickListener(viewVendorsClickListener);

        ImageButton imageViewClose = contentView.findViewById(R.id.button_purposes_close);

        // INVISIBLE rather than GONE keeps the button's space in the layout. The button also stays
        // hidden when the SDK is not ready.
        try {
            if (viewModel.shouldShowDismissButton(Didomi.getInstance().isUserStatusPartial())) {
                imageViewClose.setVisibility(View.VISIBLE);
                imageViewClose.setOnClickListener(closeClickListener);
            } else {
                imageViewClose.setVisibility(View.INVISIBLE);
            }
        } catch (DidomiNotReadyException e) {
            imageViewClose.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }

        logoBottomBar = contentView.findViewById(R.id.logo_bottom_bar);
        // The bottom logo is hidden when either flag is true.
        if (viewModel.getShowWhenConsentIsMissing() || viewModel.shouldHideDidomiLogo()) {
            logoBottomBar.setVisibility(View.INVISIBLE);
        } else {
            logoBottomBar.setVisibility(View.VISIBLE);
        }

        agreeButton.setOnClickListener(agreeAllClickListener);
        agreeButton.setText(viewModel.getAgreeButtonLabel());
        // Recalculated before the agree button reads the highlight background; the save button
        // above read it before this call.
        viewModel.recalculateHighlightBackground();
        agreeButton.setBackground(viewModel.getHighlightBackground());
        agreeButton.setTextColor(viewModel.getHighlightTextColor());

        disagreeButton.setOnClickListener(disagreeAllClickListener);
        disagreeButton.setText(viewModel.getDisagreeButtonLabel());
        disagreeButton.setBackground(viewModel.getRegularBackground());
        disagreeButton.setTextColor(viewModel.getRegularTextColor());

        dialog.setContentView(contentView);

        // design_bottom_sheet is the support library's sheet container, which exists only after
        // setContentView, so this lookup must follow it. The sheet opens fully expanded and cannot
        // be swiped away, and the large peek height keeps it from showing only partly when
        // collapsed.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(dialog.findViewById(R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setHideable(false);
        behavior.setPeekHeight(5000);

        // Posted so the check runs after layout, when visible rects are measured and
        // scrollIndicatorText below has been assigned; updateButtons reads that field through
        // updateScrollIndicator.
        contentView.post(() -> checkScrollPosition());

        scrollIndicatorText = contentView.findViewById(R.id.scroll_indicator_text);
        scrollIndicatorText.setText(viewModel.getScrollIndicatorText());

        // Opens the vendor list on top of this sheet when show was called with vendorsFirst true.
        if (getArguments() != null && getArguments().getBoolean("OPEN_VENDORS", false)) {
            showVendors();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // No sheet was built when the SDK was not ready (see onCreate).
        if (viewModel == null) {
            return;
        }

        // The list is rebuilt from the required purposes on every resume, and notifyDataSetChanged
        // makes it redraw.
        purposesAdapter.addPurposes(viewModel.preparePurposesForPresentation(getActivity(),
                Didomi.getInstance().getVendorRepository().getRequiredPurposes()));
        purposesAdapter.notifyDataSetChanged();

        // Each resume starts the sheet at the top.
        scrollView.scrollTo(0, 0);

        // Update vendors dismissed listener if vendors fragment is open
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Re-registering on each resume sends the vendor result to this instance even if the
            // vendor screen outlived an earlier one.
            VendorsFragment vendorsFragment = (VendorsFragment) fragmentManager.findFragmentByTag(VendorsFragment.TAG);
            if (vendorsFragment != null) {
                vendorsFragment.setOnVendorsDismissedListener(this);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No sheet was built when the SDK was not ready (see onCreate).
        if (viewModel == null) {
            return;
        }

        // This is the same activity-scoped view model as viewModel. The observer is bound to this
        // fragment's lifecycle and runs when the consent state of the selected purpose changes.
        ViewModelProviders.of(getActivity())
                .get(PurposesViewModel.class)
                .getSelectedPurposeConsentState()
                .observe(this, new Observer<Integer>() {
                    @Override
                    public void onChanged(@Nullable Integer consentState) {
                        if (viewModel.getSelectedPurpose().getValue() != null && consentState != null) {
                            handlePurposeConsentChange(viewModel.getSelectedPurpose().getValue(), consentState);
                        }
                    }
                });

        ViewModelProviders.of(getActivity())
                .get(PurposesViewModel.class)
                .getSelectedPurposeLegIntState()
                .observe(this, new Observer<Integer>() {
                    @Override
                    public void onChanged(@Nullable Integer legIntState) {
                        Purpose purpose = viewModel.getSelectedPurpose().getValue();
                        // A legitimate-interest change is applied only when
                        // shouldHandleLegitimateInterestState allows it for that purpose.
                        if (purpose != null && viewModel.shouldHandleLegitimateInterestState(purpose) && legIntState != null) {
                            handleLegIntConsentChange(purpose, legIntState);
                        }
                    }
                });
    }

    /**
     * Calling this before onCreate overrides the default listener, because onCreate replaces only
     * a null or cleared one.
     */
    public void setOnPurposesDismissedListener(OnPurposesDismissedListener purposesDismissedListener) {
        this.purposesDismissedListener = new WeakReference<>(purposesDismissedListener);
    }

    @Override
    public void onVendorsDismissed(Set<Vendor> enabledVendorsConsent, Set<Vendor> disabledVendorsConsent,
                                   Set<Vendor> enabledVendorsLegInt, Set<Vendor> disabledVendorsLegInt) {
        // Each set is copied into a new HashSet, so later changes to the vendor screen's own sets
        // do not reach the view model; the vendor label is then refreshed.
        viewModel.setEnabledVendorsConsent(new HashSet<>(enabledVendorsConsent));
        viewModel.setDisabledVendorsConsent(new HashSet<>(disabledVendorsConsent));
        viewModel.setEnabledVendorsLegInt(new HashSet<>(enabledVendorsLegInt));
        viewModel.setDisabledVendorsLegInt(new HashSet<>(disabledVendorsLegInt));

        vendorCountText.setText(viewModel.getVendorsViewLabel());
    }

    @Override
    public void onVendorsClose() {
        // Closing from the vendor screen also closes this sheet and reports no change.
        dismissPreferences();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Didomi didomi = Didomi.getInstance();
            ViewModelsFactory viewModelsFactory = new ViewModelsFactory(
                    didomi.getConfigurationRepository(),
                    didomi.getEventsRepository(),
                    didomi.getVendorRepository(),
                    didomi.getLanguagesHelper(),
                    didomi.getConsentRepository(),
                    didomi.getContextHelper());

            // Registers with the singleton before the view model is created; onDestroy clears it.
            didomi.setPreferencesFragment(this);

            if (purposesDismissedListener == null || purposesDismissedListener.get() == null) {
                purposesDismissedListener = new WeakReference<>(didomi);
            }

            // Scoped to the activity, so the observers in onActivityCreated share this instance.
            viewModel = ViewModelProviders.of(getActivity(), viewModelsFactory).get(PurposesViewModel.class);

            // The shown event fires only when getShowWhenConsentIsMissing is false.
            if (viewModel != null && !viewModel.getShowWhenConsentIsMissing()) {
                didomi.getApiEventsRepository().triggerUIActionShownPurposesEvent();
            }
        } catch (DidomiNotReadyException e) {
            // Dismissing leaves viewModel null, which setupDialog, onActivityCreated and onResume
            // check before using it.
            Log.w("Trying to create fragment when SDK is not ready; abort.");
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with setPreferencesFragment in onCreate.
        Didomi.getInstance().clearPreferencesFragment(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs on back press or outside tap while the sheet is cancelable, and sends the same
        // no-change report and hide request as dismissPreferences.
        super.onCancel(dialog);

        if (purposesDismissedListener != null && purposesDismissedListener.get() != null) {
            purposesDismissedListener.get().onPurposesDismissed(false);
        }
        try {
            Didomi.getInstance().hidePreferences();
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a toggle from a list row. Unlike the observer path, it moves legitimate interest
     * along with consent when shouldHandleLegitimateInterestState allows it: unset and agree both
     * enable it, disagree disables it. Unset fires no event.
     */
    private final PurposesAdapter.PurposeToggleListener purposeToggleListener = (purpose, state) -> {
        switch (state) {
            case 1:
                viewModel.unsetPurpose(purpose);
                if (viewModel.shouldHandleLegitimateInterestState(purpose)) {
                    viewModel.enableLegitimatePurpose(purpose);
                }
                break;
            case 2:
                viewModel.enablePurpose(purpose);
                if (viewModel.shouldHandleLegitimateInterestState(purpose)) {
                    viewModel.enableLegitimatePurpose(purpose);
                }
                viewModel.triggerEvent(new PreferencesClickPurposeAgreeEvent(purpose.getId()));
                break;
            case 0:
                viewModel.disablePurpose(purpose);
                if (viewModel.shouldHandleLegitimateInterestState(purpose)) {
                    viewModel.disableLegitimatePurpose(purpose);
                }
                viewModel.triggerEvent(new PreferencesClickPurposeDisagreeEvent(purpose.getId()));
                break;
        }
        purposesAdapter.updatePurposeListItem(purpose);
        updateButtons();
    };
}
