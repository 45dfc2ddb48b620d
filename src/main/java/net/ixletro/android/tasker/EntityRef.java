/*
 * Value object naming a reference target in one of three forms, chosen by constructor: kind plus
 * id, kind plus name (with id -1), or a package (with kind null). resolveId and isValid look the
 * target up against the data. equals and hashCode compare all three fields, so references work as
 * set members, as in Entity.collectItems.
 */
package net.ixletro.android.tasker;

import android.content.pm.PackageManager;

/**
 * A reference from one item to another: a profile or task by id or by name, a scene by name, a
 * scene element as "scene:::element", or an app package (from an icon).
 */
public final class EntityRef
{
	private final EntityType kind; // null for a package
	private final int id; // -1 when by name
	private final String name; // the package for a package reference

	public EntityRef(EntityType kind, int id)
	{
		this.kind = kind;
		this.id = id;
		name = null;
	}

	public EntityRef(EntityType kind, String name)
	{
		this.kind = kind;
		id = -1;
		this.name = name;
	}

	public static EntityRef forPackage(String packageName) { return new EntityRef(null, packageName); }

	public EntityType getKind() { return kind; }
	/**
	 * Whether a reference is by id rests solely on the name being null.
	 */
	public boolean isById() { return name == null; }
	public int getId() { return id; }
	public String getName() { return name; }
	public boolean isScene() { return kind == EntityType.Scene; }
	public boolean isPackageRef() { return kind == null; }
	public String getPackage() { return kind == null ? name : null; }

	// a stored profile, task or scene, which can be looked up, locked and exported
	public boolean isActive()
	{
		return kind == EntityType.Profile || kind == EntityType.Task || kind == EntityType.Scene;
	}

	// the task or profile id, -1 when it doesn't resolve
	public int resolveId(SceneManager data)
	{
		// A task by id is checked to exist and otherwise gives -1; a task by name gives whatever
		// getTaskIdByName returns.
		if (kind == EntityType.Task)
			return isById() ? (data.hasTask(id) ? id : -1) : data.getTaskIdByName(name);
		if (kind == EntityType.Profile) {
			// Both profile paths end in a Profile or null, so the id is taken in one place.
			final Profile p = isById() ? (data.hasProfile(id) ? data.getProfileById(id) : null) : data.getProfileByName(name);
			return p == null ? -1 : p.getId();
		}
		// Scenes, variables, scene elements and packages have no numeric id here.
		return -1;
	}

	public boolean isValid(PackageManager pm, SceneContext sc)
	{
		// A package reference is valid when the package manager knows the package;
		// NameNotFoundException makes it invalid.
		if (kind == null) {
			try {
				pm.getPackageInfo(name, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
		switch (kind) {
		// By-name lookups differ per kind: tasks go through isTaskNameUsed, and profiles through
		// the set of profile names.
		case Task: return isById() ? sc.hasTask(id) : sc.isTaskNameUsed(name);
		case Profile: return isById() ? sc.hasProfile(id) : sc.getProfileNames().contains(name);
		case Scene: return sc.hasScene(name);
		case SceneElement:
			// The name splits at the first ":::", with the scene before it and the element after
			// it. "Main:::Button1" checks element "Button1" in scene "Main"; a name with no
			// separator is invalid.
			final int sep = name.indexOf(":::");
			return sep != -1 && sc.hasSceneElement(name.substring(0, sep), name.substring(sep + 3));
		// Variable references are always treated as valid.
		default: return true;
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof EntityRef)) return false;
		final EntityRef r = (EntityRef)o;
		// A null name equals only a null name. kind is compared by identity, which is exact for
		// enum constants.
		return kind == r.kind && id == r.id && (name == null ? r.name == null : name.equals(r.name));
	}

	/**
	 * Uses the same three fields as equals, so equal references always hash alike.
	 */
	@Override
	public int hashCode() { return (kind == null ? 0 : kind.hashCode()) * 31 + id + (name == null ? 0 : name.hashCode()); }
}
