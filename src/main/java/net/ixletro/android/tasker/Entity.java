/*
 * Abstract base for stored items that keeps the fields they all share and reads and writes them
 * under fixed bundle keys. Subclasses report their type and their direct references. collectItems
 * walks those references breadth-first through the SceneManager to gather everything reachable. A
 * new instance starts with both dates set to construction time, and loadFrom replaces them when
 * the item is read back.
 */
package net.ixletro.android.tasker;

import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * A stored item (profile, task or scene): an optional name, creation and edit dates, and the lock
 * that marks it in use. loadFrom and saveTo handle these shared keys; an export (flags bit 2)
 * leaves out the edit date and the lock.
 */
public abstract class Entity
{
	private String name;
	private long creationDate = System.currentTimeMillis();
	/**
	 * The edit date starts equal to the creation date.
	 */
	private long editDate = creationDate;
	private boolean locked;

	public abstract EntityType getType();

	// the items this one refers to directly
	public abstract Set collectRefs(PackageManager pm);

	// checks the references against the data and marks what doesn't resolve
	public abstract void updateRefs(PackageManager pm, SceneContext data);

	protected final void loadFrom(AttributeBundle b)
	{
		name = b.getString("name");
		// A missing edit date falls back to the creation date just read, so an exported item comes
		// back with both dates equal.
		creationDate = b.getLong("cdate", creationDate);
		editDate = b.getLong("edate", creationDate);
		locked = b.getBoolean("lock", false);
	}

	protected final void saveTo(AttributeBundle b, int flags)
	{
		b.putString("name", name);
		b.putLong("cdate", creationDate);
		// Flag value 2 marks an export, which keeps the name and creation date but writes neither
		// the edit date nor the lock. The lock key is written only when set, and loadFrom reads
		// its absence as false.
		if ((flags & 2) == 0) {
			b.putLong("edate", editDate);
			if (locked)
				b.putBoolean("lock", true);
		}
	}

	public boolean hasName() { return name != null; }
	public String getName() { return name; }

	// an empty name clears it
	public void setName(String n) { name = (n == null || n.length() == 0) ? null : n; }

	public final long getCreationDate() { return creationDate; }
	public final void resetEditDate() { editDate = System.currentTimeMillis(); }

	public final boolean isLocked() { return locked; }
	public final void setLocked(boolean l) { locked = l; }

	/**
	 * Everything this item refers to, directly or through the stored items it refers to.
	 */
	public final Set collectItems(PackageManager pm, SceneManager data)
	{
		final Set items = new HashSet();
		// The queue starts with this item's direct references, and items doubles as the visited
		// set.
		final LinkedList todo = new LinkedList(collectRefs(pm));
		while (!todo.isEmpty()) {
			final EntityRef ref = (EntityRef)todo.removeFirst();
			// add returns false for a reference already seen, so each one is expanded at most once
			// and cycles end. Only profile, task and scene references that the data holds are
			// expanded. Packages and unresolved references are recorded but not followed.
			if (items.add(ref) && ref.isActive() && data.hasEntity(ref)) {
				final Entity e = data.getEntity(ref);
				// A reference back to this item is not expanded again, since its direct references
				// were queued first. For example, if profile P refers to task T and T refers to
				// task U, the result holds T and U.
				if (e != this)
					todo.addAll(e.collectRefs(pm));
			}
		}
		return items;
	}
}
