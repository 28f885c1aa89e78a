/*
 * Mirrors one Android view as a node in a tree, holding the view weakly so that once it is
 * collected most operations return early or give an empty result. A node's TreeState comes from
 * its parent's state plus a selector built from the view's class and its index. Applying a new
 * state refreshes the child nodes, forwards each state change's value to a value forwarder, keeps
 * the state's behaviors and registers a layout listener. Children are rebuilt by the factory from
 * the trackable children of a view group. After a rebuild, previously held nodes that are missing
 * from the new descendant set write their stored property values back onto their views. JSON
 * export and property restore call the UI executor's main-thread check, and applyProperty throws
 * when called off the main thread.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker implements ViewNode {
    static final String TAG;
    /**
     * Filled once by the static initializer, decoding each entry of the encoded array at the same
     * index, so every STRINGS[n] lookup below depends on that order being kept.
     */
    static final String[] STRINGS;
    /**
     * Each method re-reads this reference and handles a null view itself, since the tracker does
     * not keep the view alive.
     */
    private final WeakReference<View> viewRef;
    private ViewParent parent;
    TreeState state;
    /**
     * Once set by freeze, bind keeps the old parent and index, and updateIfAttached does nothing
     * unless forced; nothing in this class clears it.
     */
    private boolean frozen = false;
    private Integer index;
    private Integer stateId = null;
    private List<Behavior> behaviors = new ArrayList();
    final ViewMatcher viewMatcher;
    /**
     * Stored values per property: applyValues prefers them over the JSON default,
     * restoreProperties writes them back, and computeState hands them to the ViewValueResolver.
     */
    Map<Property<?, ?, ?>, Object> propertyValues;
    /**
     * True while restoreProperties writes to the view, so addProperty ignores the property
     * callbacks those writes trigger.
     */
    boolean updating = false;
    /**
     * Properties that addProperty is handling right now, so a re-entrant call for the same
     * property is ignored.
     */
    private Set<Property<?, ?, ?>> activeProperties = new HashSet();
    private List<ViewNode> children;
    private final UiExecutor uiExecutor;
    private final ValueForwarder eventBus;
    private final ViewFactory factory;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for(int i = 0; i < encoded.length; ++i) {
            STRINGS[i] = decode(encoded[i]);
        }
        TAG = ViewTracker.class.getSimpleName();
    }

    // Reverses the position-dependent XOR applied to the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Masks cycle with position modulo 5; for example the character at index 7 uses 7 % 5 = 2,
        // giving mask 82. XOR with the same mask is its own inverse.
        for(int i = 0; i < chars.length; ++i) {
            int mask;
            switch(i % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 117;
                    break;
                case 2:
                    mask = 82;
                    break;
                case 3:
                    mask = 65;
                    break;
                default:
                    mask = 56;
                    break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Starts with an empty state and no children; update or reloadChildren must run before the
     * node has any children.
     */
    public ViewTracker(View view, ViewParent parent, Integer index, ViewFactory factory) {
        this.viewRef = new WeakReference(view);
        this.parent = parent;
        this.index = index;
        this.propertyValues = new HashMap();
        this.factory = factory;
        this.viewMatcher = factory.getViewMatcher();
        this.uiExecutor = factory.getUiExecutor();
        this.eventBus = factory.createValueForwarder();
        this.children = new ArrayList();
        this.state = TreeState.empty();
    }

    @Override
    public void update() {
        // refresh pushes the new state to the children held before this call; the newly collected
        // list replaces them only afterwards.
        this.refresh();
        this.children = this.collectChildren();
    }

    @Override
    public void bind(ViewParent parent, Integer index) {
        // A frozen node keeps its old position but still recomputes its state below.
        if(!this.frozen) {
            this.parent = parent;
            this.index = index;
        }

        this.refresh();
    }

    @Override
    public void freeze() {
        this.frozen = true;
    }

    private TreeState computeState() {
        View view = this.viewRef.get();
        // Dereferences parent, so a node with a live view needs a non-null parent whose state is
        // already computed.
        return view == null?TreeState.empty():this.parent.getState().applyNode(this.createSelector(view), new ViewValueResolver(this.viewMatcher, view, this.propertyValues));
    }

    @Override
    public void refresh() {
        this.applyState(this.computeState());
    }

    private void applyState(TreeState newState) {
        // When the state is empty both before and after, this skips the child refresh, change
        // forwarding and listener registration.
        if(this.state.isEmpty() && newState.isEmpty()) {
            return;
        }
        DebugLog.info(STRINGS[19] + this.index + STRINGS[18] + this.state.changes().size(), this.viewRef.get());
        this.state = newState;
        // The state is assigned before the children refresh because each child's computeState
        // reads this node's getState.
        Iterator iterator = this.children.iterator();

        while(iterator.hasNext()) {
            ViewNode child = (ViewNode)iterator.next();
            child.refresh();
        }

        iterator = this.state.changes().iterator();

        while(iterator.hasNext()) {
            StateChange change = (StateChange)iterator.next();
            DebugLog.log(STRINGS[17], change);
            this.eventBus.setLongValue(change.getValue());
        }

        // Behaviors are replaced as a whole; onAttach and onDetach read this list.
        this.behaviors = this.state.getBehaviors();
        this.registerLayoutListener();
        this.stateId = newState.getId();
    }

    @Override
    public JSONObject toJson() {
        try {
            return this.buildJson();
        } catch (JSONException e) {
            // Rethrows the JSONException unchecked; the throw keyword only satisfies the compiler,
            // since sneakyThrow never returns.
            throw ViewTracker.<RuntimeException>sneakyThrow(e);
        }
    }

    protected List<ViewNode> collectChildren() {
        ArrayList result = new ArrayList();
        View view = this.viewRef.get();
        if(view == null) {
            return result;
        } else {
            if(view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)view;
                int count = group.getChildCount();

                for(int i = 0; i < count; ++i) {
                    // The index is the position among all of the group's children, so untracked
                    // siblings leave gaps; if only children 0 and 2 are trackable, the nodes get
                    // indices 0 and 2.
                    if(this.factory.isTrackable(group.getChildAt(i))) {
                        result.add(this.factory.createNode(group.getChildAt(i), this, Integer.valueOf(i)));
                    }
                }
            }

            return result;
        }
    }

    @Override
    public void reloadChildren() {
        List previous = this.children;
        this.children = this.collectChildren();
        // The set holds every descendant of the rebuilt tree; each node from the old list then
        // checks whether it is still in it.
        HashSet currentChildren = new HashSet();
        this.collectChildrenInto(currentChildren);
        Iterator iterator = previous.iterator();

        while(iterator.hasNext()) {
            ViewNode node = (ViewNode)iterator.next();
            node.updateIfAttached(false, currentChildren);
        }

    }

    @Override
    public void collectChildrenInto(Set<ViewParent> nodes) {
        Iterator iterator = this.children.iterator();

        while(iterator.hasNext()) {
            ViewNode child = (ViewNode)iterator.next();
            nodes.add(child);
            child.collectChildrenInto(nodes);
        }

    }

    private JSONObject buildJson() throws JSONException {
        this.uiExecutor.ensureMainThread();
        View view = this.viewRef.get();
        if(view == null) {
            return new JSONObject();
        } else {
            JSONObject properties = this.describeView(view);
            JSONArray propertyArray = this.viewMatcher.getProperties(view);
            // Fills in each property's value before the warning and before the children are
            // serialized.
            this.applyValues(view, propertyArray);
            if(propertyArray.length() == 0) {
                Logger.warn(TAG, STRINGS[13] + view.getClass().getName());
            }

            JSONArray children = new JSONArray();
            Iterator iterator = this.children.iterator();

            while(iterator.hasNext()) {
                ViewNode child = (ViewNode)iterator.next();
                children.put(child.toJson());
            }

            properties.put(STRINGS[15], children);
            properties.put(STRINGS[14], propertyArray);
            return properties;
        }
    }

    private void applyValues(View view, JSONArray propertyArray) throws JSONException {
        for(int j = 0; j < propertyArray.length(); ++j) {
            JSONObject property = propertyArray.getJSONObject(j);
            // Finds the Property by its name; a value stored in propertyValues wins over the value
            // already in the JSON, and the result is written under a third key.
            Property p = this.viewMatcher.findProperty(view, property.getString(STRINGS[22]));
            Object value;
            if(this.propertyValues.containsKey(p)) {
                value = this.propertyValues.get(p);
            } else {
                value = property.get(STRINGS[21]);
            }

            property.put(STRINGS[20], value);
        }

    }

    @Override
    public TreeState getState() {
        return this.state;
    }

    @Override
    public List<ViewSelector> getSelectorPath() {
        View view = this.viewRef.get();
        if(view == null) {
            return new ArrayList();
        } else {
            // Appends this node's selector to the list the parent returns, giving a root-first
            // path; a collected view returns an empty list, parent path included.
            List parentSelector = this.parent.getSelectorPath();
            parentSelector.add(this.createSelector(view));
            return parentSelector;
        }
    }

    protected ViewSelector createSelector(View view) {
        return SelectorFactory.create(view.getClass(), STRINGS[0], this.index);
    }

    private JSONObject describeView(View view) throws JSONException {
        Point offset = ViewGeometry.offset(view);
        JSONObject result = new JSONObject();
        // Left and top are shifted by the offset from ViewGeometry; width and height are taken as
        // they are.
        result.put(STRINGS[3], view.getLeft() + offset.x);
        result.put(STRINGS[4], view.getClass().getName());
        result.put(STRINGS[10], ViewSelector.encodePath(this.getSelectorPath()));
        result.put(STRINGS[9], this.getClickTypes(view));
        result.put(STRINGS[5], this.describeProperties(view));
        result.put(STRINGS[11], view.getWidth());
        result.put(STRINGS[8], view.getTop() + offset.y);
        result.put(STRINGS[7], view.getHeight());
        result.put(STRINGS[12], ViewGeometry.getVisibility(view));
        // Group details are added only from API level 18 upward.
        if(view instanceof ViewGroup && Build.VERSION.SDK_INT >= 18) {
            result.put(STRINGS[6], ViewGroupInfo.describe((ViewGroup)view));
        }

        return result;
    }

    private JSONObject describeProperties(View view) {
        return new PropertyJson(this, view);
    }

    protected JSONArray getClickTypes(View view) {
        JSONArray clickTypes = new JSONArray();
        if(view.isClickable()) {
            clickTypes.put(STRINGS[16]);
        }

        return clickTypes;
    }

    @Override
    public void updateIfAttached(boolean force, Set<ViewParent> parentChildren) {
        // Children are always visited with force false, so a frozen child skips its subtree even
        // when this node was forced.
        if(this.frozen && !force) {
            return;
        }

        // A node not found in the current descendant set writes all its stored values back onto
        // its view.
        if(!parentChildren.contains(this)) {
            this.restoreAll();
        }

        Iterator iterator = this.children.iterator();

        while(iterator.hasNext()) {
            ViewNode child = (ViewNode)iterator.next();
            child.updateIfAttached(false, parentChildren);
        }

    }

    private void restoreAll() {
        this.restoreProperties(Collections.emptySet());
    }

    private void restoreProperties(Collection<Property> excludedProperties) {
        this.uiExecutor.ensureMainThread();
        View view = this.viewRef.get();
        if(view == null) {
            return;
        }
        // Saves the previous flag so a nested call restores the outer value in finally rather than
        // clearing it.
        boolean wasUpdating = this.updating;
        this.updating = true;

        try {
            if(!this.propertyValues.isEmpty()) {
                Iterator iterator = this.propertyValues.entrySet().iterator();

                while(iterator.hasNext()) {
                    Entry entry = (Entry)iterator.next();
                    Property property = (Property)entry.getKey();
                    // restoreAll passes an empty set, so every stored property is considered.
                    if(!excludedProperties.contains(property)) {
                        boolean shouldUpdate = true;

                        try {
                            // The write is skipped only when the current value is equivalent; if
                            // the read fails, the error is logged and the write is still
                            // attempted.
                            if(JsonMaps.equivalent(property.read(view), entry.getValue())) {
                                shouldUpdate = false;
                            }
                        }
                        catch (UnsupportedApiException readError) {
                            Logger.error(TAG, STRINGS[1] + property.getName(), readError);
                        }
                        catch (JSONException jsonError) {
                            Logger.error(TAG, STRINGS[2] + property.getName(), jsonError);
                        }

                        if(shouldUpdate) {
                            try {
                                property.write(view, entry.getValue());
                            } catch (UnsupportedApiException writeError) {
                                // A failed write propagates unchecked, and the finally block still
                                // resets updating.
                                throw ViewTracker.<RuntimeException>sneakyThrow(writeError);
                            }
                        }
                    }
                }

                return;
            }
        }
        finally {
            this.updating = wasUpdating;
        }
    }

    private void applyProperty(final Property property) {
        if(!AppEnvironment.isMainThread()) {
            throw new IllegalStateException(STRINGS[24]);
        } else {
            // A task is posted only when a value is stored for this property and the view is still
            // alive.
            if(this.propertyValues.containsKey(property)) {
                final View view = this.viewRef.get();
                if(view == null) {
                    return;
                }
                uiExecutor.post(new PropertyTask(this, property, view));
            }

        }
    }

    private void registerLayoutListener() {
        View view = this.viewRef.get();
        if(view == null) {
            return;
        }
        // Called on every applied state that isn't skipped, so a listener is added each time.
        uiExecutor.addLayoutListener(view, new LayoutListener(this, view));
    }

    @Override
    public void addProperty(Property property, Method method) {
        // The finally block removes the property even if applyProperty or refresh throws, so later
        // calls for it are not blocked.
        if(!this.updating && !this.activeProperties.contains(property)) {
            try {
                this.activeProperties.add(property);
                if(RecordingFlags.enabled) {
                    PropertyRecorder.record(property, method);
                }

                this.applyProperty(property);
                this.refresh();
            } finally {
                this.activeProperties.remove(property);
            }

        }
    }

    protected WeakReference<View> getViewRef() {
        return this.viewRef;
    }

    @Override
    public void onAttach() {
        // Forwards the value of each behavior whose name matches one table entry; onDetach does
        // the same for a different entry.
        Iterator iterator = this.behaviors.iterator();

        while(iterator.hasNext()) {
            Behavior behavior = (Behavior)iterator.next();
            if(behavior.getName().equals(STRINGS[25])) {
                this.eventBus.setLongValue(behavior.getValue());
            }
        }

    }

    @Override
    public void onDetach() {
        Iterator iterator = this.behaviors.iterator();

        while(iterator.hasNext()) {
            Behavior behavior = (Behavior)iterator.next();
            if(behavior.getName().equals(STRINGS[23])) {
                this.eventBus.setLongValue(behavior.getValue());
            }
        }

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged.
        throw (T)thrown;
    }

}
