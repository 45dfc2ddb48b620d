/*
 * Builds one node of a result tree. Its fields are fixed at construction, while children are
 * appended later through addChild or addChildren and matched may be set at any time. getTaskId
 * inspects the owner, so a task entry must be given its ProfileTask as owner.
 */
package net.ixletro.android.tasker;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the feature search results: kind, label, icon (may be null), whether the item itself
 * was found, and the item (action help page, element, argument, list item, scene, task ...).
 * Children are the results found inside it.
 */
public final class FeatureEntry {
    private final FeatureType type;
    private final String label;
    private final Attribute icon;
    private final boolean found;
    private final Object owner;
    private final List children = new ArrayList(); // FeatureEntry
    /**
     * Set when the search names the item's kind; such entries are shown expanded.
     */
    public boolean matched;

    public FeatureEntry(FeatureType type, String label, Attribute icon, boolean found, Object owner) {
        this.type = type;
        this.label = label;
        this.icon = icon;
        this.found = found;
        this.owner = owner;
    }

    public FeatureEntry(FeatureType type, String label, boolean found, Object owner) {
        this(type, label, null, found, owner);
    }

    public FeatureType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public Attribute getIcon() {
        return icon;
    }

    public boolean isFound() {
        return found;
    }

    public Object getOwner() {
        return owner;
    }

    /**
     * Returns the live list, so changes made through it change this entry's children.
     */
    public List getChildren() {
        return children;
    }

    public void addChild(FeatureEntry child) {
        children.add(child);
    }

    public void addChildren(List entries) {
        children.addAll(entries);
    }

    /**
     * The id of the task this entry stands for, -1 when it is not a task.
     */
    public int getTaskId() {
        // Any owner that is not a ProfileTask, null included, gives -1, since instanceof is false
        // for null.
        return owner instanceof ProfileTask ? ((ProfileTask) owner).getId() : -1;
    }
}
