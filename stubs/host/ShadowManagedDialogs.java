// Host fix for the tests, not app code: Robolectric 4.18.1's ShadowActivity keeps dialogs in a map
// of its own and runs onPrepareDialog only when it first creates one, so a managed dialog that
// onPrepareDialog removes (as Android allows) is shown again unchanged. This shadow hands
// showDialog and removeDialog back to Activity's own code. robolectric.properties installs it.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // @Direct calls reach Activity's own method past all shadows, so onCreateDialog and
        // onPrepareDialog run as Android's Activity runs them.
        return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
