/*
 * Wraps the main screen's inflated layout in one object holding a typed, final reference to each
 * of its eighteen named child views plus the ScrollView root. Callers either use inflate, which
 * inflates activity_main and passes the result to bind, or call bind directly on a layout that is
 * already inflated. bind resolves every id before constructing, so a missing view fails at once
 * with a named error rather than as a null later on. The references are fixed after construction
 * and nothing else is stored.
 */
package com.jaldanex.umbra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaldanex.umbra.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, whose return type matches the ScrollView cast
     * made in bind.
     */
    private final ScrollView rootView;
    public final TextView activeMeta;
    public final Button addButton;
    public final Button cabinetButton;
    public final EditText credsInput;
    public final TextView errorText;
    public final Button fileButton;
    public final Button hideImportButton;
    public final LinearLayout importBox;
    public final Button importButton;
    public final TextView infoMeta;
    public final TextView infoToggle;
    public final TextView profilesEmpty;
    public final LinearLayout profilesList;
    /**
     * Held as a plain View, so bind accepts any view class placed at this id.
     */
    public final View statusDot;
    public final TextView statusSub;
    public final TextView statusTitle;
    public final Button toggleButton;
    public final TextView versionText;

    /**
     * Private, so every instance comes from bind, which has already checked that each argument is
     * non-null.
     */
    private ActivityMainBinding(ScrollView rootView, TextView activeMeta, Button addButton,
                               Button cabinetButton, EditText credsInput, TextView errorText,
                               Button fileButton, Button hideImportButton, LinearLayout importBox,
                               Button importButton, TextView infoMeta, TextView infoToggle,
                               TextView profilesEmpty, LinearLayout profilesList, View statusDot,
                               TextView statusSub, TextView statusTitle, Button toggleButton,
                               TextView versionText) {
        this.rootView = rootView;
        this.activeMeta = activeMeta;
        this.addButton = addButton;
        this.cabinetButton = cabinetButton;
        this.credsInput = credsInput;
        this.errorText = errorText;
        this.fileButton = fileButton;
        this.hideImportButton = hideImportButton;
        this.importBox = importBox;
        this.importButton = importButton;
        this.infoMeta = infoMeta;
        this.infoToggle = infoToggle;
        this.profilesEmpty = profilesEmpty;
        this.profilesList = profilesList;
        this.statusDot = statusDot;
        this.statusSub = statusSub;
        this.statusTitle = statusTitle;
        this.toggleButton = toggleButton;
        this.versionText = versionText;
    }

    /**
     * Returns the top view of the inflated layout, the one bind was given.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and stays
     * detached.
     */
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false because LayoutInflater would otherwise return the parent
        // instead of the new root, and bind needs the layout's own root; a given parent still
        // supplies layout params.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks the ids up in alphabetical order and throws on the first one not found, so a layout
     * lacking both infoMeta and statusSub reports only infoMeta.
     */
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id is reused by every lookup so that missingId can name the one that just failed.
        int id = R.id.activeMeta;
        TextView activeMeta = ViewBindings.findChildViewById(rootView, id);
        if (activeMeta == null) throw missingId(rootView, id);

        id = R.id.addButton;
        Button addButton = ViewBindings.findChildViewById(rootView, id);
        if (addButton == null) throw missingId(rootView, id);

        id = R.id.cabinetButton;
        Button cabinetButton = ViewBindings.findChildViewById(rootView, id);
        if (cabinetButton == null) throw missingId(rootView, id);

        id = R.id.credsInput;
        EditText credsInput = ViewBindings.findChildViewById(rootView, id);
        if (credsInput == null) throw missingId(rootView, id);

        id = R.id.errorText;
        TextView errorText = ViewBindings.findChildViewById(rootView, id);
        if (errorText == null) throw missingId(rootView, id);

        id = R.id.fileButton;
        Button fileButton = ViewBindings.findChildViewById(rootView, id);
        if (fileButton == null) throw missingId(rootView, id);

        id = R.id.hideImportButton;
        Button hideImportButton = ViewBindings.findChildViewById(rootView, id);
        if (hideImportButton == null) throw missingId(rootView, id);

        id = R.id.importBox;
        LinearLayout importBox = ViewBindings.findChildViewById(rootView, id);
        if (importBox == null) throw missingId(rootView, id);

        id = R.id.importButton;
        Button importButton = ViewBindings.findChildViewById(rootView, id);
        if (importButton == null) throw missingId(rootView, id);

        id = R.id.infoMeta;
        TextView infoMeta = ViewBindings.findChildViewById(rootView, id);
        if (infoMeta == null) throw missingId(rootView, id);

        id = R.id.infoToggle;
        TextView infoToggle = ViewBindings.findChildViewById(rootView, id);
        if (infoToggle == null) throw missingId(rootView, id);

        id = R.id.profilesEmpty;
        TextView profilesEmpty = ViewBindings.findChildViewById(rootView, id);
        if (profilesEmpty == null) throw missingId(rootView, id);

        id = R.id.profilesList;
        LinearLayout profilesList = ViewBindings.findChildViewById(rootView, id);
        if (profilesList == null) throw missingId(rootView, id);

        id = R.id.statusDot;
        View statusDot = ViewBindings.findChildViewById(rootView, id);
        if (statusDot == null) throw missingId(rootView, id);

        id = R.id.statusSub;
        TextView statusSub = ViewBindings.findChildViewById(rootView, id);
        if (statusSub == null) throw missingId(rootView, id);

        id = R.id.statusTitle;
        TextView statusTitle = ViewBindings.findChildViewById(rootView, id);
        if (statusTitle == null) throw missingId(rootView, id);

        id = R.id.toggleButton;
        Button toggleButton = ViewBindings.findChildViewById(rootView, id);
        if (toggleButton == null) throw missingId(rootView, id);

        id = R.id.versionText;
        TextView versionText = ViewBindings.findChildViewById(rootView, id);
        if (versionText == null) throw missingId(rootView, id);

        // The cast throws ClassCastException when the given root is not a ScrollView, even if
        // every id was found.
        return new ActivityMainBinding((ScrollView) rootView, activeMeta, addButton, cabinetButton,
            credsInput, errorText, fileButton, hideImportButton, importBox, importButton, infoMeta,
            infoToggle, profilesEmpty, profilesList, statusDot, statusSub, statusTitle, toggleButton,
            versionText);
    }

    /**
     * Returns the exception instead of throwing it, so each caller writes throw missingId(...) and
     * the compiler treats that branch as ending there. getResourceName turns the int id into its
     * full package:type/entry name for the message.
     */
    private static NullPointerException missingId(View rootView, int id) {
        String name = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
