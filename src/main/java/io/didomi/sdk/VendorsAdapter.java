/*
 * Shows one row per vendor from the view model's getAllRequiredVendors list, read fresh on each
 * count, id and bind call. A tag bitmap and a spacer bitmap are drawn once in the constructor, and
 * each bind passes them to the view model to build the row title. A row's switch reports changes
 * through the VendorItemListener and fires an API event. A click on the title or the arrow stores
 * that vendor as selected in the view model before the listener is told. The listener is set
 * through setListener, and rows bound earlier keep the listener they were given.
 */
package io.didomi.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.switchlibrary.RMTristateSwitch;
import io.didomi.sdk.vendors.VendorsViewModel;

class VendorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks the rows use to report to their host; VendorsFragment implements them and passes
     * itself through setListener.
     */
    interface VendorItemListener {
        void onVendorItemSelected();
        void onVendorSwitchChanged(Vendor vendor, int newState);
    }

    class VendorViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final RMTristateSwitch switchView;
        private final ImageView detailsImageView;

        VendorViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.vendor_item_title);
            switchView = v.findViewById(R.id.vendor_item_switch);
            detailsImageView = v.findViewById(R.id.vendor_item_detail_indicator);
        }

        /**
         * SRC_IN keeps the drawable's own alpha, so its shape stays the same while every visible
         * pixel takes tintColor.
         */
        private Drawable getTintedDrawable(@DrawableRes int drawableId, int tintColor) {
            Drawable unwrappedDrawable = detailsImageView.getResources().getDrawable(drawableId);
            unwrappedDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            return unwrappedDrawable;
        }

        void bind(Vendor vendor, int initialState, VendorItemListener listener, VendorsViewModel viewModel) {
            titleView.setText(
                    viewModel.getVendorNameWithTag(
                            titleView.getContext(),
                            vendor, spacerBitmap, tagBitmap
                    )
            );

            // Holders are recycled, so observers added when this holder showed another vendor are
            // removed first. Otherwise a later toggle would also report that earlier vendor.
            switchView.removeSwitchObservers();
            switchView.setState(initialState);
            // The listener is captured at bind time, so a row bound before setListener was called
            // reports nothing until it is bound again.
            switchView.addSwitchObserver((changedSwitch, state) -> {
                if (listener != null) {
                    listener.onVendorSwitchChanged(vendor, state);
                    try {
                        Didomi.getInstance().getApiEventsRepository().triggerUIActionVendorChangedEvent();
                    } catch (DidomiNotReadyException e) {
                        e.printStackTrace();
                    }
                }
            });

            // One listener serves both the title and the arrow. The selected vendor and its
            // initial states are written to the view model before the host is told, so they are in
            // place when the host reacts.
            View.OnClickListener clickListener = v -> {
                viewModel.setSelectedVendor(vendor);
                viewModel.initializeSelectedVendorStates(vendor);
                if (listener != null) {
                    listener.onVendorItemSelected();
                }
            };

            titleView.setOnClickListener(clickListener);
            detailsImageView.setOnClickListener(clickListener);
        }
    }

    private VendorsViewModel viewModel;
    private VendorItemListener listener;

    private Bitmap tagBitmap;
    private Bitmap spacerBitmap;

    VendorsAdapter(Context context, VendorsViewModel viewModel) {
        this.viewModel = viewModel;
        tagBitmap = createTagBitmap(context);
        spacerBitmap = createSpacerBitmap(context);
        setHasStableIds(true);
    }

    private Bitmap createTagBitmap(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        LayoutInflater.from(context).inflate(R.layout.iab_tag_view, frameLayout, true);

        // The frame is never attached to a window, so it is measured and laid out by hand. Without
        // this its size is zero and no bitmap could be built from it.
        frameLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayout.layout(frameLayout.getLeft(), frameLayout.getTop(), frameLayout.getRight(), frameLayout.getBottom());

        // The bitmap takes the measured size of the inflated tag view and is drawn once. Every row
        // shares it through the view model's title builder.
        Bitmap bitmap = Bitmap.createBitmap(frameLayout.getMeasuredWidth(), frameLayout.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        frameLayout.draw(canvas);
        return bitmap;
    }

    private Bitmap createSpacerBitmap(Context context) {
        // Creates a blank bitmap iab_tag_spacing pixels wide and 1 pixel high. It is handed to the
        // title builder together with the tag bitmap.
        return Bitmap.createBitmap(context.getResources().getDimensionPixelOffset(R.dimen.iab_tag_spacing), 1, Bitmap.Config.ARGB_4444);
    }

    @Override
    public long getItemId(int position) {
        // Because setHasStableIds(true) is set in the constructor, RecyclerView uses this
        // hash-based id to match rows across changes.
        return viewModel.getAllRequiredVendors().get(position).hashCode();
    }

    public void setListener(VendorItemListener vendorItemListener) {
        listener = vendorItemListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vendor, parent, false);
        VendorViewHolder holder = new VendorViewHolder(v);
        // The arrow's tint is the same for every row, so it is set once per holder.
        holder.detailsImageView.setImageDrawable(holder.getTintedDrawable(R.drawable.ic_right, viewModel.getThemeColor()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The position indexes the same list whose size getItemCount returns.
        Vendor vendor = viewModel.getAllRequiredVendors().get(position);
        int switchStatus = viewModel.getVendorSwitchStatus(vendor);
        ((VendorViewHolder) holder).bind(vendor, switchStatus, listener, viewModel);
    }

    @Override
    public int getItemCount() {
        return viewModel.getAllRequiredVendors().size();
    }

    public void notifyVendorChanged(Vendor vendor) {
        // Finds the row with indexOf, which uses Vendor.equals, and asks RecyclerView to rebind
        // only that row.
        notifyItemChanged(viewModel.getAllRequiredVendors().indexOf(vendor));
    }
}
