/*
 * Holds one session's attribute map, seeded from its capabilities, along with its current app
 * context and a closed flag.
 */
package com.torlelin.image.agent.appium.backend.session;

import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.image.agent.appium.backend.context.AppContext;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class SessionState {
    private boolean closed = false;
    private AppContext context;
    private Map<String, Object> attributes;

    public SessionState(Map<String, Object> capabilities) {
        // Keeps the caller's map itself rather than a copy, so setAttribute writes are visible to
        // whoever passed it in.
        this.attributes = capabilities;
        this.closed = false;
    }

    public Map<String, Object> getAttributes() {
        // Returns a shallow copy, so edits to the result do not change the session; transform, by
        // contrast, hands the live map to its function.
        return new HashMap<>(attributes);
    }

    public AppContext getContext() {
        return this.context;
    }

    public void setContext(AppContext context) {
        this.context = context;
    }

    public void close() {
        this.closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public <R> R transform(Function<Map<String, Object>, R> transform) {
        return transform.apply(attributes);
    }

    public <T> void setAttribute(AppiumCapability capability, T value) {
        // Keys by the capability's capName and overwrites any earlier value under that name.
        this.attributes.put(capability.capName, value);
    }
}
