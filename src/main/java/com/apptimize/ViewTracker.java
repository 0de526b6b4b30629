/*
 * Tracks one Android view as a node in a tree, holding it weakly and rebuilding its state through
 * the resolver of its source item. Each applied state is passed down to the children, its
 * dependency changes are applied, and its properties are kept for a view update and for the show
 * and hide changes. The overrides map holds property values keyed by binding: state resolution
 * sees them, JSON output reports them, and applyOverrides posts them to the view when they differ
 * from the current value. recordHook and applyOverrides share the updating flag and the inFlight
 * set so that hooks fired during their own work are ignored.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker implements ViewNode {

    /**
     * Text used for JSON keys, log messages and change names is looked up by fixed index, so
     * reordering this array changes every use.
     */
    private static final String[] STRINGS;

    static {
        // Strings are stored XOR-masked and unmasked once at class load.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        // The decoded array has one entry per encoded entry at the same index.
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    static final String TAG = ViewTracker.class.getSimpleName();

    /**
     * Held weakly so the tracker does not keep the view alive; each method that reads it returns
     * an empty result or does nothing once the view is collected.
     */
    private final WeakReference<View> viewRef;

    private ViewHierarchyItem source;
    private Integer index;
    /**
     * Once set, update no longer replaces source and index, and updateTree(false, ...) stops at
     * this node; nothing in this class clears it.
     */
    private boolean detached = false;
    private Integer lastVersion = null;
    /**
     * Replaced by the properties of each state that applyState accepts; applyShowChanges and
     * applyHideChanges read it.
     */
    List<PropertyChange> pendingChanges = new ArrayList<>();

    private final ViewNodeFactory factory;
    final ViewHandlerRegistry resolver;
    private final ActivityDispatcher dispatcher;
    private final ChangeApplier changeApplier;

    private List<ViewNode> children;

    ViewState state;
    Map<ViewBinding<?, ?, ?>, Object> overrides;

    /**
     * True while applyOverrides runs, so recordHook ignores hooks fired by that work.
     */
    boolean updating = false;
    /**
     * Bindings whose hook recordHook is handling right now, so a hook that updateState triggers
     * again for the same binding does not recurse.
     */
    private Set<ViewBinding<?, ?, ?>> inFlight = new HashSet<>();

    public ViewTracker(View view, ViewHierarchyItem source, Integer index, ViewNodeFactory factory) {
        this.viewRef = new WeakReference<>(view);
        this.source = source;
        this.index = index;
        this.overrides = new HashMap<>();
        this.factory = factory;
        this.resolver = factory.getResolver();
        this.dispatcher = factory.getDispatcher();
        this.changeApplier = factory.getChangeApplier();
        this.children = new ArrayList<>();
        this.state = ViewState.empty();
    }

    /**
     * Same scheme as the other string decoder in this package, but with its own five-value key
     * cycle.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /** {@inheritDoc} */
    @Override
    public void refresh() {
        // The state is updated against the existing children first, and the child list is rebuilt
        // only after that.
        updateState();
        children = collectChildren();
    }

    /** {@inheritDoc} */
    @Override
    public void update(ViewHierarchyItem source, Integer index) {
        // A detached node keeps its old source and index but still rebuilds its state.
        if (!detached) {
            this.source = source;
            this.index = index;
        }
        updateState();
    }

    /** {@inheritDoc} */
    @Override
    public void detach() { detached = true; }

    private ViewState buildState() {
        View view = viewRef.get();
        if (view == null) return ViewState.empty();
        // The source's resolver resolves this view's route, reading values through a source that
        // also sees the overrides.
        return source.getResolver().resolve(createRoute(view), new ViewValueSource(resolver, view, overrides));
    }

    /** {@inheritDoc} */
    @Override
    public void updateState() {
        applyState(buildState());
    }

    private void applyState(ViewState newState) {
        // When both the old and the new state are settled, nothing happens: no dependencies are
        // applied and no view update is scheduled.
        if (this.state.isSettled() && newState.isSettled()) return;

        SessionLogger.logWithStack(STRINGS[13] + index + STRINGS[12] + this.state.getDependencies().size(), viewRef.get());

        // Children made by collectChildren have this tracker as their source, and their buildState
        // resolves through getResolver, which returns state, so state must be assigned before the
        // children update.
        this.state = newState;

        for (ViewNode child : children) {
            child.updateState();
        }

        // Dependency changes are applied at once, on the calling thread.
        for (ChangeItem item : this.state.getDependencies()) {
            SessionLogger.log(STRINGS[11], item);
            changeApplier.apply(item.getChange());
        }

        this.pendingChanges = this.state.getProperties();
        scheduleViewUpdate();

        lastVersion = newState.getVersion();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return serialize();
    }

    protected List<ViewNode> collectChildren() {
        List<ViewNode> children = new ArrayList<>();
        View view = viewRef.get();
        if (view == null) return children;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                // The index passed is the child's position in the ViewGroup, counting rejected
                // children too; if child 1 is rejected, the nodes get indices 0 and 2.
                if (factory.accepts(child)) {
                    children.add(factory.create(child, this, i));
                }
            }
        }
        return children;
    }

    @Override
    public void replaceChildren() {
        // The set is built from the new subtree only; each previous child then walks its own
        // subtree and clears the overrides of any node not in the set.
        List<ViewNode> previousChildren = children;

        children = collectChildren();

        Set<ViewHierarchyItem> set = new HashSet<>();

        collectNodes(set);

        for (ViewNode child : previousChildren) {
            child.updateTree(false, set);
        }
    }

    @Override
    public void collectNodes(Set<ViewHierarchyItem> set) {

        // Adds descendants only; this node itself is not added.
        for (ViewNode child : children) {
            set.add(child);
            child.collectNodes(set);
        }
    }

    private JSONObject serialize() throws JSONException {
        // Serialization requires the dispatcher to be running; a collected view serializes to an
        // empty object.
        dispatcher.assertRunning();

        View view = viewRef.get();
        if (view == null) return new JSONObject();

        JSONObject json = buildViewJson(view);

        JSONArray childViewInfos = new JSONArray();

        JSONArray propertyList = resolver.collectData(view);

        applyJsonOverrides(view, propertyList);

        // An empty property list is logged with the view's class name, but the view is still
        // serialized.
        if (propertyList.length() == 0) {
            ApptimizeLog.verboseForced(TAG, STRINGS[3] + view.getClass().getName());
        }
        for (ViewNode child : children)
            childViewInfos.put(child.toJson());

        json.put(STRINGS[1], childViewInfos);
        json.put(STRINGS[2], propertyList);

        return json;
    }

    /**
     * Sets each property's final value: the override if one exists, else its current value.
     */
    private void applyJsonOverrides(View view, JSONArray properties) throws JSONException {
        for (int i = 0; i < properties.length(); i++) {
            JSONObject property = properties.getJSONObject(i);
            ViewBinding<?, ?, ?> handler = resolver.findHandler(view, property.getString(STRINGS[8]));
            // containsKey is used instead of a null check on get, so an override whose value is
            // null still replaces the current value.
            Object finalValue = overrides.containsKey(handler)
                    ? overrides.get(handler)
                    : property.get(STRINGS[7]);
            property.put(STRINGS[6], finalValue);
        }
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public ViewState getResolver() {
        // Returns the state itself; child nodes resolve their own state through this.
        return state;
    }

    @Override
    public List<ParamMap> getRoutes() {
        View view = viewRef.get();
        if (view == null) return new ArrayList<>();
        // The result is the source's routes with this view's route added at the end.
        List<ParamMap> routes = source.getRoutes();
        routes.add(createRoute(view));
        return routes;
    }

    protected ParamMap createRoute(View view) {
        return ViewPathFactory.create(STRINGS[4], view.getClass(), null, index);
    }

    private JSONObject buildViewJson(View view) throws JSONException {
        Point offset = WindowGeometry.getOffset(view);
        JSONObject json = new JSONObject();

        // The view's toString, quoted, is included only when Config.enabled is set.
        if (Config.enabled) {
            json.put(STRINGS[22], JSONObject.quote(view.toString()));
        }

        // Left and top are shifted by the WindowGeometry offset; width and height are reported as
        // they are.
        json.put(STRINGS[24], view.getLeft() + offset.x);
        json.put(STRINGS[26], view.getClass().getName());

        json.put(STRINGS[25], ParamMap.toJsonArray(getRoutes()));
        json.put(STRINGS[18], getClickActions(view));
        json.put(STRINGS[16], buildAttributes(view));

        json.put(STRINGS[21], view.getWidth());

        json.put(STRINGS[19], view.getTop() + offset.y);
        json.put(STRINGS[20], view.getHeight());
        json.put(STRINGS[17], WindowGeometry.getBounds(view));

        if (view instanceof ViewGroup) {
            json.put(STRINGS[23], ChildrenSerializer.serialize((ViewGroup) view));
        }

        return json;
    }

    private JSONObject buildAttributes(View view) throws JSONException {
        return new ViewAttributes(this, view);
    }

    protected JSONArray getClickActions(View view) {
        JSONArray clickActions = new JSONArray();
        if (view.isClickable()) {
            // A clickable view gets exactly one action entry; any other view gets an empty array.
            clickActions.put(STRINGS[0]);
        }
        return clickActions;
    }

    /** {@inheritDoc} */
    @Override
    public void updateTree(boolean update, Set<ViewHierarchyItem> allowed) {
        // A detached node skips the walk unless update is true; children are always walked with
        // update false.
        if (detached && !update) return;

        if (!allowed.contains(this))
            clearAll();

        for (ViewNode child : children) {
            child.updateTree(false, allowed);
        }
    }

    private void clearAll() {
        // With an empty allowed set no binding is skipped, so every override that differs from the
        // view's value is posted again.
        applyOverrides(Collections.<ViewBinding>emptySet());
    }

    void applyOverrides(Collection<ViewBinding> allowed) {
        // The previous flag is saved and restored in the finally block, so a nested call does not
        // reset an outer one; the early return below also passes through that restore.
        dispatcher.checkThread();

        View view = viewRef.get();
        if (view == null) return;

        boolean wasUpdating = updating;
        updating = true;
        try {
            if (overrides.isEmpty()) return;
            for (Map.Entry<ViewBinding<?, ?, ?>, Object> entry : overrides.entrySet()) {
                ViewBinding<?, ?, ?> binding = entry.getKey();

                if (allowed.contains(binding)) continue;

                // Defaults to true, so if reading the current value throws, the override is still
                // posted.
                boolean overridesCurrentValue = true;

                try {
                    overridesCurrentValue = !DeviceIds.equal(binding.getValue(view), entry.getValue());
                } catch (PropertyException e) {
                    ApptimizeLog.warning(TAG, STRINGS[9] + binding.getName(), e);
                } catch (JSONException e) {
                    ApptimizeLog.warning(TAG, STRINGS[10] + binding.getName(), e);
                }

                if (overridesCurrentValue) {
                    // Posted to the view rather than applied directly, so the value changes after
                    // this method returns.
                    dispatcher.postToView(view, new ViewPropertyRunnable(this, binding, view, entry.getValue()));
                }
            }
        } finally {
            updating = wasUpdating;
        }
    }

    private void scheduleOverride(ViewBinding binding) {
        // Must run on the main thread; otherwise it throws, which also stops recordHook before
        // updateState.
        if (!AppEnvironment.isMainThread()) {
            throw new IllegalStateException(STRINGS[14]);
        }
        if (!overrides.containsKey(binding)) return;
        View view = viewRef.get();
        if (view == null) return;
        dispatcher.runGuarded(new PropertyValueTask(this, binding, view));
    }

    private void scheduleViewUpdate() {
        View view = viewRef.get();
        if (view == null) return;
        // The dispatcher runs the update now or posts it to the view; the view reads the
        // pendingChanges just assigned.
        dispatcher.runOrPostToView(view, new ViewUpdateTask(this, view));
    }

    /** {@inheritDoc} */
    @Override
    public void applyShowChanges() {
        for (PropertyChange change : pendingChanges) {
            // Only pending changes whose name matches this entry are applied; applyHideChanges
            // does the same with a different name.
            if (change.getName().equals(STRINGS[5]))
                changeApplier.apply(change.getValue());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void applyHideChanges() {
        for (PropertyChange change : pendingChanges) {
            if (change.getName().equals(STRINGS[15]))
                changeApplier.apply(change.getValue());
        }
    }

    /**
     * Returns a weak reference to the view this node associated with.
     *
     * @return a weak reference to the view.
     */
    protected WeakReference<View> getViewRef() { return viewRef; }

    @Override
    public void recordHook(ViewBinding binding, Method method) {
        // Ignore changes made while overrides are being applied or this binding is already handled.
        if (updating || inFlight.contains(binding)) return;
        // The binding is removed in the finally block, so an exception does not leave it blocked
        // for later hooks.
        inFlight.add(binding);
        try {
            if (Config.enabled) {
                HookRecorder.record(binding, method);
            }
            // The override is scheduled before the state is rebuilt.
            scheduleOverride(binding);
            updateState();
        } finally {
            inFlight.remove(binding);
        }
    }

}
