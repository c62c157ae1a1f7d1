/*
 * Drives the chat screen in Robolectric with no server reachable. It sets the library's context,
 * builds the activity and checks how the fragments are nested: a chat fragment holding a messages
 * list that has an adapter. It then checks that a recreate still leaves exactly one messages list,
 * that the status label shows one of the four connection labels, and that the options-menu info
 * item opens a presentation dialog with text. The main looper is idled after each step that posts
 * work, so fragment transactions and dialogs have run before they are checked.
 */
package me.caldavio;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import me.caldavio.fragments.CaldavioFragment;
import me.caldavio.fragments.CaldavioMessagesFragment;
import me.caldavio.fragments.CaldavioPres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaldavioActivityTest {

    @Test
    public void chatScreenShowsChatAndItsMenuOpensInfoDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // The context is set on the library singleton before the activity is built, because the
        // activity's start-up goes through that singleton.
        Caldavio.getInstance().setContext(app);

        ActivityController<CaldavioActivity> controller = Robolectric.buildActivity(CaldavioActivity.class).setup();
        CaldavioActivity activity = controller.get();
        // setup() runs create through resume. Idling the main looper then runs the posted fragment
        // transactions, so findFragmentById sees committed fragments.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment chat = activity.getSupportFragmentManager().findFragmentById(R.id.caldavio_chat);
        assertTrue(chat instanceof CaldavioFragment);
        // The messages list lives in the chat fragment's child manager, not the activity's, so it
        // is looked up there.
        Fragment messages = chat.getChildFragmentManager().findFragmentById(R.id.messages_frg);
        assertTrue(messages instanceof CaldavioMessagesFragment);
        assertNotNull(((CaldavioMessagesFragment) messages).getListView().getAdapter());
        // Rotated, the retained chat shows one messages list still.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        chat = activity.getSupportFragmentManager().findFragmentById(R.id.caldavio_chat);
        // A child count of 1 shows that the recreate did not stack a second messages fragment into
        // the container on top of the restored one.
        assertEquals(1, ((ViewGroup) chat.getView().findViewById(R.id.messages_frg)).getChildCount());

        // Without a server the session start-up is still connecting or has failed.
        TextView status = (TextView) activity.findViewById(R.id.caldavio_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        // Any of the four labels passes, because with no server the start-up may be at any stage
        // when this runs. The check only proves that the label is set from these resources.
        assertTrue(Arrays.asList(app.getString(R.string.CaldavioTopLabelConnecting),
                app.getString(R.string.CaldavioTopLabelUpdating),
                app.getString(R.string.CaldavioTopLabelDisconnected),
                app.getString(R.string.CaldavioTopLabelConnected)).contains(status.getText().toString()));

        assertNotNull(activity.getActionBar());
        // performPanelIdentifierAction returns true only when an item with that id handled the
        // action, so this also proves the info item is in the options menu.
        assertTrue(activity.getWindow().performPanelIdentifierAction(
                Window.FEATURE_OPTIONS_PANEL, R.id.caldavio_action_info, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog is found by tag in the activity's manager. The retry dialog in the jobs test
        // uses the same tag, but in the chat fragment's child manager.
        Fragment info = activity.getSupportFragmentManager().findFragmentByTag("caldavio_presentation");
        assertTrue(info instanceof CaldavioPres);
        assertTrue(((DialogFragment) info).getDialog().isShowing());
        TextView text = (TextView) ((DialogFragment) info).getDialog().findViewById(R.id.presentation_text);
        assertTrue(text.getText().length() > 0);
        // The activity is taken through the rest of its lifecycle so its session work is shut down
        // at the end of the test.
        controller.pause().stop().destroy();
    }
}
