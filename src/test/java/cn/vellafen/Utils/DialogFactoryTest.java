/*
 * Checks that DialogFactory builds a dialog from a layout resource and theme, and a progress
 * dialog whose message is a string resource.
 */
package cn.vellafen.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dialogShowsTheLayout() {
        Dialog dialog = DialogFactory.createDialog(context, android.R.layout.simple_list_item_1,
                android.R.style.Theme_DeviceDefault_Dialog);
        assertNotNull(dialog.findViewById(android.R.id.text1));
    }

    @Test
    public void waitDialogShowsTheString() {
        ProgressDialog dialog = DialogFactory.createWaitProgressDialog(context, android.R.string.ok);
        // The message is read through the Robolectric shadow after show() and compared with the
        // resolved text of the resource.
        dialog.show();
        assertEquals(context.getString(android.R.string.ok), shadowOf(dialog).getMessage().toString());
    }
}
