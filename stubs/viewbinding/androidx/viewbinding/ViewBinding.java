/*
 * Stand-in for androidx.viewbinding.ViewBinding, which no registry here serves: only the member
 * that the project's binding classes use.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding that holds the views of one layout. */
public interface ViewBinding {
    /** The outermost view of the bound layout. */
    @NonNull
    View getRoot();
}
