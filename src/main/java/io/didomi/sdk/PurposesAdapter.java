/*
 * Feeds a RecyclerView with one row per purpose, taking the list, switch states and texts from a
 * PurposesViewModel. The constructor copies the prepared purpose list once. Each bind reads the
 * purpose's current switch status from the view model and wires the tristate switch to record its
 * state by position and to forward it to an optional toggle listener. Tapping the title or detail
 * button stores the purpose as selected and opens the detail sheet. Essential purposes show a text
 * label instead of a switch.
 */
package io.didomi.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.purpose.PurposeCategory;
import io.didomi.sdk.purpose.PurposesViewModel;
import io.didomi.sdk.switchlibrary.RMTristateSwitch;

import java.util.ArrayList;
import java.util.List;

public class PurposesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private PurposesViewModel viewModel;
    private Context context;

    private final List<Purpose> purposes = new ArrayList<>();

    private PurposeToggleListener toggleListener;

    /**
     * Last switch state per adapter position, written by the row observers and handed out by
     * getStates; keys are the positions captured when each row was bound.
     */
    private final SparseArray<Integer> states = new SparseArray<>();

    public PurposesAdapter(PurposesViewModel viewModel, Context context) {
        this.viewModel = viewModel;
        this.context = context;

        // Rows appear in whatever order preparePurposesForPresentation returns for this context.
        List<Purpose> allPurposes = viewModel.preparePurposesForPresentation(context);
        addPurposes(allPurposes);
        List<Purpose> enabledPurposes = new ArrayList<>(viewModel.getEnabledPurposes());
        List<Purpose> disabledPurposes = new ArrayList<>(viewModel.getDisabledPurposes());
        setEnabledPurposes(enabledPurposes);
        setDisabledPurposes(disabledPurposes);
        // Stable ids come from getItemId, which lets RecyclerView keep row views tied to purposes
        // when the data changes.
        setHasStableIds(true);
    }

    private void bindEssentialState(PurposeViewHolder viewHolder) {
        viewHolder.essentialText.setVisibility(View.VISIBLE);
        viewHolder.consentSwitch.setVisibility(View.INVISIBLE);
        viewHolder.essentialText.setText(viewModel.getEssentialPurposeText());
    }

    @Override
    public long getItemId(int position) {
        // The id is derived from the hashCode of the purpose's id, so it stays the same for a
        // purpose wherever that purpose sits in the list.
        return purposes.get(position).getId().hashCode();
    }

    static class PurposeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView detailButton;
        private final TextView titleView;
        private final ImageView iconView;
        private final RMTristateSwitch consentSwitch;
        private final View detailContainer;
        private final TextView descriptionView;
        private final TextView essentialText;

        PurposeViewHolder(View v) {
            super(v);
            detailButton = v.findViewById(R.id.purpose_item_detail_button);
            iconView = v.findViewById(R.id.purpose_icon);
            titleView = v.findViewById(R.id.purpose_item_title);
            consentSwitch = v.findViewById(R.id.purpose_item_switch);
            detailContainer = v.findViewById(R.id.purpose_item_detail_container);
            descriptionView = v.findViewById(R.id.purpose_item_description);
            essentialText = v.findViewById(R.id.purpose_item_essential_text);

        }

        void bind(Purpose purpose, SparseArray<Integer> states,
                           int switchState,
                           PurposeToggleListener listener,
                           boolean shouldAddRoomForIcon,
                           PurposesViewModel viewModel) {
            titleView.setText(viewModel.getPurposeName(purpose));
            // The position is captured at bind time, so the observer keeps recording states under
            // this index until the row is bound again.
            final int position = getAdapterPosition();
            consentSwitch.setState(switchState);
            detailButton.setColorFilter(viewModel.getThemeColor());
            // Old observers are cleared first, because a recycled holder would otherwise also
            // report toggles for the purpose it showed before.
            consentSwitch.removeSwitchObservers();
            consentSwitch.addSwitchObserver((switchView, state) -> {
                states.put(position, state);
                // The state is stored even without a listener; selecting the purpose, the callback
                // and the event only happen when a listener is set.
                if (listener != null) {
                    viewModel.setSelectedPurpose(purpose);
                    listener.onToggle(purpose, state);
                    try {
                        Didomi.getInstance().getApiEventsRepository().triggerUIActionPurposeChangedEvent();
                    } catch (DidomiNotReadyException e) {
                        e.printStackTrace();
                    }
                }
            });
            descriptionView.setText(viewModel.getPurposeDescription(purpose));
            // The icon name stays empty when the purpose has no category, and the resource lookup
            // result decides visibility below.
            String icon = "";
            PurposeCategory category = purpose.getCategory();
            if (category != null) {
                icon = category.getIcon();
            }
            Integer drawableId =
                    viewModel.getContextHelper().getImageResourceId(iconView.getContext(), icon);

            // A null or 0 resource id means no drawable, and the icon is then made INVISIBLE so it
            // still takes up space; without room for icons it is GONE.
            if (shouldAddRoomForIcon) {
                if (drawableId == null || drawableId == 0) {
                    iconView.setVisibility(View.INVISIBLE);
                } else {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(drawableId);
                }
                // This essential handling only runs in the icon branch; onBindViewHolder applies
                // bindEssentialState to every essential purpose anyway.
                if (purpose.isEssential()) {
                    consentSwitch.setVisibility(View.INVISIBLE);
                    essentialText.setVisibility(View.VISIBLE);
                    essentialText.setText(viewModel.getEssentialPurposeText());
                }
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    protected void updatePurposeListItem(Purpose purpose) {
        // Passing the purpose as a payload asks for a partial rebind; indexOf finds the row
        // through Purpose equality.
        notifyItemChanged(purposes.indexOf(purpose), purpose);
    }

    public void setOnPurposeToggleListener(PurposeToggleListener listener) {
        this.toggleListener = listener;
    }

    public void addPurposes(List<Purpose> purposes) {
        // Replaces the list rather than appending to it, and sends no change notification, so a
        // later caller has to notify the adapter.
        this.purposes.clear();
        this.purposes.addAll(purposes);
    }

    public void setDisabledPurposes(List<Purpose> disabledPurposes) {
    }

    public void setEnabledPurposes(List<Purpose> enabledPurposes) {
    }

    interface PurposeToggleListener {
        void onToggle(Purpose purpose, int state);
    }

    /**
     * Returns the live map that the observers write to, not a snapshot.
     */
    public SparseArray<Integer> getStates() {
        return states;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_purpose, parent, false);
        return new PurposeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        Purpose purpose = purposes.get(position);
        final int switchState = viewModel.getPurposeSwitchStatus(purpose);
        PurposeViewHolder holder = (PurposeViewHolder) viewHolder;
        holder.bind(purpose, states, switchState, this.toggleListener,viewModel.getShouldAddRoomForIcon(), viewModel);
        // Both branches reset visibility, because a recycled holder may have last shown a row of
        // the other kind.
        if(purpose.isEssential()){
            bindEssentialState(holder);
        }else{
            holder.essentialText.setVisibility(View.INVISIBLE);
            holder.consentSwitch.setVisibility(View.VISIBLE);

        }

        // The inline detail area stays collapsed; details open in the separate sheet instead.
        holder.detailContainer.setVisibility(View.GONE);
        // The purpose is selected and its switch states are initialised before the sheet opens,
        // since PurposeDetailFragment reads both from the shared view model.
        View.OnClickListener detailDialogListener = v -> {
            viewModel.setSelectedPurpose(purpose);
            viewModel.initializeSelectedPurposeStates(purpose);
            PurposesFragment.showDetails(context);
        };
        holder.titleView.setTag(position);
        holder.titleView.setOnClickListener(detailDialogListener);
        holder.detailButton.setTag(position);
        holder.detailButton.setOnClickListener(detailDialogListener);
    }

    @Override
    public int getItemCount() {
        return purposes.size();
    }
}
