/*
 * Binds one inflated item_profile row, a LinearLayout, to typed references for its label, server
 * and delete text views. inflate produces the row and passes it to bind, which checks all three
 * ids before constructing, so any instance holds three non-null views.
 */
package com.jaldanex.umbra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaldanex.umbra.R;

public final class ItemProfileBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView profileDelete;
    public final TextView profileLabel;
    public final TextView profileServer;

    /**
     * Private, so instances come only from bind after its null checks.
     */
    private ItemProfileBinding(LinearLayout rootView, TextView profileDelete, TextView profileLabel,
                               TextView profileServer) {
        this.rootView = rootView;
        this.profileDelete = profileDelete;
        this.profileLabel = profileLabel;
        this.profileServer = profileServer;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Leaves the row detached and without container layout params, the same as inflate(inflater,
     * null, false).
     */
    public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the row itself as the returned view; it is added to parent by hand
        // only when asked, and parent must then be non-null.
        View root = inflater.inflate(R.layout.item_profile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks profileDelete, then profileLabel, then profileServer; the first missing one is the id
     * named in the exception.
     */
    public static ItemProfileBinding bind(@NonNull View rootView) {
        int id = R.id.profileDelete;
        TextView profileDelete = ViewBindings.findChildViewById(rootView, id);
        if (profileDelete == null) throw missingId(rootView, id);

        id = R.id.profileLabel;
        TextView profileLabel = ViewBindings.findChildViewById(rootView, id);
        if (profileLabel == null) throw missingId(rootView, id);

        id = R.id.profileServer;
        TextView profileServer = ViewBindings.findChildViewById(rootView, id);
        if (profileServer == null) throw missingId(rootView, id);

        // Throws ClassCastException if the root is not a LinearLayout.
        return new ItemProfileBinding((LinearLayout) rootView, profileDelete, profileLabel, profileServer);
    }

    /**
     * Builds the exception for the caller to throw, naming the missing id by its resource name.
     */
    private static NullPointerException missingId(View rootView, int id) {
        String name = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
