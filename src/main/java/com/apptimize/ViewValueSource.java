/*
 * Answers the property reads that rule matching asks for on one view, looking each property up by
 * name in the registry. The value saved in the override map wins over what the view now shows.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/**
 * The property values that a view's rules ask for: the app's own value where the SDK overrides the
 * property, else the view's current one.
 */
class ViewValueSource implements ValueSource {
    private final ViewHandlerRegistry resolver;
    private final View view;
    private final Map<ViewBinding<?, ?, ?>, Object> overrides;

    ViewValueSource(ViewHandlerRegistry resolver, View view, Map<ViewBinding<?, ?, ?>, Object> overrides) {
        this.resolver = resolver;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object getValue(String key) {
        ViewBinding<?, ?, ?> binding = resolver.findHandler(view, key);
        // A name with no binding for this view reads as null.
        if (binding == null) {
            return null;
        }
        // containsKey is used so that a saved null is still returned rather than read from the
        // view.
        if (overrides.containsKey(binding)) {
            return overrides.get(binding);
        }
        try {
            return binding.getValue(view);
        } catch (JSONException | PropertyException e) {
            ApptimizeLog.debug(ViewTracker.TAG, binding.getName(), e);
            return null;
        }
    }
}
