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
	private static final int CONTEXT_TYPES = 8;

	private int id;
	private String origin;
	private boolean enabled = true;
	private boolean sticky;
	private int flags;
	private String notes = "";
	private final int[] taskIds = {-1, -1};
	private final ProfileContext[] contexts = new ProfileContext[CONTEXT_TYPES];

	public Profile(Context c, int id)
	{
		this.id = id;
	}

	// a copy under another id
	public Profile(Profile src, int newId)
	{
		this(null, src.serialize(0), newId);
	}

	// idOverride -1 keeps the stored id
	public Profile(Context c, AttributeBundle b, int idOverride)
	{
		b.verify("Profile", 1);
		loadFrom(b);
		id = idOverride == -1 ? b.getIntAttr("id") : idOverride;
		origin = b.getString("origin");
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

	public final String getLabel() { return hasName() ? getName() : String.valueOf(id); }
	public final String getNotes() { return notes; }

	public final boolean isEnabled() { return enabled; }

	// enabled, with contexts that all hold now
	public final boolean isActive()
	{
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
		int next = 4;
		for (int type = 4; type <= 6; type++) {
			final StateContext s = (StateContext)contexts[type];
			if (s == null) continue;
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
		for (int id : getTaskIds())
			refs.add(new EntityRef(EntityType.Task, id));
		if (contexts[0] != null)
			refs.add(EntityRef.forPackage(((BooleanBooleanResultBundle)contexts[0]).getPackage()));
		return refs;
	}

	// an app context whose app is gone is invalid
	@Override
	public final void updateRefs(PackageManager pm, SceneContext data)
	{
		if (contexts[0] != null)
			contexts[0].setInvalid(!EntityRef.forPackage(((BooleanBooleanResultBundle)contexts[0]).getPackage()).isValid(pm, data));
	}

	//------------------------------------------------------
	// not yet joined

	public final boolean isPending() { throw new UnsupportedOperationException("gap: Profile.isPending"); }
	public final boolean isNormalized() { throw new UnsupportedOperationException("gap: Profile.isNormalized"); }
	public final void normalize() { throw new UnsupportedOperationException("gap: Profile.normalize"); }
	public final void finish() { throw new UnsupportedOperationException("gap: Profile.finish"); }
	public final void unlinkPrimary() { throw new UnsupportedOperationException("gap: Profile.unlinkPrimary"); }
	public final void unlinkSecondary() { throw new UnsupportedOperationException("gap: Profile.unlinkSecondary"); }
	public final boolean isGroup() { throw new UnsupportedOperationException("gap: Profile.isGroup"); }
	public final boolean isHidden() { throw new UnsupportedOperationException("gap: Profile.isHidden"); }
	public final boolean isEnter() { throw new UnsupportedOperationException("gap: Profile.isEnter"); }
	public final boolean skipsEditAnimation() { throw new UnsupportedOperationException("gap: Profile.skipsEditAnimation"); }

	public final String describe(Resources r, boolean a, boolean b, boolean c)
	{
		throw new UnsupportedOperationException("gap: Profile.describe");
	}

	public final String getDisplayName(Resources r, boolean a, boolean b, boolean c)
	{
		throw new UnsupportedOperationException("gap: Profile.getDisplayName");
	}

	public final FeatureEntry search(Context c, FeatureHost query)
	{
		throw new UnsupportedOperationException("gap: Profile.search");
	}

	public final FeatureEntry makeResult(Resources r, FeatureHost query)
	{
		throw new UnsupportedOperationException("gap: Profile.makeResult");
	}
}
