/*
 * Holds one project: its name and description with their privacy, sort orders for profiles, tasks
 * and scenes, an optional icon, a lock flag, creation and modification times, extra data, and
 * ordered lists of member profile ids, task ids and scene names. The bundle constructor reads a
 * project from an AttributeBundle, and serialize writes it back, leaving out keys whose values
 * equal the defaults so that the reader's defaults restore them. Most mutators stamp
 * modificationDate with the current time; setLocked and setExtras do not. copy and clone
 * round-trip through serialize and the bundle constructor.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Project implements ElementInterface
{
	public static String getTypeName()
	{
		return "Project";
	}
	public static int getVersion()
	{
		return 1;
	}

	public static File getProjectsDir()
	{
		return new File(AppUtils.getDataDir(), "projects");
	}

	/**
	 * serialize writes each sort key only when the value differs from these, and the bundle
	 * constructor falls back to them when a key is absent.
	 */
	public static final ProfileType defaultProfileSort = ProfileType.User;
	public static final TaskSortOrder defaultTaskSort = TaskSortOrder.User;
	public static final SortOrder defaultSceneSort = SortOrder.User;

	/**
	 * Raw lists: profileIds and taskIds hold Integer, sceneNames holds String. Their getters
	 * return these live lists, so changes made through them do not update modificationDate.
	 */
	private List profileIds;
	private List taskIds;
	private List sceneNames;

	private String name;
	private String description;
	private Visibility namePrivacy;
	private Visibility descriptionPrivacy;

	private ProfileType profileSort;
	private TaskSortOrder taskSort;
	private SortOrder sceneSort;

	private Attribute icon;
	private boolean locked;

	private long creationDate;
	private long modificationDate;

	private ExtraData extras;

	public Project(String name)
	{
		locked = false;
		icon = null;
		profileSort = defaultProfileSort;
		taskSort = defaultTaskSort;
		sceneSort = defaultSceneSort;

		profileIds = new ArrayList();
		taskIds = new ArrayList();
		sceneNames = new ArrayList();

		this.name = null;
		description = null;
		namePrivacy = Visibility.Unset;
		descriptionPrivacy = Visibility.Unset;
		extras = null;

		// Going through setName also stamps modificationDate, so a new project starts with both
		// times set.
		setName(name);
		creationDate = System.currentTimeMillis();
	}

	public Project(AttributeBundle bundle)
	{
		locked = false;
		icon = null;
		profileSort = defaultProfileSort;
		taskSort = defaultTaskSort;
		sceneSort = defaultSceneSort;

		profileIds = new ArrayList();
		taskIds = new ArrayList();
		sceneNames = new ArrayList();

		name = null;
		description = null;
		namePrivacy = Visibility.Unset;
		descriptionPrivacy = Visibility.Unset;

		// Type name and version are checked before any field is read.
		bundle.verify(Project.getTypeName(), Project.getVersion());

		// A missing date falls back to the time of loading.
		modificationDate = bundle.getLong("mdate", System.currentTimeMillis());
		creationDate = bundle.getLong("cdate", System.currentTimeMillis());

		locked = bundle.getBoolean("lock", false);

		if(bundle.has("tsort"))
			taskSort = TaskSortOrder.valueOf(bundle.getString("tsort"));
			
		if(bundle.has("psort"))
		{
			final String psortName = bundle.getString("psort");
			try
			{
				profileSort = ProfileType.valueOf(psortName);
			}
			catch(IllegalArgumentException e)
			{
				Log.warn("Project", "bad profile sort: " + psortName + ", setting default");
			}
		}

		if(bundle.has("ssort"))
			sceneSort = SortOrder.valueOf(bundle.getString("ssort"));

		// A missing name becomes an empty string, while a missing description stays null.
		name = bundle.getStringOrDefault("name", "");
		final String n_p = bundle.getAttribute("name", "privacy");
		if(n_p != null)
			namePrivacy = IntentPortal.parseVisibility(n_p);

		description = bundle.getStringOrDefault("descr", null);
		final String d_p = bundle.getAttribute("descr", "privacy");
		if(d_p != null)
			descriptionPrivacy = IntentPortal.parseVisibility(d_p);

		if(bundle.has("icon"))
			icon = new Attribute(bundle.getBundle("icon"));

		// load ids

		if(bundle.has("pids"))
		{
			// Ids are stored comma-joined, e.g. "3,7,12" becomes [3, 7, 12]; a piece that is not a
			// number makes parseInt throw NumberFormatException.
			final String[] pids = bundle.getString("pids").split(",");
			for(String pid : pids)
				profileIds.add(Integer.parseInt(pid));
		}

		if(bundle.has("tids"))
		{
			final String[] tids = bundle.getString("tids").split(",");
			for(String tid : tids)
				taskIds.add(Integer.parseInt(tid));
		}

		if(bundle.has("scenes"))
		{
			final String[] names = bundle.getString("scenes").split(",");
			for(String string : names)
				sceneNames.add(string);
		}
		
		extras = ExtraData.read(bundle);
	}

	@Override
	public final AttributeBundle serialize(int flags)
	{
		// Bit 2 marks an export: flags 2 or 3 leave out mdate and lock, flags 0 or 1 keep them.
		final boolean export = (flags & 2) > 0;

		final AttributeBundle bundle = new AttributeBundle(Project.getTypeName(), Project.getVersion());

		bundle.putString("name", name);
		if(namePrivacy != Visibility.Unset)
			bundle.putAttribute("name", "privacy", namePrivacy.toString());

		if(description != null)
			bundle.putString("descr", description);
		if(descriptionPrivacy != Visibility.Unset)
			bundle.putAttribute("descr", "privacy", descriptionPrivacy.toString());

		bundle.putLong("cdate", creationDate);

		if(profileSort != defaultProfileSort)
			bundle.putString("psort", profileSort.toString());

		if(taskSort != defaultTaskSort)
			bundle.putString("tsort", taskSort.toString());

		if(sceneSort != defaultSceneSort)
			bundle.putString("ssort", sceneSort.toString());

		if(!export)
		{
			bundle.putLong("mdate", modificationDate);

			// lock is written only when true, matching the reader's default of false.
			if(locked)
				bundle.putBoolean("lock", locked);
		}

		// hasIcon is used instead of getIcon, which would create an empty icon and make it be
		// written.
		if(hasIcon())
			bundle.putBundle("icon", icon.toBundle(0));

		// save ids

		if(profileIds.size() > 0)
			bundle.putString("pids", AppUtils.join(profileIds, ','));

		if(taskIds.size() > 0)
			bundle.putString("tids", AppUtils.join(taskIds, ','));

		if(sceneNames.size() > 0)
			bundle.putString("scenes", AppUtils.join(sceneNames, ",".charAt(0)));
		
		ExtraData.write(bundle, extras);

		return bundle;
	}

	public final ExtraData getExtras()
	{
		return extras;
	}

	public final int getTaskCount()
	{
		return taskIds.size();
	}

	public final List getProfileIds()
	{ return profileIds;
	}

	public final List getTaskIds()
	{ return taskIds;
	}

	public final List getSceneNames()
	{ return sceneNames;
	}

	public final void setProfileSort(ProfileType profileSort)
	{
		this.profileSort = profileSort;
		modificationDate = System.currentTimeMillis();
	}

	public final String getName()
	{
		return name;
	}
	public final void setName(String n)
	{
		name = n;
		modificationDate = System.currentTimeMillis();
	}

	public static String getUnfiledName(Context context)
	{ return Strings.format(context, R.string.project_name_unfiled, new Object[0]);
	}

	public final boolean isLocked()
	{
		return locked;
	}
	/**
	 * Unlike the other setters, this leaves modificationDate unchanged.
	 */
	public final void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	/**
	 * These index helpers return -1 when the item is absent, which the contains methods and the
	 * replace and move methods test for.
	 */
	private int indexOfScene(String name)
	{
		return AppUtils.indexOf(name, sceneNames);
	}

	private int indexOfProfile(int id)
	{
		return AppUtils.indexOfInt(id, profileIds);
	}

	private int indexOfTask(int id)
	{
		return AppUtils.indexOfInt(id, taskIds);
	}

	public final boolean containsProfile(int id)
	{
		return indexOfProfile(id) != -1;
	}
	public final boolean containsTask(int id)
	{
		return indexOfTask(id) != -1;
	}
	public final boolean containsScene(String name)
	{
		return indexOfScene(name) != -1;
	}

	public final Set getProfileIdSet()
	{
		// A new set is filled each call, so changing it does not change the project.
		final Set ids = new HashSet();
		for(Object po : profileIds)
			ids.add((Integer)po);
		return ids;
	}

	public final Set getTaskIdSet()
	{
		final Set ids = new HashSet();
		for(Object p : taskIds)
			ids.add((Integer)p);
		return ids;
	}

	public final Set getSceneNameSet()
	{
		final Set names = new HashSet();
		for(String name : (List<String>) sceneNames)
			names.add(name);
		return names;
	}

	// Add an id to the project, only if not already present
	public final void addProfile(int id)
	{
		// Linear scan that unboxes each entry; a duplicate id returns early without touching
		// modificationDate.
		for(Object oid : profileIds)
		{
			if(id == (Integer)oid)
				return;
		}
		profileIds.add(id);
		modificationDate = System.currentTimeMillis();
	}

	public final void replaceProfile(int from, int to)
	{
		// Only the first occurrence of from is replaced; if to is already present the list then
		// holds it twice.
		final int index = indexOfProfile(from);
		if(index != -1)
		{
			profileIds.set(index, to);
			modificationDate = System.currentTimeMillis();
		}
	}

	public final void removeProfile(int id)
	{
		for(int i = 0; i < profileIds.size(); i++)
		{
			if((Integer)profileIds.get(i) == id)
			{
				// i is a primitive int, so this removes by index; stepping i back re-checks the
				// slot the next element shifts into, so every occurrence is removed.
				profileIds.remove(i--);
				modificationDate = System.currentTimeMillis();
			}
		}
	}

	public final void clearProfiles()
	{
		profileIds.clear();
		// The time is stamped even when the list was already empty.
		modificationDate = System.currentTimeMillis();
	}

	public final void clearAll()
	{
		profileIds.clear();
		taskIds.clear();
		sceneNames.clear();
		modificationDate = System.currentTimeMillis();
	}

	public final void addTask(int id)
	{
		for(Object oid : taskIds)
		{
			if(id == (Integer)oid)
				return;
		}
		taskIds.add(id);
		modificationDate = System.currentTimeMillis();
	}

	public final void removeTask(int id)
	{
		for(int i = 0; i < taskIds.size(); i++)
		{
			if((Integer)taskIds.get(i) == id)
			{
				taskIds.remove(i--);
				modificationDate = System.currentTimeMillis();
			}
		}
	}

	public final void moveProfile(int id, int position)
	{
		final int index = indexOfProfile(id);
		if(index != -1)
		{
			// Position counts in the list after removal: [5, 6, 7] with moveProfile(5, 2) becomes
			// [6, 7] and then [6, 7, 5]. A position above the shortened size throws
			// IndexOutOfBoundsException.
			profileIds.remove(index);
			profileIds.add(position, id);
			modificationDate = System.currentTimeMillis();
		}
	}

	public final void moveTask(int id, int position)
	{
		final int index = indexOfTask(id);
		if(index != -1)
		{
			taskIds.remove(index);
			taskIds.add(position, id);
			modificationDate = System.currentTimeMillis();
		}
	}

	public final void moveScene(String name, int position)
	{
		final int index = indexOfScene(name);
		if(index != -1)
		{
			sceneNames.remove(index);
			sceneNames.add(position, name);
			modificationDate = System.currentTimeMillis();
		}
	}

	public final void addScene(String name)
	{
		for(String sname : (List<String>) sceneNames)
		{
			if(name.equals(sname))
				return;
		}
		sceneNames.add(name);
		modificationDate = System.currentTimeMillis();
	}

	// return index of removed scene, if any
	public final int removeScene(String name)
	{
		// Unlike removeTask, this stops at the first match and returns its index, or -1 when the
		// name is absent.
		for(int i = 0; i < sceneNames.size(); i++)
		{
			if(((String)sceneNames.get(i)).equals(name))
			{
				sceneNames.remove(i);
				modificationDate = System.currentTimeMillis();
				return i;
			}
		}
		return -1;
	}

	public final ProfileType getProfileSort()
	{
		return profileSort;
	}

	public final TaskSortOrder getTaskSort()
	{
		return taskSort;
	}

	public final void setTaskSort(TaskSortOrder taskSort)
	{
		this.taskSort = taskSort;
		modificationDate = System.currentTimeMillis();
	}

	public final SortOrder getSceneSort()
	{
		return sceneSort;
	}

	public final void setSceneSort(SortOrder sceneSort)
	{
		this.sceneSort = sceneSort;
		modificationDate = System.currentTimeMillis();
	}

	/**
	 * Creates an empty Attribute on first call, after which hasIcon returns true and serialize
	 * writes it. Check hasIcon first when only reading.
	 */
	public final Attribute getIcon()
	{
		if(icon == null)
			icon = new Attribute();
		return icon;

	}
	public final boolean hasIcon()
	{
		return icon != null;
	}

	public final void setIcon(Attribute icon)
	{
		Log.debug("Project", "set icon, null ? " + (icon == null));
		this.icon = icon;
		modificationDate = System.currentTimeMillis();
	}

	/**
	 * Total of profiles, tasks and scenes, e.g. 2 profiles, 3 tasks and 1 scene give 6.
	 */
	public final int getItemCount()
	{
		return profileIds.size() + taskIds.size() + sceneNames.size();
	}

	public final void setExtras(ExtraData extras)
	{
		this.extras = extras;
	}

	/**
	 * Gathers references to every member profile, task and scene, plus whatever the icon adds
	 * through loadIcons, then adds the items each of these scenes collects from the scene manager.
	 * A scene the manager does not hold stays in the result but adds no sub-items.
	 */
	public final Set collectItems(PackageManager packageManager, SceneManager sceneManager)
	{
		final Set basicResult = new HashSet();

		for(int i : (List<Integer>) profileIds)
			basicResult.add(new EntityRef(EntityType.Profile, i));

		for(int i : (List<Integer>) taskIds)
			basicResult.add(new EntityRef(EntityType.Task, i));

		for(String s : (List<String>) sceneNames)
			basicResult.add(new EntityRef(EntityType.Scene, s));

		// Refs added by loadIcons land in basicResult before the expansion loop, so any scene refs
		// among them are expanded too.
		if(hasIcon())
			getIcon().loadIcons(basicResult);

		// include subitems of scene if any

		final Set result = new HashSet();

		for(Object id : basicResult)
		{
			result.add(id);
			if(((EntityRef)id).isScene())
			{
  			if(sceneManager.hasEntity((EntityRef)id))
  			{
          final Set subItems = sceneManager.getEntity((EntityRef)id).collectItems(packageManager, sceneManager);
  
          for(Object subItem : subItems)
            result.add(subItem);
  			}
			}
		}

		return result;
	}

	@Override
	public Object clone()
	{
		// Returns a copy built from the bundle round trip, not a field-by-field clone from Object.
		return copy();
	}

	public final Project copy()
	{
		// Round-trips through serialize(0), which is not an export, so mdate, lock and extras carry
		// over to the copy.
		return new Project(serialize(0));
	}

	public final FeatureEntry createDisplayItem(Resources resources, FeatureHost featureSet)
	{
		// An item is always built; the icon is passed only when one exists, so no empty icon is
		// created.
		final FeatureEntry item = new FeatureEntry(FeatureType.UserProject, name, hasIcon() ? getIcon() : null, false, this);
		if(featureSet.isTypeMatched(resources, FeatureType.UserProject))
			item.matched = true;
		return item;
	}

	public final FeatureEntry createListItem(Resources resources, FeatureHost featureSet)
	{
		FeatureEntry item = null;
		final boolean looksSpecial = featureSet.isTypeMatched(resources, FeatureType.UserProject);
		final boolean isNamed = featureSet.matches(name);
		// Returns null when the name does not match and the type is not matched; a type match
		// alone still builds an item.
		if(isNamed || looksSpecial)
			item = new FeatureEntry(FeatureType.UserProject, name, hasIcon() ? getIcon() : null, isNamed, this);
		// looksSpecial being true means the item was built just above, so it is not null here.
		if(looksSpecial)
			item.matched = true;
		return item;
	}
}
