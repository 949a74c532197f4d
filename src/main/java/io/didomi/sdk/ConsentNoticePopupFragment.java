/*
 * Shows the consent notice as a centered dialog with an optional logo, which back press and
 * outside taps cannot close. show() adds it under a fixed tag, and onCreateDialog supplies a
 * themed dialog. onCreate registers it with the Didomi singleton and gets a ConsentNoticeViewModel
 * from a factory built on the singleton's repositories, and onCreateView fills the layout from
 * that model. onResume limits the window width before it appears. The agree button records consent
 * to everything and hides the notice, while learn-more and the vendors link or button open
 * preferences. onDestroy clears the registration.
 */
package io.didomi.sdk;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import io.didomi.sdk.common.ViewModelsFactory;
import io.didomi.sdk.events.NoticeClickAgreeEvent;
import io.didomi.sdk.events.NoticeClickMoreInfoEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.notice.ConsentNoticeViewModel;
import io.didomi.sdk.utils.CatchableLinkMovementMethod;
import io.didomi.sdk.utils.TextHelper;

public class ConsentNoticePopupFragment extends AppCompatDialogFragment {

    private ConsentNoticeViewModel viewModel;

    /**
     * commitAllowingStateLoss allows adding after the activity has saved its state, at the risk of
     * losing the transaction on restore.
     */
    public static ConsentNoticePopupFragment show(FragmentManager fragmentManager) {

        ConsentNoticePopupFragment didomiDialogFragment = new ConsentNoticePopupFragment();
        didomiDialogFragment.setCancelable(false);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(didomiDialogFragment, "io.didomi.dialog.CONSENT_POPUP");
        transaction.commitAllowingStateLoss();
        return didomiDialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getContext is null when the fragment is not attached, and there is then no way to build
        // the dialog, so this throws. Both cancel flags are set on the dialog itself as well as on
        // the fragment.
        Context context = getContext();
        if (context != null) {
            Dialog dialog = new Dialog(context, R.style.Theme_Didomi_Dialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        } else {
            throw new IllegalArgumentException("Context cannot be null");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consent_notice_popup, container, false);
        ImageView logoImageView = view.findViewById(R.id.logo);
        // A null or 0 resource id means there is no logo, and the view is set to GONE so it takes
        // no space. This step runs before the viewModel check, so it also runs when the view is
        // then discarded.
        Integer logoResourceId = Didomi.getInstance().getLogoResourceId();
        if (logoResourceId != null && logoResourceId != 0) {
            logoImageView.setImageResource(logoResourceId);
        } else {
            logoImageView.setVisibility(View.GONE);
        }

        // viewModel is set in onCreate, which runs before this method. It stays null when the SDK
        // was not ready, and the fragment, already closing, then shows nothing.
        if (viewModel == null) {
            return null;
        }
        AppCompatButton agreeButton = view.findViewById(R.id.button_agree);
        agreeButton.setText(viewModel.getAgreeButtonLabel());
        agreeButton.setOnClickListener(agreeClickListener);
        agreeButton.setBackground(viewModel.getHighlightBackground());
        agreeButton.setTextColor(viewModel.getHighlightTextColor());

        AppCompatButton learnMoreButton = view.findViewById(R.id.button_learn_more);
        learnMoreButton.setOnClickListener(learnMoreClickListener);
        learnMoreButton.setText(viewModel.getLearnMoreButtonLabel());

        TextView contentTextView = view.findViewById(R.id.text_view_content);
        TextView vendorsBtn = view.findViewById(R.id.button_vendors);
        setupContent(contentTextView, vendorsBtn);

        if (viewModel.getIsLinkColorSet()) {
            contentTextView.setLinkTextColor(viewModel.getLinkColor());
        }

        learnMoreButton.setBackground(viewModel.getRegularBackground());
        learnMoreButton.setTextColor(viewModel.getRegularTextColor());

        return view;
    }

    @Override
    public void onResume() {
        // Sizing happens here rather than in onCreateView because the dialog window and its
        // attributes are in place by onResume. Without a window, only the super call runs.
        Window window = getDialog().getWindow();
        if (window == null) {
            super.onResume();
            return;
        }
        Point size = new Point();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getSize(size);

        int width = size.x;

        WindowManager.LayoutParams params = window.getAttributes();
        // The screen width from getSize is in pixels. For example, a 720-pixel-wide screen gives
        // MATCH_PARENT (full width), and a 1440-pixel-wide screen gives a fixed 1000 pixels, so
        // the dialog never grows wider than 1000. The height wraps the content.
        params.width = (width < 1000) ? WindowManager.LayoutParams.MATCH_PARENT : 1000;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        super.onResume();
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
            // setNoticeFragment runs before the model is requested. ViewModelProviders keeps the
            // model across configuration changes for this fragment.
            viewModel = ViewModelProviders.of(this, viewModelsFactory).get(ConsentNoticeViewModel.class);
        } catch (DidomiNotReadyException exception) {
            // If the Didomi object is not ready, log a warning and close
            Log.w("Trying to create fragment when SDK is not ready; abort.");
            // Leaves viewModel null, which makes onCreateView return no view.
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes setNoticeFragment from onCreate, and runs even if onCreate stopped before
        // registering.
        Didomi.getInstance().clearNoticeFragment(this);
    }

    private void setupContent(TextView contentTextView, TextView vendorsBtn) {

        String contentText = viewModel.getPopupContentText();

        MovementMethod method;
        // A vendor link inside the popup text takes the place of the vendors button: matching URLs
        // open the vendors screen and consume the tap, and other URLs return false. Without such a
        // link, the button is shown and the default LinkMovementMethod handles the links.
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

        // Links in the parsed HTML respond to taps only once a movement method is set.
        contentTextView.setMovementMethod(method);
        contentTextView.setText(TextHelper.noTrailingWhiteLines(Html.fromHtml(contentText)));

    }

    private void openVendors() {
        try {
            // Same preferences call as learn-more, with "vendors" passed as the extra argument.
            Didomi.getInstance().showPreferences((AppCompatActivity) getActivity(), "vendors");
        } catch (DidomiNotReadyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Consent is recorded, then the event fires, then the notice is hidden. When the SDK is not
     * ready, the error is printed and the dialog stays.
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
     * Does not hide the notice itself; it only fires the event and opens preferences.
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
