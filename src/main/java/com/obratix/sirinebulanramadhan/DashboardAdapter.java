/*
 * Adapter that reads titles and image URIs from string arrays when it is attached, and binds each
 * position through the provider's ItemBindingUtils. Item clicks are forwarded to the listener
 * together with the holder. The titles array sets the item count, and images pairs with titles by
 * index.
 */
package com.obratix.sirinebulanramadhan;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The dashboard's items: R.array.activity_000_titles with R.array.activity_000_images.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final ItemBindingProvider provider;
    private final ClickableItemListener listener;
    private final String imageAspectRatio;
    /**
     * Both arrays stay empty until onAttachedToRecyclerView, so the item count is zero before
     * attachment.
     */
    private String[] titles = new String[0];
    private String[] images = new String[0];

    public DashboardAdapter(ItemBindingProvider provider, ClickableItemListener listener, String imageAspectRatio) {
        this.provider = provider;
        this.listener = listener;
        this.imageAspectRatio = imageAspectRatio;
        // Set in the constructor because RecyclerView rejects this call once observers are
        // registered.
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        titles = recyclerView.getResources().getStringArray(R.array.activity_000_titles);
        images = recyclerView.getResources().getStringArray(R.array.activity_000_images);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = new ItemViewHolder(
                provider.getItemBindingUtils().inflate(LayoutInflater.from(parent.getContext()), parent));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the holder rather than a position, so the listener reads the current
                // adapter position at click time.
                listener.onItemClick(v, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // images may be shorter than titles; positions past its end bind an empty URI. titles
        // needs no check because it sets the item count.
        String image = position < images.length ? images[position] : "";
        provider.getItemBindingUtils().bind(holder.binding, titles[position], image, imageAspectRatio);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the stable id, which holds only while the arrays keep their
        // order.
        return position;
    }
}
