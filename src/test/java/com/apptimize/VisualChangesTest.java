package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import stubs.ArtHookStandIn;

/** Visual changes applied to the views of the app's Activities and the view tree mirrored; the framework hooks. */
@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {
    private final List<String> warnings = new ArrayList<>();
    private ApptimizeClient client;

    public static class ViewsActivity extends Activity {
        TextView label;
        View box;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            label = new TextView(this);
            label.setText("hello");
            box = new View(this);
            root.addView(label);
            root.addView(box);
            setContentView(root);
        }
    }

    @Before
    public void setUp() {
        StartTest.resetStart();
        ApptimizeLog.enabled = true;
        ApptimizeLog.setLogMonitor((level, tag, message, t) -> {
            if (t instanceof NoSuchMethodException) {
                warnings.add(tag);
            }
        }, true);
    }

    @After
    public void tearDown() {
        ApptimizeLog.enabled = false;
        ApptimizeLog.setLogMonitor(null, false);
        // The hook library, once started, stays for the process: the next start begins without it.
        ReflectionHelpers.setStaticField(NativeBridge.class, "library", null);
        StartTest.resetStart();
    }

    private void start(String hookLibrary) {
        Properties properties = new Properties();
        properties.setProperty("hookLibrary", hookLibrary);
        Apptimize.setup(RuntimeEnvironment.getApplication(), "k", null, properties);
        client = Apptimize.clientHolder.getClient();
    }

    /** A rule as the metadata holds it: every key is hidden (""), so one array is both its route and its changes. */
    private static Event ruleToLabel() throws Exception {
        // The route: the Activity's window, then the child indexes from the decor view down to the label.
        JSONArray route = new JSONArray().put(new JSONObject().put("", ViewsActivity.class.getName()));
        for (int i = 0; i < 5; i++) {
            route.put(new JSONObject().put("", 0));
        }
        return Event.parse(new JSONObject().put("", route));
    }

    /** The client processes a state holding these visual changes, as the runner hands each processed state on. */
    private void process(List<Event> events) {
        EnrollmentState state = new EnrollmentState(new StoredResponse("s", "n", "k", "k", "d", null, null, null, 0, true),
                new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashSet<>(), new HashSet<>(), new HashSet<>(),
                events, "id", true);
        new RequestIdNotifier(client.runner, 1, null, state, new HashMap<>()).run();
    }

    private static List<String> names(ViewNode node) {
        List<String> names = new ArrayList<>();
        for (PropertyChange change : node.getState().getProperties()) {
            names.add(change.getName());
        }
        return names;
    }

    private JSONArray windows() {
        JSONArray[] json = new JSONArray[1];
        client.dispatcher.dispatchToActivity(new ActivityTask() {
            void run(Activity current) {
                json[0] = client.viewTracker.getActivityJson(current);
            }
        });
        return json[0];
    }

    @Test
    public void aProcessedChangeReachesItsViewOnResumeAndTheTreeSerializes() throws Exception {
        start("no.such.HookLibrary");
        assertFalse(SdkFlags.isInitialized());
        process(Collections.singletonList(ruleToLabel()));
        assertEquals(1, client.getActiveExperiments().size());

        ViewsActivity activity = Robolectric.buildActivity(ViewsActivity.class).setup().get();
        ViewNodeFactory nodes = client.viewTracker.nodeFactory;
        ViewNode label = nodes.findNode(activity.label);
        // The change items reach the label alone. Each route element is also a change item, named by its value,
        // so no property binding goes by that name and the label keeps the app's values.
        assertEquals(List.of(ViewsActivity.class.getName(), "0", "0", "0", "0", "0"), names(label));
        assertTrue(nodes.findNode(activity.box).getState().isSettled());
        assertEquals("hello", activity.label.getText().toString());
        assertEquals(1f, activity.label.getAlpha(), 0f);

        // One window, the Activity's; its id, tree, children and properties share the key "", the properties
        // written last: the decor view's visibility, rotation, alpha and enabled (its background has no URI).
        assertEquals("[{\"\":{\"\":[{\"\":0},{\"\":0},{\"\":1},{\"\":true}]}}]", windows().toString());

        // A state without the rule, while the Activity is shown: the label's change items are gone.
        process(Collections.<Event>emptyList());
        assertTrue(label.getState().isSettled());
    }

    @Test
    public void hooksReachTheLibraryAndItsCallsReachTheCallbacks() throws Throwable {
        start("stubs.ArtHookStandIn");
        assertTrue(SdkFlags.isInitialized());
        Method setAlpha = View.class.getMethod("setAlpha", float.class);
        assertTrue(ArtHookStandIn.isHooked(setAlpha));
        assertTrue(ArtHookStandIn.isHooked(TextView.class.getMethod("setText", CharSequence.class)));
        assertTrue(ArtHookStandIn.isHooked(Dialog.class.getMethod("show")));
        assertTrue(ArtHookStandIn.isHooked(Fragment.class.getMethod("onResume")));
        // The view event and view hierarchy hooks, the text style's setter and the scroll view's property look
        // their methods up by hidden (empty) names: none is found, none hooked.
        assertTrue(warnings.containsAll(List.of(ViewEventTracker.tag, ViewHierarchyHook.TAG, ViewHandlerRegistry.TAG)));
        assertFalse(ArtHookStandIn.isHooked(TextView.class.getMethod("setTypeface", Typeface.class, int.class)));

        process(Collections.singletonList(ruleToLabel()));
        ViewsActivity activity = Robolectric.buildActivity(ViewsActivity.class).setup().get();

        // The app sets a hooked property: the setter runs, and the label's node resolves its changes again.
        ViewNode label = client.viewTracker.nodeFactory.findNode(activity.label);
        ViewState before = label.getState();
        ArtHookStandIn.call(activity.label, setAlpha, 0.25f);
        assertEquals(0.25f, activity.label.getAlpha(), 0f);
        assertNotSame(before, label.getState());
        assertEquals(6, label.getState().getProperties().size());

        // A dialog shown and dismissed by the app is tracked as a window over the Activity, then dropped.
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new TextView(activity));
        ArtHookStandIn.call(dialog, Dialog.class.getMethod("show"));
        assertTrue(dialog.isShowing());
        assertEquals(List.of(dialog), client.viewTracker.getPopupObjects());
        assertEquals(2, windows().length());
        ArtHookStandIn.call(dialog, Dialog.class.getMethod("dismiss"));
        assertTrue(client.viewTracker.getPopupObjects().isEmpty());
        assertEquals(1, windows().length());
    }
}
