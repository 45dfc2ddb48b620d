/*
 * Holds one profile's settings and turns them into and back from an AttributeBundle, writing only
 * values that differ from the defaults the reading constructor restores. Contexts sit in an array
 * indexed by their type: 0 is an app context, 4 to 6 are state contexts and 7 is an event; task
 * ids sit in two slots. Callers query it for activity, references, display text and search hits,
 * and refreshContexts keeps the state contexts packed from slot 4.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A profile: up to one context of each type (see ProfileContext) and two task slots, 0 for the
 * enter task and 1 for the exit task (-1 when empty). Stored as type "Profile" with its id as a
 * node attribute, so a reader can renumber profiles before building them.
 */
public class Profile extends Entity implements ElementInterface
{
	/**
	 * Size of contexts and the range of the ctx0 to ctx7 keys; each index holds only a context of
	 * that type.
	 */
	private static final int CONTEXT_TYPES = 8;
	// bits of flags
	private static final int FLAG_GROUP = 1;
	private static final int FLAG_HIDDEN = 2;

	private int id;
	private String origin;
	private boolean enabled = true;
	private boolean sticky;
	private int flags;
	private String notes = "";
	private final int[] taskIds = {-1, -1};
	private final ProfileContext[] contexts = new ProfileContext[CONTEXT_TYPES];
	/**
	 * true only for a profile made by the (Context, int) constructor; profiles read from a bundle
	 * start false.
	 */
	private boolean pending;

	/**
	 * Starts enabled with no contexts and no tasks, and stays pending until finish is called.
	 */
	public Profile(Context c, int id)
	{
		this.id = id;
		pending = true;
	}

	// a copy under another id
	public Profile(Profile src, int newId)
	{
		// Goes through serialize and the reading constructor, so only what serialize writes
		// carries over, and pending ends false.
		this(null, src.serialize(0), newId);
	}

	// idOverride -1 keeps the stored id
	public Profile(Context c, AttributeBundle b, int idOverride)
	{
		// verify is given the same type and version that serialize writes.
		b.verify("Profile", 1);
		loadFrom(b);
		// For example, idOverride 7 gives id 7 whatever the stored attribute says, while -1 reads
		// the id attribute.
		id = idOverride == -1 ? b.getIntAttr("id") : idOverride;
		origin = b.getString("origin");
		// These defaults match what serialize leaves out: on true, sticky false, flags 0, empty
		// notes and empty slots.
		enabled = b.getBoolean("on", true);
		sticky = b.getBoolean("sticky", false);
		flags = b.getInt("flags", 0);
		notes = b.getStringOrDefault("notes", "");
		for (int slot = 0; slot < 2; slot++)
			taskIds[slot] = b.getInt("mid" + slot, -1);
		for (int type = 0; type < CONTEXT_TYPES; type++)
			if (b.has("ctx" + type))
				contexts[type] = ProfileContext.fromBundle(type, b.getBundle("ctx" + type));
	}

	@Override
	public final AttributeBundle serialize(int saveFlags)
	{
		final AttributeBundle b = new AttributeBundle("Profile", 1);
		b.setAttr("id", String.valueOf(id));
		saveTo(b, saveFlags);
		b.putString("origin", origin);
		// Default values are left out, so a fresh profile's bundle holds little more than its id,
		// origin and contexts.
		if (!enabled)
			b.putBoolean("on", false);
		if (sticky)
			b.putBoolean("sticky", true);
		if (flags != 0)
			b.putInt("flags", flags);
		if (notes.length() > 0)
			b.putString("notes", notes);
		for (int slot = 0; slot < 2; slot++)
			if (taskIds[slot] != -1)
				b.putInt("mid" + slot, taskIds[slot]);
		for (int type = 0; type < CONTEXT_TYPES; type++)
			if (contexts[type] != null)
				b.putBundle("ctx" + type, contexts[type].serialize(saveFlags));
		return b;
	}

	@Override
	public final EntityType getType() { return EntityType.Profile; }

	public final int getId() { return id; }

	// origin tells where the profile came from, such as an import
	public final void setIdAndOrigin(int id, String origin)
	{
		this.id = id;
		this.origin = origin;
	}

	/**
	 * Unnamed profiles show their id; for example, id 12 shows as "12".
	 */
	public final String getLabel() { return hasName() ? getName() : String.valueOf(id); }
	public final String getNotes() { return notes; }

	public final boolean isEnabled() { return enabled; }

	// enabled, with contexts that all hold now
	public final boolean isActive()
	{
		// A profile with no contexts is never active, even when enabled. Otherwise every present
		// context must hold; for example, an active app context with an inactive time context
		// gives false.
		if (!enabled || getSlotCount() == 0)
			return false;
		for (ProfileContext c : contexts)
			if (c != null && !c.isActiveContext())
				return false;
		return true;
	}

	public final boolean isSticky() { return sticky; }
	public final void setSticky(boolean s) { sticky = s; }
	public final int getFlags() { return flags; }
	public final void setFlags(int f) { flags = f; }

	//------------------------------------------------------
	// task slots

	// true when the task slot (0 enter, 1 exit) holds a task
	public final boolean hasContext(int slot) { return taskIds[slot] != -1; }
	public final int getTaskId(int slot) { return taskIds[slot]; }
	public final void setTaskId(int slot, int taskId) { taskIds[slot] = taskId; }

	// empties the slot and gives the id it held
	public final int detachTask(int slot)
	{
		final int old = taskIds[slot];
		taskIds[slot] = -1;
		return old;
	}

	public final int getTaskCount() { return getTaskIds().length; }

	// the ids of the filled slots
	public final int[] getTaskIds()
	{
		// For example, slots {5, 12} give [5, 12], {-1, 12} give [12] and {5, -1} give [5]; the
		// enter task comes first when both are set.
		final int n = (taskIds[0] != -1 ? 1 : 0) + (taskIds[1] != -1 ? 1 : 0);
		final int[] ids = new int[n];
		if (taskIds[1] != -1)
			ids[n - 1] = taskIds[1];
		if (taskIds[0] != -1)
			ids[0] = taskIds[0];
		return ids;
	}

	public final void removeTaskRef(int taskId)
	{
		// Both slots are checked, so a task used for both enter and exit is cleared from both.
		for (int slot = 0; slot < 2; slot++)
			if (taskIds[slot] == taskId)
				taskIds[slot] = -1;
	}

	// map: old task id to new, both Integer
	public final void remapTasks(Map map)
	{
		for (int slot = 0; slot < 2; slot++)
			if (map.containsKey(taskIds[slot]))
				taskIds[slot] = ((Integer)map.get(taskIds[slot])).intValue();
	}

	// an event has no end, so its profile can only run an enter task
	public final boolean needsEnterTask() { return hasContextType(7); }

	//------------------------------------------------------
	// contexts

	public final boolean hasContextType(int type) { return contexts[type] != null; }
	public final ProfileContext getContext(int type) { return contexts[type]; }
	public final void clearContextType(int type) { contexts[type] = null; }

	public final int getSlotCount()
	{
		// Counts present contexts, not task slots, invalid ones included; countContexts leaves
		// those out.
		int n = 0;
		for (ProfileContext c : contexts)
			if (c != null)
				n++;
		return n;
	}

	// the contexts that aren't marked invalid
	public final int countContexts()
	{
		int n = 0;
		for (ProfileContext c : contexts)
			if (c != null && !c.isInvalid())
				n++;
		return n;
	}

	// the i-th context present, in type order
	public final ProfileContext getContextAt(int i)
	{
		// For example, contexts at types 0 and 4 with i 1: n counts down past type 0 and hits at
		// type 4. An i at or past the count throws.
		int n = i;
		for (ProfileContext c : contexts)
			if (c != null && n-- == 0)
				return c;
		throw new IndexOutOfBoundsException("context " + i);
	}

	public final int getContextTypeAt(int i) { return getContextAt(i).getType(); }

	// state contexts move down to fill the first state slots (4 up) in order
	public final void refreshContexts()
	{
		// For example, states at types 5 and 6 with 4 empty: 5 moves to 4 and 6 to 5. A moved
		// context is rebuilt from its serialized form under the new type, and one that stays keeps
		// its object. Slots 4 to 6 must hold a StateContext or null, or the cast throws.
		int next = 4;
		for (int type = 4; type <= 6; type++) {
			final StateContext s = (StateContext)contexts[type];
			if (s == null) continue;
			// The old slot is emptied before the new one is written, so a context that stays at
			// its own type is put back and not lost.
			contexts[type] = null;
			contexts[next] = next == type ? s : new StateContext(next, s.serialize(0));
			next++;
		}
	}

	// no contexts, only tasks
	public final boolean isUsingTasksOnly() { return getSlotCount() == 0; }

	//------------------------------------------------------
	// references

	@Override
	public final Set collectRefs(PackageManager pm)
	{
		final Set refs = new HashSet();
		// One Task reference per filled slot.
		for (int id : getTaskIds())
			refs.add(new EntityRef(EntityType.Task, id));
		// Only the app context at type 0 adds a package reference; other contexts add none.
		if (contexts[0] != null)
			refs.add(EntityRef.forPackage(((AppContext)contexts[0]).getPackage()));
		return refs;
	}

	// an app context whose app is gone is invalid
	@Override
	public final void updateRefs(PackageManager pm, SceneContext data)
	{
		// The app context is marked invalid when its package reference doesn't resolve, so
		// countContexts then leaves it out, and valid again once it does.
		if (contexts[0] != null)
			contexts[0].setInvalid(!EntityRef.forPackage(((AppContext)contexts[0]).getPackage()).isValid(pm, data));
	}

	//------------------------------------------------------
	// state

	// made by newProfile and not yet finished (imports finish at once)
	public final boolean isPending() { return pending; }
	public final void finish() { pending = false; }

	// the state contexts fill the first state slots, as refreshContexts leaves them
	public final boolean isNormalized()
	{
		// For example, 4 empty with 5 set, or 5 empty with 6 set, gives false; right after
		// refreshContexts it gives true.
		for (int type = 5; type <= 6; type++)
			if (contexts[type] != null && contexts[type - 1] == null)
				return false;
		return true;
	}

	public final void normalize() { refreshContexts(); }

	// the profile lets go of the device state its contexts matched
	public final void unlinkPrimary()
	{
		for (ProfileContext c : contexts)
			if (c != null)
				c.matched = false;
	}

	// its named contexts stop sharing their slot with other profiles (syncContext)
	public final void unlinkSecondary()
	{
		for (ProfileContext c : contexts)
			if (c != null && c.isNamed())
				c.unname();
	}

	/**
	 * Bit 1 of flags marks a group and bit 2 hidden; setFlags keeps any other bits as given.
	 */
	public final boolean isGroup() { return (flags & FLAG_GROUP) != 0; }
	public final boolean isHidden() { return (flags & FLAG_HIDDEN) != 0; }

	// with an event there is no exit, so slot 1 runs on enter too
	public final boolean isEnter() { return needsEnterTask(); }

	// a group shows no rows to move aside
	public final boolean skipsEditAnimation() { return isGroup(); }

	//------------------------------------------------------
	// description and search

	// the contexts' labels (with useLabels) or descriptions, only the first with firstOnly,
	// one a line with multiLine
	public final String describe(Resources r, boolean firstOnly, boolean useLabels, boolean multiLine)
	{
		final StringBuilder sb = new StringBuilder();
		// Contexts come in type order; for example, app and time contexts, not firstOnly and
		// single line, give "app, time".
		for (ProfileContext c : contexts) {
			if (c == null) continue;
			if (sb.length() > 0)
				sb.append(multiLine ? "\n" : ", ");
			sb.append(useLabels && c.hasLabel() ? c.getLabel() : c.getDescription(r));
			if (firstOnly)
				break;
		}
		return sb.toString();
	}

	public final String getDisplayName(Resources r, boolean firstOnly, boolean useLabels, boolean multiLine)
	{
		if (hasName())
			return getName();
		final String d = describe(r, firstOnly, useLabels, multiLine);
		// Falls back from name to context text to the id, so the result is never empty.
		return d.length() > 0 ? d : String.valueOf(id);
	}

	// an entry when the name, the notes or a context matches, else null
	public final FeatureEntry search(Context c, FeatureHost query)
	{
		final Resources r = c.getResources();
		boolean found = query.matches(getName()) || query.matches(notes);
		// Labels and descriptions are tried in type order, and the loop stops at the first context
		// that matches.
		for (int i = 0; i < CONTEXT_TYPES && !found; i++)
			found = contexts[i] != null && (query.matches(contexts[i].getLabel()) || query.matches(contexts[i].getDescription(r)));
		// With no text match, the profile still gives an entry when the query asks for the
		// UserProfile type itself; found stays false then.
		if (!found && !query.isTypeMatched(r, FeatureType.UserProfile))
			return null;
		final FeatureEntry res = new FeatureEntry(FeatureType.UserProfile, getDisplayName(r, true, true, false), found, this);
		// matched records the type match, separately from found, the text match.
		res.matched = query.isTypeMatched(r, FeatureType.UserProfile);
		return res;
	}

	// an entry that only holds the results found inside the profile
	public final FeatureEntry makeResult(Resources r, FeatureHost query)
	{
		// found is always false here, and matched is left as FeatureEntry sets it.
		return new FeatureEntry(FeatureType.UserProfile, getDisplayName(r, true, true, false), false, this);
	}
}
