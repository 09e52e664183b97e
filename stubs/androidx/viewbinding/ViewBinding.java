/* Stand-in for androidx.databinding:viewbinding (not on Maven Central): the interface that PermissionX's dialog binding implements. */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
