/*
 * Tracks the app's windows for visual changes: each Activity, popup and fragment view gets a
 * WindowRoot and a one-element route list, both built lazily and cached in a ValueCache keyed by
 * that window. idGenerator is a single ViewState shared by every root: it hands out their ids and,
 * through attachListeners, is the rule tree they resolve from. applyConfig parses the events of a
 * tracking config and passes them to the image loader with a new id. Show and hide notices to the
 * client reuse the cached route lists. Most calls are guarded by ActivityDispatcher assertions or
 * are scheduled through it.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for activity tracking.
 */
public class VisualChangeTracker {

    final ActivityDispatcher dispatcher;

    ImageLoader images;
    final ApptimizeClient client;
    final ViewNodeFactory nodeFactory;
    final ActivityScreenshotter screenshotter;
    /**
     * The root rule state: the source of every window id and the tree each WindowRoot resolves
     * from in attachListeners.
     */
    ViewState idGenerator;

    private final ValueCache<Activity> activityCaches;
    final ValueCache<Object> viewCaches;
    ValueCache<ValueHolder> popupCaches;

    /**
     * Whether each recorded window passed shouldTrack at recording time; keys are weak, so an
     * entry goes with its window.
     */
    final Map<Object,Boolean> activityVisibility;

    private WindowTracker windowTracker;
    private ViewHandlerRegistry registry;
    private final ChangeApplier changeApplier;

    final static String logTag = VisualChangeTracker.class.getSimpleName();

    final boolean enabled;
    private DashboardSyncListener callbacks;
    public static boolean debugMode = false;

    // Encoded String Table
    private static final String[] stringTable;

    static {
        // Builds stringTable once, at class load: each character of each entry is XORed with a
        // mask chosen by its position mod 5, and the result is interned.
        String[] encoded = {"", "", "", "", "", ""};
        String[] table = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 35;
                        break;
                    case 2:
                        mask = 37;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    default:
                        mask = 29;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            table[index] = new String(chars).intern();
        }
        stringTable = table;
    }

    /**
     * Installs every property binding into the registry; those that need resources or images get
     * them from the loader.
     */
    private static void initModules(
            ViewHandlerRegistry registry, ImageLoader loader) {
        Resources resources = loader.getResources();
        TextSizeBindings.install(registry, resources);
        BackgroundBindings.install(registry, resources, loader);
        TextBindings.install(registry);
        ScrollViewHook.register(registry);
        VisibilityBindings.install(registry);
        TextLayoutBindings.install(registry);
        RotationBindings.install(registry);
        AlphaBindings.install(registry);
        ErrorBindings.install(registry);
        ContentDescriptionBindings.install(registry);
        EnabledBindings.install(registry);
        ForegroundBindings.install(registry, loader);
    }

    public VisualChangeTracker(
            ClassLoader loader, LifecycleRegistry lifecycleRegistry, SyncController link, ConfigHolder env,
            ApptimizeClient client, ActivityDispatcher dispatcher, ImageLoader images, boolean enabled){
        this.activityCaches = new ValueCache<>(true);
        this.viewCaches = new ValueCache<>(true);
        this.popupCaches = new ValueCache<>(false);
        this.activityVisibility = new WeakHashMap<>();
        // Made here, before any WindowRoot, since every root draws its id from it.
        this.idGenerator = ViewState.create();
        // Must be null before getEventListener is first called below, which creates it lazily.
        this.callbacks = null;

        this.dispatcher = dispatcher;
        this.images = images;
        this.client = client;

        windowTracker = new WindowTracker(dispatcher, env);
        windowTracker.addHandler(new ViewEventForwarder(this, null));

        registry = new ViewHandlerRegistry();
        changeApplier = new ChangeApplier(this);
        nodeFactory = new ViewNodeFactory(loader, registry, dispatcher, changeApplier, env);
        this.enabled = enabled;
        // The registry gets the node factory before the bindings are installed into it.
        registry.setNodeFactory(nodeFactory);
        initModules(registry, images);

        // Built before images.setListener so the loader's listener is already set up when it is
        // handed over.
        screenshotter = new ActivityScreenshotter(this, link, env.getDeviceDescription(), dispatcher);

        if (lifecycleRegistry != null) {
            lifecycleRegistry.addListener(new ActivityLifecycleForwarder(this, null));
        }
        if (link != null) {
            link.withSyncListener(getEventListener());
        }
        images.setListener(screenshotter);
        // A refresh is only scheduled now if the client already has a config; otherwise none is
        // scheduled here.
        if (client.getConfig() != null) {
            scheduleRefresh(false);
        }
        client.addListener(new ClientListener(this, null));
        // Extra listeners are only added once SdkFlags reports initialization.
        if (SdkFlags.isInitialized()) {
            if (lifecycleRegistry != null) {
                lifecycleRegistry.addListener(new ActivityViewListener(this));
            }

            nodeFactory.getFragmentObserver().register(new FragmentTree(this, null));
        }

        if (debugMode) {
            DebugFlags.controlFlag = !DebugFlags.controlFlag;
        }
    }

    private void scheduleRefresh(boolean forced) {
        dispatcher.runGuarded(new ExperimentApplyRunnable(this, forced));
    }

    /**
     * The activity's tree comes first, then each popup's; if shouldTrack fails the array is empty.
     */
    public JSONArray getActivityJson(Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.assertRunning();
        JSONArray array = new JSONArray();
        if (shouldTrack(activity)) {
            array.put(getActivityState(activity).toJson());
            for (WindowRoot state : popupCaches.values()) {
                array.put(state.toJson());
                if (debugMode) {
                    break;
                }
            }
        }
        return array;
    }

    /**
     * One root per activity: later calls return the cached one, so its id is drawn from
     * idGenerator only once.
     */
    final WindowRoot getActivityState(Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.assertRunning();
        WindowRoot result = activityCaches.get(activity);
        if (result != null) {
            return result;
        }
        result = WindowRoot.create(activity, idGenerator, nodeFactory);
        activityCaches.put(activity, result);
        return result;
    }

    /**
     * Same caching as getActivityState, keyed by the popup holder, and without the activity check.
     */
    WindowRoot getPopupState(
            Activity activity, ValueHolder popup, View decor) {
        dispatcher.assertRunning();
        WindowRoot result = popupCaches.get(popup);
        if (result != null) {
            return result;
        }
        result = WindowRoot.create(popup, activity, decor, idGenerator, nodeFactory);
        popupCaches.put(popup, result);
        return result;
    }

    /**
     * Same caching, keyed by the fragment or view object; parentId is the index of its route
     * element.
     */
    WindowRoot getViewState(Object view, View prev, Integer parentId) {
        dispatcher.assertRunning();
        WindowRoot result = viewCaches.get(view);
        if (result != null) {
            return result;
        }
        result = WindowRoot.create(view, prev, parentId, idGenerator, nodeFactory);
        viewCaches.put(view, result);
        return result;
    }

    /**
     * The activity's route is one element with the kind string stringTable[5], the activity's
     * class, no context and no index; it is built once and cached beside the state.
     */
    List<ParamMap> getActivityActions(Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.assertRunning();
        List<ParamMap> list = activityCaches.getList(activity);
        if (list != null) {
            return list;
        }
        ParamMap root = ViewPathFactory.create(stringTable[5], activity.getClass(), null, null);
        list = Collections.singletonList(root);
        activityCaches.putList(activity, list);
        return list;
    }

    /**
     * A popup's route element names the popup's class with the activity's class as context.
     */
    List<ParamMap> getPopupActions(Activity activity, ValueHolder popup) {
        dispatcher.assertRunning();
        List<ParamMap> list = popupCaches.getList(popup);
        if (list != null) {
            return list;
        }
        ParamMap root = ViewPathFactory.create(stringTable[4], popup.getValue().getClass(),
                activity.getClass(), null);
        list = Collections.singletonList(root);
        popupCaches.putList(popup, list);
        return list;
    }

    /**
     * A view's route element carries the given id as its index.
     */
    List<ParamMap> getViewActions(Object view, Integer id) {
        dispatcher.assertRunning();
        List<ParamMap> list = viewCaches.getList(view);
        if (list != null) {
            return list;
        }
        ParamMap root = ViewPathFactory.create(stringTable[3], view.getClass(), null, id);
        list = Collections.singletonList(root);
        viewCaches.putList(view, list);
        return list;
    }

    public List<Object> getPopupObjects() {
        List<Object> result = new ArrayList<>();
        for (ValueHolder popup : popupCaches.keys()) {
            result.add(popup.getValue());
            if (debugMode) {
                break;
            }
        }
        return result;
    }

    /**
     * Order: activity roots, then popup roots, then view roots.
     */
    final List<WindowRoot> getAllStates() {
        List<WindowRoot> result = new ArrayList<>();
        result.addAll(activityCaches.values());
        result.addAll(popupCaches.values());
        result.addAll(viewCaches.values());
        return result;
    }

    /**
     * Forced refresh, and only from the dispatcher's thread.
     */
    final void resumeTracking() {
        dispatcher.checkThread();
        scheduleRefresh(true);
    }

    /**
     * Schedules the flush through the dispatcher instead of flushing at once.
     */
    final void flushQueue() {
        dispatcher.scheduleRunnable(new DebugFlags() {
            @Override
            public void run() {
                flushPending();
            }
        });
    }

    /**
     * On malformed events the error is logged and no load starts, but the filter is already set
     * and the final flush still runs. The id from nextId ties this load to its callback.
     */
    void applyConfig(Activity activity, JSONObject tracking) {
        dispatcher.checkActivity(activity);
        dispatcher.assertRunning();
        screenshotter.setFilter(tracking.optString(stringTable[0]));
        try {
            List<Event> events = Event.parseList(tracking.getJSONArray(stringTable[2]));
            Integer id = idGenerator.nextId();
            images.loadAndNotify(events, new ListLoadCallback(this, id, events));
        } catch (JSONException e) {
            ApptimizeLog.infoForced(logTag, stringTable[1], e);
        }
        screenshotter.flush();
    }

    void applyData(JSONObject snapshot) {
        screenshotter.loadData(snapshot);
    }

    /**
     * Each call adds a new pair of layout and scroll listeners to the decor's observer. Binding
     * resolves the root against the current rule tree, so a null root only gets the listeners and
     * the flush.
     */
    void attachListeners(WindowRoot cache, View decor) {
        dispatcher.assertRunning();
        ViewTreeObserver observer = decor.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new ViewTreeLayoutListener(this));
            observer.addOnScrollChangedListener(new ViewTreeScrollListener(this));
        }
        if (cache != null) {
            cache.bindState(idGenerator);
        }
        screenshotter.flush();
    }

    final void flushPending() {
        screenshotter.flush();
    }

    final void onActivityEnter(Activity activity) {
        dispatcher.setCurrentActivity(activity);
        dispatcher.dispatchToActivity(new AttachListenersTask(this));
    }

    /**
     * Sends a hidden notice only if the activity's route list was built before; otherwise nothing
     * is sent.
     */
    final void clearActivity(Activity activity) {
        List<ParamMap> list = activityCaches.getList(activity);
        if (list != null) {
            client.notifyHidden(list);
        }
    }

    void onActivityDestroyed(Activity activity) {
        dispatcher.clearCurrentActivity(activity);
    }

    /**
     * The stored flag is the result of shouldTrack at this moment; later changes aren't picked up.
     */
    void recordVisibility(Object id, Activity activity) {
        activityVisibility.put(id, shouldTrack(activity));
    }

    void notifyViewShown(Object owner) {
        List<ParamMap> list = viewCaches.getList(owner);
        if (list != null) {
            client.notifyShown(list);
        }
    }

    /**
     * The change is handled later through the dispatcher, not on this call.
     */
    final void onViewChanged(Object source, View view, Integer parentId) {
        dispatcher.scheduleRunnable(new FragmentVisibilityRunnable(this, source, view, parentId));
    }

    void notifyViewHidden(Object owner) {
        List<ParamMap> list = viewCaches.getList(owner);
        if (list != null) {
            client.notifyHidden(list);
        }
    }

    void onPopupShown(ValueHolder result, View decor) {
        dispatcher.dispatchToActivity(new PopupShownTask(this, result, decor));
    }

    /**
     * The hidden notice goes out at once, while the rest of the dismissal is dispatched to the
     * activity.
     */
    void onPopupDismissed(ValueHolder result) {
        List<ParamMap> actions = popupCaches.getList(result);
        if (actions != null) {
            client.notifyHidden(actions);
        }
        dispatcher.dispatchToActivity(new PopupDismissListener(this, result));
    }

    /**
     * True whenever enabled is false; otherwise only for activities that AppEnvironment reports as
     * explicitly enabled.
     */
    final boolean shouldTrack(Activity activity) {
        return !enabled || AppEnvironment.isExplicitlyEnabled(activity);
    }

    /**
     * Created on first use and reused afterwards; not locked.
     */
    public DashboardSyncListener getEventListener() {
        if (callbacks == null) {
            callbacks = new DashboardSyncListener(this, null);
        }
        return callbacks;
    }

}
