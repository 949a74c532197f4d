/*
 * Shows the consent notice as a bottom sheet that back press and outside taps cannot close. show()
 * adds it under a fixed tag. onCreate registers it with the Didomi singleton and gets a
 * ConsentNoticeViewModel from a factory built on the singleton's repositories, and onCreateView
 * fills labels, colors and text from that model. The agree button records consent to everything,
 * fires an event and hides the notice, while learn-more and the vendors link or button open the
 * preferences screen. onDestroy clears the registration made in onCreate.
 */
package io.didomi.sdk;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.didomi.sdk.common.ViewModelsFactory;
import io.didomi.sdk.events.NoticeClickAgreeEvent;
import io.didomi.sdk.events.NoticeClickMoreInfoEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.notice.ConsentNoticeViewModel;
import io.didomi.sdk.utils.CatchableLinkMovementMethod;
import io.didomi.sdk.utils.TextHelper;

public class ConsentNoticeBottomFragment extends BottomSheetDialogFragment {

    private ConsentNoticeViewModel viewModel;

    /**
     * commitAllowingStateLoss lets the sheet be added even after the activity has saved its state,
     * accepting that the transaction is lost if that state is later restored.
     */
    public static ConsentNoticeBottomFragment show(FragmentManager fragmentManager) {

        ConsentNoticeBottomFragment baseBottomSheetDialogFragment = new ConsentNoticeBottomFragment();
        baseBottomSheetDialogFragment.setCancelable(false);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(baseBottomSheetDialogFragment, "io.didomi.dialog.CONSENT_BOTTOM");
        transaction.commitAllowingStateLoss();
        return baseBottomSheetDialogFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // viewModel is set in onCreate, which runs before this method. It stays null when the SDK
        // was not ready, and the fragment, already closing, then shows nothing.
        if (viewModel == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_consent_notice_bottom, container, false);

        AppCompatButton agreeButton = view.findViewById(R.id.button_agree);
        agreeButton.setOnClickListener(agreeClickListener);
        // Agree takes the highlight background and text color and learn-more takes the regular
        // ones, so the two actions look different.
        agreeButton.setText(viewModel.getAgreeButtonLabel());
        agreeButton.setBackground(viewModel.getHighlightBackground());
        agreeButton.setTextColor(viewModel.getHighlightTextColor());

        TextView contentTextView = view.findViewById(R.id.text_view_content);
        TextView vendorsBtn = view.findViewById(R.id.button_vendors);
        setupContent(contentTextView, vendorsBtn);

        if (viewModel.getIsLinkColorSet()) {
            contentTextView.setLinkTextColor(viewModel.getLinkColor());
        }

        AppCompatButton learnMoreButton = view.findViewById(R.id.button_learn_more);
        learnMoreButton.setOnClickListener(learnMoreClickListener);
        learnMoreButton.setText(viewModel.getLearnMoreButtonLabel());
        learnMoreButton.setBackground(viewModel.getRegularBackground());
        learnMoreButton.setTextColor(viewModel.getRegularTextColor());

        // Fit to content height
        getDialog().setOnShowListener(dialog -> {
            // Runs once the dialog is shown and the sheet has been measured. The sheet's current
            // height becomes the peek height, so the collapsed state shows all of the content
            // rather than a cut-off part, and requestLayout above the coordinator applies the
            // change.
            FrameLayout bottomSheetLayout = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheetLayout != null) {
                CoordinatorLayout coordinator = ((CoordinatorLayout) bottomSheetLayout.getParent());
                BottomSheetBehavior.from(bottomSheetLayout).setPeekHeight(bottomSheetLayout.getHeight());
                coordinator.getParent().requestLayout();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Didomi didomi = Didomi.getInstance();
            ViewModelsFactory viewModelsFactory = new ViewModelsFactory(didomi.getConfigurationRepository(),
                    didomi.getEventsRepository(), didomi.getLanguagesHelper()
            );
            didomi.setNoticeFragment(this);
            // ViewModelProviders scopes the model to this fragment, so a fragment recreated after
            // a configuration change gets the same instance.
            viewModel = ViewModelProviders.of(this, viewModelsFactory).get(ConsentNoticeViewModel.class);
        } catch (DidomiNotReadyException exception) {
            // If the Didomi object is not ready, log a warning and close
            Log.w("Trying to create fragment when SDK is not ready; abort.");
            // Dismissing here leaves viewModel null, and onCreateView checks for that and returns
            // no view.
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with setNoticeFragment in onCreate, and runs even when onCreate stopped before
        // registering.
        Didomi.getInstance().clearNoticeFragment(this);
    }

    private void setupContent(TextView contentTextView, TextView vendorsBtn) {

        String contentText = viewModel.getBannerContentText();

        MovementMethod method;
        // When the text already holds a vendor link, link taps are intercepted: a URL that
        // hasVendorLink accepts opens the vendors screen and returns true to consume the tap, and
        // any other URL returns false. The separate vendors button is then hidden because the text
        // offers the same way in. Otherwise the button is shown, and plain LinkMovementMethod
        // keeps the text's links tappable.
        if (viewModel.hasVendorLink(contentText)) {
            method = new CatchableLinkMovementMethod(url -> {
                if (viewModel.hasVendorLink(url)) {
                    openVendors();
                    return true;
                }
                return false;
            });
            vendorsBtn.setVisibility(View.GONE);
        } else {
            method = LinkMovementMethod.getInstance();
            vendorsBtn.setVisibility(View.VISIBLE);
            vendorsBtn.setText(viewModel.getVendorsViewLabel());
            vendorsBtn.setOnClickListener(v -> openVendors());
        }

        // The movement method makes link spans respond to taps; without it the links would be
        // drawn but would do nothing.
        contentTextView.setMovementMethod(method);
        contentTextView.setText(TextHelper.noTrailingWhiteLines(Html.fromHtml(contentText)));

    }

    private void openVendors() {
        try {
            Didomi.getInstance().showPreferences((AppCompatActivity) getActivity(), "vendors");
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Consent is recorded first, then the click event fires, then the notice is hidden. If the SDK
     * is not ready, the error is only printed and the notice stays open.
     */
    private final View.OnClickListener agreeClickListener = view -> {
        try {
            Didomi.getInstance().setUserAgreeToAll();
            viewModel.triggerEvent(new NoticeClickAgreeEvent());
            Didomi.getInstance().hideNotice();
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    };

    /**
     * Fires the event and opens preferences; unlike agree, it does not hide the notice.
     */
    private final View.OnClickListener learnMoreClickListener = view -> {
        try {
            viewModel.triggerEvent(new NoticeClickMoreInfoEvent());
            Didomi.getInstance().showPreferences((AppCompatActivity) getActivity());
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    };
}
