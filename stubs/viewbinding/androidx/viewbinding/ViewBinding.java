// Stand-in for androidx.viewbinding (not served by Maven Central): only the members that the
// generated binding classes call.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding of one layout; its root is the layout's top view. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
