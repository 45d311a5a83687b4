/*
 * Supplies one image view per native ad to a RecyclerView. onCreateViewHolder wraps a new
 * center-cropped p view in an h holder, and onBindViewHolder resets that reused view, sets its
 * margins and padding, registers it with its ad for interaction and starts loading the ad's cover
 * image. The ad list and both spacing values are fixed at construction.
 */
package com.facebook.ads.internal.b;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import com.facebook.ads.NativeAd;
import com.facebook.ads.internal.h.h;
import com.facebook.ads.internal.h.p;

/**
 * RecyclerView adapter that shows the cover image of each native ad.
 */
public final class l extends RecyclerView.Adapter {

    // backdrop colour applied once a cover image has loaded
    private static final int a = Color.argb(51, 0, 0, 0);

    private final List<NativeAd> b;
    // spacing between the carousel's children
    private final int d;
    // image padding, 1dp in pixels
    private final int c;

    /**
     * Reads display density and child spacing from the carousel once; with a density of 2.0, c
     * becomes 2 pixels.
     */
    public l(com.facebook.ads.internal.h.b.c_2 carouselView, List<NativeAd> ads) {
        final float density = carouselView.getContext().getResources().getDisplayMetrics().density;
        this.b = ads;
        this.c = Math.round(density * 1f);
        this.d = carouselView.getChildSpacing();
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so the count follows any later change to the list passed
        // in.
        return b.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder always returns an h.
        a((h) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return a(viewGroup, i);
    }

    public h a(ViewGroup parent, int viewType) {
        p imageView = new p(parent.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new h(imageView);
    }

    public void a(final h holder, int i) {
        // Example: with spacing 8 and five ads, item 0 gets margins 16 left and 8 right, item 4
        // gets 8 left and 16 right, and the middle items get 8 on both sides; a single ad gets 16
        // on both sides.
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                ViewGroup.MarginLayoutParams.MATCH_PARENT);
        // the first and last items get a double outer margin
        marginLayoutParams.setMargins(
                i == 0 ? 2 * d : d,
                0,
                i >= b.size() - 1 ? 2 * d : d,
                0);
        // Holders are recycled, so the previous ad's backdrop and image must be cleared before the
        // new ad is bound, or they would show until the new image loads.
        holder.l.setBackgroundColor(Color.TRANSPARENT);
        holder.l.setImageDrawable(null); // setting to null to clear the image view
        holder.l.setLayoutParams(marginLayoutParams);
        holder.l.setPadding(c, c, c, c);
        final NativeAd ad = b.get(i);
        ad.registerViewForInteraction(holder.l);
        final NativeAd.Image adCoverImage = ad.getAdCoverImage();
        // Without a cover image the view stays transparent and empty, keeping only its padding and
        // margins.
        if (adCoverImage != null) {
            final com.facebook.ads.internal.l.m imageLoader = new com.facebook.ads.internal.l.m(holder.l);
            imageLoader.a(new com.facebook.ads.internal.l.n() {
                @Override
                public void a() {
                    holder.l.setBackgroundColor(l.a);
                }
            });
            imageLoader.a(adCoverImage.getUrl());
        }
    }

}
