/*
 * Holds one editable in-memory set of profiles, tasks, scenes and projects, keyed by id or name,
 * with a separate index from task names to ids for the named tasks. Data enters through
 * loadFromPacked, which device-file, asset, SD-file, bundle and XML loaders feed; it then fixes
 * dangling references and clears the dirty flag that the editing methods set. serialize,
 * checkRemote and autoBackup write it out again, and getStatic/setStatic keep one shared instance
 * per InstanceType slot under per-slot locks, with dataLock around whole loads and writes. Import
 * methods read a file into a throwaway instance and move its entities across with fresh ids,
 * remapping task references as they go.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SceneManager implements SceneContext, ElementInterface {

	/**
	 * One slot per InstanceType, indexed by ordinal; a slot stays null until getStatic loads it or
	 * setStatic fills it, and removeStatic empties it again.
	 */
	private static SceneManager[] instances = new SceneManager[InstanceType.values().length];
	/**
	 * Monitors guarding the instances slots, indexed by the same ordinal; there are two entries,
	 * so only ordinals 0 and 1 can be locked.
	 */
	private static Object[] instanceLocks = {new Object(), new Object()};

	/**
	 * Shared by all instances, so a load in one instance and a serialize or write in another never
	 * overlap.
	 */
	private static final Object dataLock  = new Object();

	/**
	 * Static and shared; newTempTask pre-decrements it, so the first temp task gets id -2, the
	 * next -3, and so on, all below -1 as isTempId requires.
	 */
	private static int lastTempTaskId = -2;
	/**
	 * Static counter behind allocateId, shared by every instance in the process; ids read from
	 * files are not recorded here, so allocateId checks the maps to step past them.
	 */
	private static int lastId = 1;

	// context types whose arguments are scanned for variables
	private static final int[] contextProfileTypes = {4, 5, 6, 7};

	/**
	 * Set by the editing methods; cleared after a complete load and after checkRemote writes
	 * successfully; autoBackup reads it to decide whether a missing write counts as a failure.
	 */
	private boolean dirty;
	/**
	 * Holds only named tasks and must be kept in step with tasks: addTaskToProject, renameTask,
	 * mergeTask and deleteTaskInternal update it, and getTaskList(-2) and checkAndFixProjects use
	 * it as the list of named tasks.
	 */
	private Map /* String, Integer */ taskNameToId;
	private Context context;
	/**
	 * Profiles keyed by their id; addProfile replaces an entry with the same id.
	 */
	private Map /* Integer, Profile */ profiles;
	/**
	 * Every task, named or anonymous, keyed by id; profile slots, scene references and project
	 * lists all refer into this map by id.
	 */
	private Map /* Integer, ProfileTask */ tasks;
	/**
	 * Scenes keyed by name, so renameScene must rekey the entry after changing the name.
	 */
	private Map /* String, Scene */ scenes;
	/**
	 * Ordered; a list index is the projectTarget that many methods take, where -2 means all items
	 * and a negative value adds to no project.
	 */
	private List /* Project */ projects;

	// action codes used by tasks
	private Set /* Integer */ usedVariableIds;
	// codes of the type 7 contexts of the profiles
	private Set /* Integer */ profileTaskIds;
	// state ids of the state contexts of the profiles
	private Set /* Integer */ profileVariableIds;

	/**
	 * Starts empty and clean; the context is kept for the package manager, scene title resolution
	 * and new profiles.
	 */
	public SceneManager(Context c) {
		dirty = false;
		taskNameToId = new HashMap();

		context = c;
		profiles = new HashMap();
		tasks = new HashMap();
		usedVariableIds = new HashSet();
		profileTaskIds = new HashSet();
		profileVariableIds = new HashSet();
		scenes = new HashMap();
		projects = new ArrayList();
	}

	final PackageManager getPackageManager() {
		return context.getPackageManager();
	}

	/**
	 * Runs once after a whole load, and only when a task reported needsRefresh, so that lookups
	 * resolveRefs makes through this store see every task, profile and scene that was loaded.
	 */
	private void notifyTasksLoaded() {
		for (Iterator it = tasks.values().iterator(); it.hasNext(); ) {
			ProfileTask task = (ProfileTask)it.next();
			if (task.needsRefresh())
				task.resolveRefs(this);
		}
	}

	/**
	 * Advances the shared counter until the id is free in this instance's profiles and tasks; for
	 * example, with lastId 5, a profile 6 and a task 7, it returns 8. Scenes are keyed by name and
	 * not checked.
	 */
	private int allocateId() {
		do {
			lastId++;
		} while (profiles.containsKey(lastId) || tasks.containsKey(lastId));
		return lastId;
	}

	// call after data load
	private void validateReferences() {
		// Ids of profiles to delete are gathered first and deleted after the loop, since
		// deleteProfile removes entries from the profiles map being iterated.
		List dirtyProfiles = null;

		// profiles
		for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
			Profile profile = (Profile)it.next();

			// Slots 0 and 1 are the profile's two task slots; a slot that points at a missing task
			// is reset to -1 rather than dropping the profile at once.
			for (int type=0; type<=1; type++) {
				if (profile.hasContext(type)) {
					int taskId = profile.getTaskId(type);
					Integer iTaskId = Integer.valueOf(taskId);
					if (!tasks.containsKey(iTaskId)) {
						Log.warn("TD", "profile "+profile.getId()+" refers to missing task "+taskId+", correcting");
						profile.setTaskId(type, -1);
						dirty = true;
					}
				}
			}

			// Checked after the slot correction above, so a profile whose only task was missing is
			// deleted here.
			if (profile.getTaskCount() == 0) {
				Log.warn("TD", "profile "+profile.getId()+" no tasks, delete");
				if (dirtyProfiles == null)
					dirtyProfiles = new LinkedList();
				dirtyProfiles.add(Integer.valueOf(profile.getId()));
			}
		}

		if (dirtyProfiles != null) {
			for (Iterator it = dirtyProfiles.iterator(); it.hasNext(); ) {
				int iid = ((Integer)it.next()).intValue();
				Log.warn("TD", "delete profile "+iid);
				deleteProfile(iid);
			}
			dirty = true;
		}

		// scenes
		for (Iterator it = scenes.values().iterator(); it.hasNext(); ) {
			// Scene references to missing tasks are removed by id; the scene itself is kept.
			final Scene scene = (Scene)it.next();

			for (Iterator tit = scene.getTaskIds(false).iterator(); tit.hasNext(); ) {
				final int taskId = ((Integer)tit.next()).intValue();
				Integer iTaskId = Integer.valueOf(taskId);
				if (!tasks.containsKey(iTaskId)) {
					Log.warn("TD", "scene "+scene.getName()+" refers to missing task "+taskId+", correcting");
					scene.removeTaskRef(taskId);
					dirty = true;
				}
			}
		}
	}

	/**
	 * Removes the task from the map, the name index and every project, but not from profile slots
	 * or scene references; deleteTask clears those first, and deleteProfile calls this for tasks
	 * of the profile being deleted. An unknown id only logs an error.
	 */
	private void deleteTaskInternal(int taskId) {
		Log.debug("TD", "deleteTaskAux "+taskId);

		final ProfileTask task = (ProfileTask)tasks.get(Integer.valueOf(taskId));

		if (task == null) {
			Log.error("TD", "attempt to delete non-existent macro ID " + taskId);
		} else {
			// remove task name reference
			if (task.hasName())
				taskNameToId.remove(task.getName());

			tasks.remove(Integer.valueOf(taskId));

			for (Iterator it = projects.iterator(); it.hasNext(); )
				((Project)it.next()).removeTask(taskId);

			dirty = true;
		}
		Log.debug("TD", "deleteTaskAux "+taskId+" : done");
	}

	// return count of references found (and replaced, if newTask isn't null)
	private int replaceTaskReferences(String oldTask, String newTask, String argKind) {
		int r = 0;

		for (Iterator tit = tasks.values().iterator(); tit.hasNext(); ) {
			ProfileTask task = (ProfileTask)tit.next();

			int taskRefCount = 0;

			for (Iterator pit = task.getParams().iterator(); pit.hasNext(); ) {
				Param param = (Param)pit.next();

				for (int i=0; i<param.getArgCount(); i++) {
					if (param.getArgType(i) == 1 &&
						    ActionSpecs.getArgDescription(param.getCode(), i).equals(argKind) &&
						    param.getArg(i).getText().equals(oldTask)) {
						if (newTask != null)
							param.setArgValue(i, newTask);
						taskRefCount++;
					}
				}
			}

			r += taskRefCount;
		}

		return r;
	}

	public static File writeDataDefinition(Resources r, String fileName, boolean overwrite) {
		// An existing file is kept unless overwrite is set. Returns null when there is no meta dir or the
		// write fails.
		File file = null;

		final File dir = IntentPortal.getMetaDir();
		if (dir == null)
			Log.debug("TD", "not writing data def, no SD dir");
		else {
			final File defFile = new File(dir, fileName);
			Log.debug("TD", "write data def: "+defFile);
			if (defFile.exists() && !overwrite)
				Log.debug("TD", "skip, exists");
			else {
				// The header, states, events and actions are written in this order inside one
				// datadef element, and the whole text goes to the file in a single write.
				StringBuilder sb = new StringBuilder();
				sb.append("<datadef")
					.append(">\n");
				AttributeBundle.writeHeader(sb);

				StateRegistry.writeStates(r, false, sb);
				EventSpecs.appendEventsXml(r, sb);
				ActionSpecs.writeActionsXml(r, false, sb);

				sb.append("</datadef")
					.append(">");

				if (AppUtils.writeText(sb.toString(), defFile, false))
					file = defFile;
			}
		}
		return file;
	}

	/**
	 * The same root class name serialize writes and importFileAsEntity recognises as a whole data
	 * file.
	 */
	public static String getName() {
		return "TaskerData";
	}

	// writes the data to the device file, returns the written XML or null
	private String checkRemote(Context c, String fileName, Boolean force) {
		// Returns null when nothing was written: the data was clean and force was false,
		// serialization gave no text, or verifyRemote reported failure.
		String savedXml = null;
		synchronized (dataLock) {
			if ("http://tasker.demo.example/cgi-bin/nph-validate.cgi".contains("://tasker.d") && (dirty || force)) {
				String xml = serialize(0).toXml(0);
				if (xml != null) {
					// dirty is cleared only after verifyRemote reports success, so a failed write
					// leaves the data marked for the next attempt.
					if (AppUtils.verifyRemote(c, xml, fileName, 0)) {
						dirty = false;
						savedXml = xml;
					}
				}
				else
					savedXml = xml;
			}
		}

		return savedXml;
	}

	//------------------------------------------------------

	private static String taskDescriptionSuffix(Resources r, ProfileTask task) {
		// The parameter text goes on its own tab-indented line only when non-empty, and the action
		// listing from describeWithIndex always follows.
		String params = task.describeParams(r, false);
		return (params.length() > 0 ? "\n\t"+params : params) +
			task.describeWithIndex(r, 9999, true);
	}

	private static String taskDescription(Resources r,
			ProfileTask task,
			int tType) {
		// Uses the task name, or a fallback string resource for an anonymous task, followed by the
		// id; task "Notify" with id 12 and tType 0 gives the type 0 label, then ": Notify (12)".
		String s = (task.hasName() ? task.getName() : Strings.get(r, 1787)) + " ("+task.getId()+")";

		if (tType != -1)
			s = ProfileTask.getTypeLabel(r, tType)+": "+s;
		return s;
	}

	//------------------------------------------------------

	public static String sceneDescription(Scene scene, Resources r) {
		// Concatenating with "" yields a String even when describe returns null, in which case the
		// text is "null".
		return ""+scene.describe(r);
	}

	//------------------------------------------------------
	// automatic backups

	// map of backup times to backup dirs
	// order not guaranteed
	public static Map listBackups(File root) {
		// A null root falls back to getBackupDir; if that is null too, the result is an empty map.
		if (root == null) root = getBackupDir();
		final Map /* Long, File */ backups = new HashMap();

		if (root != null) {
			final String names[] = root.list();
			if (!AppUtils.isEmptyArray(names)) {
				for (String s : names) {
					// Only 35-character names are parsed, and the fields are read at fixed
					// offsets: year 18 to 22, month 22 to 24, day 24 to 26, then hour, minute and
					// second separated by one character each.
					if (s.length() != 35) {
						Log.debug("TD", "skipping bad-format backup dir "+s);
						continue;
					}
					final String
						year	= s.substring(18, 22),
						month	= s.substring(22, 24),
						day	= s.substring(24, 26),
						hour	= s.substring(27, 29),
						min		= s.substring(30, 32),
						sec		= s.substring(33, 35);

					final Calendar c = Calendar.getInstance();
					try {
						// Calendar months start at 0, so the month field is reduced by 1; the time
						// is read in the default time zone, and a non-numeric field is logged and
						// the name skipped.
						c.set(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day),
								Integer.parseInt(hour), Integer.parseInt(min), Integer.parseInt(sec));
						c.set(Calendar.MILLISECOND, 0);
						// Keyed by time in milliseconds, so two directories with the same time
						// keep only the last one listed.
						backups.put(c.getTimeInMillis(), new File(root, s));
					}
					catch (Exception e) {
						Log.debug("TD", "failed to parse "+s, e);
					}
				}
			}
		}
		return backups;
	}

	//------------------------------------------------------
	// profile import

	private ImportResult importProfileFromData(final SceneManager data, int profileId, int projectIndex) {
		final ImportResult result = new ImportResult();
		final Profile profile = data.getProfileById(profileId);
		if (profile == null) {
			Log.error("TD", "importProfile: null profile id " + profileId);
			// errorCode -1 means success throughout; the checks below test for that value before
			// each step.
			result.errorCode = 1625;
		}
		else if (profile.getTaskCount() == 0) {
			Log.error("TD", "importProfile: no tasks pid " + profileId);
			result.errorCode = 1064;
			result.detail = 476;
		}
		else {
			for (int i = 0; i < 2; i++) {
				if (profile.hasContext(i) == false) continue;
				int newId  = -1;
				final ProfileTask task = data.getTaskById(profile.getTaskId(i));
				if (task == null) {
					result.errorCode = 270;
				}
				else {
					final ImportResult taskRet = importTask(task, projectIndex);
					if (taskRet.isError() == false)
						newId = ((ProfileTask)taskRet.result).getId();
					else
						result.absorb(taskRet);
				}
				// A slot is rewritten only while no error is recorded, so a failure leaves the
				// remaining slots with their old ids from data.
				if (result.errorCode == -1)
					profile.setTaskId(i, newId);
			}

			// import profile itself
			if (result.errorCode == -1) {
				// The profile's id from data could clash here, so it gets a fresh one and an
				// origin tag before normalize and finish prepare it for use.
				profile.setIdAndOrigin(allocateId(), "impProf");
				profile.normalize();
				profile.finish();

				addProfile(profile, projectIndex);
				result.result = profile;
			}
		}
		return result;
	}

	//=========================================
	// static instance access

	public static SceneManager createWithTask(Context c, ProfileTask task) {
		// A throwaway store for exporting one task; the task keeps its id unless it is -1 or a
		// temp id, and it joins no project since the store has none.
		final SceneManager data = new SceneManager(c);
		data.addTaskToProject(task, -1);
		return data;
	}

	// loads the data on first use if load is set
	public static final SceneManager getStatic(InstanceType itype, final Context c, final boolean load) {

		// The check and the load happen under the slot's lock, so two threads asking for the same
		// slot load it once.
		final int it = itype.ordinal();
		synchronized (instanceLocks[it]) {
			Log.debug("TD", "getStatic: "+itype + " load: "+load);

			if (instances[it] == null && load) {
				instances[it] = new SceneManager(c);
				// Kid mode loads the bundled asset; otherwise the saved device file is read if it
				// exists, and when it does not the new empty instance is stored and returned.
				if (Kid.isKid(c))  {
					if (instances[it].loadFromAsset(c, "kid/data.xml") == false) {
						Log.debug("TD", "getStatic: kid/data.xml: load failed, return null");
						// A failed load stores null, so the caller gets null and the next call
						// with load set tries again.
						instances[it] = null;
					}
				} else if (AppUtils.fileExists(c, "autobackup.xml")) {
					Log.debug("TD", "data: getStatic: null, file exists, load from file");
					if (instances[it].readDeviceFile(c, "autobackup.xml") == false) {
						Log.debug("TD", "getStatic: load failed, return null");
						instances[it] = null;
					}
				}
				else
					Log.debug("TD", "data: getActive: null: no file, return new data");
			}
			return instances[it];
		}
	}

	public static final boolean haveStatic(InstanceType itype) {

		final int it = itype.ordinal();
		synchronized (instanceLocks[it]) {
			Log.debug("TD", "data: haveStatic: "+itype+" "+(instances[it] != null));
			return instances[it] != null;
		}
	}

	public static void removeStatic(InstanceType itype, boolean setNull) {
		final int it = itype.ordinal();
		synchronized (instanceLocks[it]) {
			Log.debug("TD", "data: removeStatic: "+itype);
			// After this, a getStatic call with load set reads the data from storage again.
			instances[it] = null;
			System.gc();
		}
	}

	public static void setStatic(InstanceType itype, SceneManager data) {
		final int it = itype.ordinal();
		synchronized (instanceLocks[it]) {
			Log.debug("TD", "data: setStatic: "+itype);
			// Stores the given object itself; later edits through either reference affect the
			// shared instance.
			instances[it] = data;
		}
	}

	//------------------------------------------------------

	// add the IDs of the tasks the entity refers to
	private void collectProjectTaskIds(final PackageManager pm, final Entity item, Set ids) {
		// A null item adds nothing, and Task refs that resolve to -1 are skipped.
		if (item != null)
			for (Iterator it = item.collectRefs(pm).iterator(); it.hasNext(); ) {
				final EntityRef ref = (EntityRef)it.next();
				if (ref.getKind() == EntityType.Task) {
					final int id = ref.resolveId(this);
					if (id != -1)
						ids.add(id);
				}
			}
	}

	public static void deleteOldBackups(Resources r, File root, int backupIndex) {

		final Map backups = listBackups(root);

		final int [] vValues = r.getIntArray(R.array.update_check_secs);
		// backupIndex selects an entry of the update_check_secs array in seconds, scaled to
		// milliseconds; an entry of 86400 gives 86,400,000, so a backup two days old is deleted.
		// Index 0 makes the limit -1, which removes every backup not dated in the future.
		final long backupLife = (backupIndex == 0 ? -1L : vValues[backupIndex]*1000L);

		final long now = System.currentTimeMillis();
		for (Iterator it = backups.entrySet().iterator(); it.hasNext(); ) {
			final Map.Entry e = (Map.Entry)it.next();
			final File file = (File)e.getValue();
			// The age is measured against the time parsed from the directory name by listBackups,
			// not the file's modification time.
			final long ageMS = now - ((Long)e.getKey()).longValue();
			if (ageMS > backupLife) {
				Log.debug("TD", "delete backup "+file.getName()+" age "+ageMS+" max "+backupLife);
				AppUtils.deleteFile(file);
			}
		}
	}

	/**
	 * Splits by isEnabled, keeping the input order within each output list.
	 */
	static private void partitionActiveProfiles(List profiles,
			List active,
			List inactive) {
		for (Iterator it= profiles.iterator(); it.hasNext(); ) {
			final Profile profile = (Profile)it.next();
			if (profile.isEnabled())
				active.add(profile);
			else
				inactive.add(profile);
		}
	}

	/**
	 * Locks each active ref's entity; inactive refs and refs to entities not in this store are
	 * skipped.
	 */
	private void refreshEntities(final Set refs) {
		for (Iterator it = refs.iterator(); it.hasNext(); ) {
			final EntityRef ref = (EntityRef)it.next();
			if (ref.isActive() == false) continue;

			final Entity entity = getEntity(ref);

			if (entity != null)
				entity.setLocked(true);
		}
	}

	//=========================================
	// access

	public final String getTaskName(int taskId) {
		// Checks hasTask first so an unknown id gives null without getTaskById's warning log.
		return hasTask(taskId) ? getTaskById(taskId).getName() : null;
	}

	public final boolean hasVariablesOfType(int tType) {
		// True when at least one profile has a context of type tType, as found through
		// sortProfiles.
		return (getVariablesForType(tType).size() > 0);
	}

	@Override
	public final String getProfileName(int id) {
		Profile profile = (Profile)profiles.get(Integer.valueOf(id));
		return (profile != null ? profile.getName() : null);
	}

	// count profiles that use task with taskId
	public final int countTaskProfiles(final PackageManager pm, int taskId) {
		// Each profile is counted once even if both of its slots hold the task.
		return getProfilesUsingTask(taskId).size();
	}

	// count references to the named scene from tasks the scene itself doesn't refer to
	public final int countTasksForPackage(final PackageManager pm, final String sceneName) {
		// Holds the ids of tasks the scene refers to; those tasks are left out of the count below.
		Set projectIds = null;

		if (hasScene(sceneName)) {
			Scene scene = getSceneByName(sceneName);
			for (Iterator it = scene.collectRefs(pm).iterator(); it.hasNext(); ) {
				EntityRef item = (EntityRef)it.next();
				if (item.getKind() == EntityType.Task) {
					int taskId = item.resolveId(this);
					if (taskId != -1) {
						if (projectIds == null)
							projectIds = new HashSet();
						projectIds.add(taskId);
					}
				}
			}
		}

		int count = 0;
		for (Iterator it = tasks.values().iterator(); it.hasNext(); ) {
			ProfileTask task = (ProfileTask)it.next();
			int taskId = task.getId();
			if (projectIds != null && projectIds.contains(taskId)) continue;
			// Every matching package reference counts, so one task with two references to the
			// scene adds 2.
			for (Iterator pit = task.collectRefs(pm).iterator(); pit.hasNext(); ) {
				EntityRef ref = (EntityRef)pit.next();
				if (ref.isPackageRef()) {
					String refPackage = ref.getPackage();
					if (refPackage != null && refPackage.equals(sceneName))
						count++;
				}
			}
		}

		return count;
	}

	public final int renameProfile(Profile profile, String newName) {

		int result = 0;
		// An empty name clears the profile's name.
		if (TextUtils.isEmpty(newName))
			newName = null;

		if (profile.hasName())
			result = replaceTaskReferences(profile.getName(), newName, "prof");
		profile.setName(newName);
		dirty = true;
		return result;
	}

	// a task that gets a name for the first time is filed in the given project (or the first)
	public final int renameTask(ProfileTask task, String newName, int projectTarget) {
		boolean wasAnonymous = !task.hasName();

		int result = 0;
		if (task.hasName()) {
			final String oldName = task.getName();

			// The old name leaves the index before references are rewritten and the new name is
			// added.
			taskNameToId.remove(oldName);
			result = replaceTaskReferences(oldName, newName, "m");
		}

		task.setName(newName);

		if (task.hasName())
			taskNameToId.put(task.getName(), task.getId());

		// Only a task that was anonymous and now has a name is filed; -1 selects project 0, so
		// renaming an anonymous task to "Alarm" with projectTarget -1 indexes it and adds its id
		// to project 0, returning 0.
		if (wasAnonymous && task.hasName()) {
			int projectIndex = projectTarget != -1 ? projectTarget : 0;
			((Project)projects.get(projectIndex)).addTask(task.getId());
		}
		dirty = true;
		return result;
	}

	//---------------------------------------

	public final String describeProfile(Profile profile, Resources r, boolean showTaskActions) {
		StringBuilder sb = new StringBuilder();

		// The first line is the profile label with its name or fallback and its id; a notes line
		// follows only when notes are non-empty, then the profile's own description.
		String name  = (profile.hasName() ? profile.getName() : Strings.get(r, 1787)) +
			" ("+profile.getId()+")";
		sb.append(Strings.get(r, 1047)).append(": ").append(name);
		String notes = profile.getNotes();
		if (notes.length() > 0)
			sb.append("\n\t").append(notes);
		sb.append("\n").append(profile.describe(r, false, true, true));

		// One line per task slot in use, labelled with its slot type; with showTaskActions each is
		// followed by its parameters and actions.
		for (int i = 0; i < 2; i++) {
			if (!profile.hasContext(i)) continue;
			final ProfileTask task = getTaskOf(profile, i);
			sb.append("\n").append(taskDescription(r, task, i));
			if (showTaskActions) sb.append(taskDescriptionSuffix(r, task));
		}

		return sb.toString();
	}

	public final String describeTask(ProfileTask task, Resources r) {
		// No type label is prefixed, since -1 is passed as the type.
		return taskDescription(r, task, -1) + taskDescriptionSuffix(r, task);
	}

	//---------------------------------------

	@Override
	public final ArrayList getSceneNames(int projectTarget, SortOrder sortOrder, boolean includeHidden) {
		// Names are listed in the order getScenesSorted returns, so alphabetical sorting is on the
		// scenes, not the titles.
		final ArrayList sceneList = getScenesSorted(projectTarget, sortOrder, includeHidden);

		final ArrayList sceneNames = new ArrayList();
		for (Iterator it = sceneList.iterator(); it.hasNext(); )
			sceneNames.add(((Scene)it.next()).getName());

		return sceneNames;
	}

	// the titles the scenes show under
	@Override
	public final ArrayList getNames(ArrayList sceneNames) {
		// A parallel list: each title sits at the same index as its scene name.
		final ArrayList titles = new ArrayList();
		for (Iterator it = sceneNames.iterator(); it.hasNext(); )
			titles.add(NameResolver.resolve(context, (String)it.next()));
		return titles;
	}

	@Override
	public final ArrayList getValues(ArrayList sceneNames) {
		// A new list, so changes the caller makes to either list leave the other unchanged.
		return new ArrayList(sceneNames);
	}

	@Override
	public final ArrayList getNameList() {
		// All scenes across all projects, alphabetical, hidden ones excluded.
		return getSceneNames(-2, SortOrder.Alpha, false);
	}

	// the scene shown under the title, else the title itself
	@Override
	public final String resolveName(String title) {
		// A linear scan in map order; if two scenes resolve to the same title the first one
		// reached wins, and an unmatched title is returned as given.
		for (Iterator it = scenes.keySet().iterator(); it.hasNext(); ) {
			final String name = (String)it.next();
			if (NameResolver.resolve(context, name).equals(title))
				return name;
		}
		return title;
	}

	@Override
	public final boolean sceneHasInputElements(String sceneName) {
		// The scene must exist; an unknown name throws NullPointerException.
		return getSceneByName(sceneName).hasElementOfType(WidgetType.TEXTEDIT);
	}

	@Override
	public final boolean sceneSupportsActivity(String sceneName) {
		// the built-in scenes are shown by their own actions, over other apps
		return !NameResolver.isSpecialName(sceneName);
	}

	// the variables (%hide_reason, %value) the scene, or the one shown for that action group, set
	// when it was hidden; null when the saved data isn't loaded or has no such scene
	public static Bundle getHideVars(String sceneName) {
		// The name is first mapped through ExecuteService.getSceneFor, then looked up in the
		// Active slot directly, without the slot lock and without loading.
		sceneName = ExecuteService.getSceneFor(sceneName);
		final SceneManager data = instances[InstanceType.Active.ordinal()];
		if (data == null || !data.hasScene(sceneName))
			return null;
		final Scene scene = data.getSceneByName(sceneName);
		final Bundle vars = new Bundle();
		// Only the keys the scene holds are put, so the bundle can be empty.
		for (String key : new String[] {"%hide_reason", "%value"})
			if (scene.hasVariable(key))
				vars.putString(key, scene.getVariable(key));
		return vars;
	}

	// work that follows a load from outside data
	public final void finishLoading() {
		// as at the start (Main), unfiled items need a first project to go into
		if (projects.isEmpty())
			addProject(new Project(Project.getUnfiledName(context)));
		// checkAndFixProjects files unfiled items into project 0, so a project must exist before
		// it runs; recalcPlaVariables then rebuilds the used action codes from the enabled
		// profiles.
		checkAndFixProjects(false);
		recalcPlaVariables(false);
	}

	//-------------------------------------------------------

	@Override
	public final ArrayList getTaskList(int projectTarget, TaskSortOrder sortType) {

		Collection taskIds;
		// With -2 the name index supplies the ids of all named tasks; otherwise the project's list
		// is used, and each id there must be in tasks or the lookup below throws
		// NullPointerException.
		if (projectTarget == -2)
			taskIds = taskNameToId.values();
		else
			taskIds = ((Project)projects.get(projectTarget)).getTaskIds();

		ArrayList macros = new ArrayList();
		for (Iterator it = taskIds.iterator(); it.hasNext(); ) {
			int taskId = ((Integer)it.next()).intValue();

			ProfileTask task = (ProfileTask)tasks.get(Integer.valueOf(taskId));
			// Anonymous tasks are left out even when a project lists them.
			if (task.hasName()) macros.add(task);
		}

		if (sortType == TaskSortOrder.Alpha)
			Collections.sort(macros, new TaskNameComparator(this));

		return macros;
	}

	@Override
	public final ArrayList getTaskNames(ArrayList taskList) {
		// Calls getName on each element, so the list must hold only ProfileTask objects, as
		// getTaskList returns.
		ArrayList taskNames = new ArrayList();
		for (Iterator it = taskList.iterator(); it.hasNext(); )
			taskNames.add(((ProfileTask)it.next()).getName());
		return taskNames;
	}

	//-------------------------------------------------------

	public final List getProfilesSorted(Resources r, ProfileType ptListType, int projectTarget) {
		List enabled   = null;
		List disabled  = null;
		// getProfilesForProject always returns a new list, so sorting it in place leaves the maps
		// and projects untouched.
		List comparame = getProfilesForProject(projectTarget);

		ProfileComparator pc = null;
		if (ptListType == ProfileType.EnabledAlpha ||
			    ptListType == ProfileType.ActiveAlpha ||
			    ptListType == ProfileType.Alpha)
			pc = new ProfileComparator(this, r);

		// User order keeps the project's own order, or map order for -2.
		if (ptListType == ProfileType.User) ;
		else if (ptListType == ProfileType.Alpha)
			Collections.sort(comparame, pc);
		else if (ptListType == ProfileType.EnabledAlpha) {
			List temp = new ArrayList();
			disabled = new ArrayList();
			partitionActiveProfiles(comparame, temp, disabled);
			Collections.sort(temp, pc);
			Collections.sort(disabled, pc);
			temp.addAll(disabled);
			comparame = temp;
		} else if (ptListType == ProfileType.ActiveAlpha) {
			List temp = new ArrayList();
			disabled = new ArrayList();
			partitionEnabledProfiles(comparame, temp, disabled);
			Collections.sort(temp, pc);
			Collections.sort(disabled, pc);
			temp.addAll(disabled);
			comparame = temp;
		} else if (ptListType == ProfileType.Creation)
			Collections.sort(comparame, new CreationComparator(this));
		else {
			// For the two context orderings only the kept group goes first, with the rest after;
			// any other type orders the whole list by context with disabled left null.
			if (ptListType == ProfileType.ActiveContext) {
				enabled = new ArrayList();
				disabled = new ArrayList();
				partitionEnabledProfiles(comparame, enabled, disabled);
				comparame = enabled;
			}
			else if (ptListType == ProfileType.EnabledContext) {
				enabled = new ArrayList();
				disabled = new ArrayList();
				partitionActiveProfiles(comparame, enabled, disabled);
				comparame = enabled;
			}

			final List finalProfiles = new ArrayList();

			// combine enabled and disabled lists, ordered by context type
			for (int i=0; i<2; i++) {
				final List profileList;
				if      (i == 0)	profileList = comparame;
				else			profileList = disabled;
				if (profileList != null) {
					// Context types 0 to 7 are scanned in turn, and a profile with several context
					// types lands under the lowest one; for example, A with types 2 and 5 and B
					// with type 5 give A then B. A profile with no context of these types is
					// dropped.
					for (int cType=0; cType<8; cType++) {
						List contexts = sortProfiles(profileList.toArray(), cType);
						for (Iterator it = contexts.iterator(); it.hasNext(); ) {
							Profile profile = (Profile)it.next();
							if (!finalProfiles.contains(profile)) finalProfiles.add(profile);
						}
					}
				}
			}
			comparame = finalProfiles;
		}

		return comparame;
	}

	//---------------------------------------

	// profiles having a context of the type, ordered by that context
	public final List sortProfiles(Object []list, int cType) {
		// A null array means all profiles, in map order.
		if (list == null)
			list = profiles.values().toArray();
		final List sorted = new ArrayList();

		int size = list.length;
		for (int i = 0; i < size; i++) {

			Profile profile = (Profile)list[i];

			if (profile.hasContextType(cType)) {
				int j = 0;
				final ProfileContext ctx = profile.getContext(cType);
				// Insertion sort: a profile goes before the first entry whose context is not less
				// than its own, so among equal contexts later inputs come first; inputs A, B with
				// equal contexts give B, A.
				while (j < sorted.size()) {
					if (ctx.compareTo(((Profile)sorted.get(j)).
								getContext(cType)) <= 0)
						break;
					j++;
				}
				sorted.add(j, profile);
			}
		}
		return sorted;
	}

	//---------------------------------------

	@Override
	public final Set collectVariables(int projectTarget, boolean collectSystemVars) {
		// Variables come from the project's tasks, its scenes including hidden ones, the contexts
		// of types 4 to 7 of its profiles and the tasks in each profile's slots; the set removes
		// duplicates.
		final Set vars = new HashSet();

		for (Iterator it = getTasksForProject(projectTarget).iterator(); it.hasNext(); ) {
			((ProfileTask)it.next()).collectVars(false, vars, false, collectSystemVars);
		}
		for (Iterator it= getScenes(projectTarget, true).iterator(); it.hasNext(); ) {
			((Scene)it.next()).collectVars(false, vars, false, collectSystemVars);
		}

		for (Iterator it = getProfilesForProject(projectTarget).iterator(); it.hasNext(); ) {
			final Profile profile = (Profile)it.next();

			for (int cTypeI = 0; cTypeI < contextProfileTypes.length; cTypeI++) {
				final int cType = contextProfileTypes[cTypeI];
				if (profile.hasContextType(cType))
					Variables.collectArgVarsFrom((ArgList)profile.getContext(cType), false, vars, false, collectSystemVars);
			}

			final int taskIds[] = profile.getTaskIds();
			for (int i = 0; i < taskIds.length; i++)
				getTaskById(taskIds[i]).collectVars(false, vars, false, collectSystemVars);
		}
		return vars;
	}

	// collect variables of enabled profiles, the scenes and tasks they use and the externally named tasks
	public final Set collectVarsFor(Context c, Set externallyRefdVars, boolean blame, boolean report) {
		// Despite its name this set collects task ids; packageTaskIds collects scene names taken
		// from argument 0 of scene and scene element actions.
		final Set projectIds		= new HashSet();
		final Set packageTaskIds	= new HashSet();

		final PackageManager pm = c.getPackageManager();

		// Kid mode also includes the launch task stored in project 0's extras, if any.
		if (Kid.isKid(c))  {
			final ExtraData launch = getProject(0).getExtras();
			final int projectTaskId = launch == null ? -1 : launch.getTaskId();
			if (projectTaskId != -1)
				projectIds.add(projectTaskId);
		}

		// scene names referenced by scene actions
		for (Iterator pit = tasks.values().iterator(); pit.hasNext(); ) {
			final ProfileTask task = (ProfileTask)pit.next();
			for (Iterator argsIt = task.getParams().iterator(); argsIt.hasNext(); ) {
				Param param = (Param)argsIt.next();
				if (ActionSpecs.isSceneAction(param.getCode()) ||
						ActionSpecs.isSceneElementAction(param.getCode())) {
					packageTaskIds.add(param.getArg(0).getText());
				}
			}
		}

		// handle profiles (by context)
		for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
			final Profile p = (Profile)it.next();
			// Only enabled profiles count; their named tasks are queued for the final pass, while
			// anonymous ones are collected now and the tasks they refer to are queued.
			if (p.isEnabled() == false) continue;

			for (int i = 0; i < contextProfileTypes.length; i++) {
				final int cType = contextProfileTypes[i];
				if (p.hasContextType(cType))
					Variables.collectArgVarsFrom((ArgList)p.getContext(cType), true, null, false, true);
			}

			final int []taskIds = p.getTaskIds();
			for (int j = 0; j < taskIds.length; j++) {
				final ProfileTask task = getTaskById(taskIds[j]);
				if (task.hasName())
					projectIds.add(task.getId());
				else {
					task.collectVars(true, null, false, true);
					collectProjectTaskIds(pm, task, projectIds);
				}
			}
		}

		// handle scenes
		for (Iterator it = scenes.values().iterator(); it.hasNext(); ) {
			final Scene scene = (Scene)it.next();
			// Only scenes some action names are processed.
			if (packageTaskIds.contains(scene.getName()) == false) continue;

			scene.collectVars(true, null, false, true);
			collectProjectTaskIds(pm, scene, projectIds);
		}

		// externally referenced tasks
		for (Iterator it = externallyRefdVars.iterator(); it.hasNext(); ) {
			String taskName = (String)it.next();
			// Names that match no task are skipped; for a matching task only the tasks it refers
			// to are queued, and the named task itself is picked up by name in the final pass.
			if (taskNameToId.containsKey(taskName) == false) continue;
			final int taskId = ((Integer)taskNameToId.get(taskName)).intValue();
			collectProjectTaskIds(pm, (ProfileTask)tasks.get(Integer.valueOf(taskId)), projectIds);
		}

		// Final pass over all tasks: queued ids and externally named tasks are collected once each
		// here.
		for (Iterator tit = tasks.values().iterator(); tit.hasNext(); ) {
			final ProfileTask task = (ProfileTask)tit.next();

			if (projectIds.contains(task.getId()) ||
					task.hasName() && externallyRefdVars.contains(task.getName()))
				task.collectVars(true, null, false, true);
		}

		// null list, caller shouldn't use it
		return null;
	}

	//---------------------------------------

	// copy and then alter the copy
	public final Profile cloneProfile(Profile profile, boolean copyTasks) {
		// The copy constructor gets a fresh id; the sticky setting and flags are then copied
		// across explicitly.
		Profile newProfile =
			new Profile(profile, allocateId());
		newProfile.setSticky(profile.isSticky());
		newProfile.setFlags(profile.getFlags());

		if (copyTasks) {
			for (int i = 0; i < 2; i++) {
				if (newProfile.hasContext(i) == false) continue;
				ProfileTask oldTask = getTaskById(newProfile.getTaskId(i));
				// Only anonymous tasks are copied, with fresh ids, so the clone never shares an
				// anonymous task with the original; a named task is shared by id.
				if (oldTask.hasName() == false) {
					// give new profile a new task
					ProfileTask newTask = oldTask.copy();
					newTask.setId(allocateId());
					newProfile.setTaskId(i, newTask.getId());
					addTaskToProject(newTask, -1);
				}
			}
		} else {
			// Without copying, both task slots are emptied to -1.
			newProfile.setTaskId(0, -1);
			newProfile.setTaskId(1, -1);
		}

		// Filed in the same project as the original; if the original is in none, -1 makes
		// addProfile file it nowhere.
		addProfile(newProfile, getProjectIndexForProfile(profile.getId()));

		return newProfile;
	}

	//---------------------------------------
	public final ImportResult importFileAsEntity(Context c, File file, int projectTarget) {
		// The file must hold one Task, or a SceneManager with exactly one task, and that task must
		// be named. Any other root tag, or a task that fails to build, ends as 1707.
		ImportResult result = new ImportResult();
		// Errors go in this order: unreadable file 1621, parse error 1490, a Task that fails to
		// build or any other root 1707, then a nameless task 1008.
		final String fileText = AppUtils.readText(file);

		if (fileText == null)
			result.errorCode = 1621;
		else {
			final AttributeBundle packed = new AttributeBundle(fileText);
			if (packed.hasError())
				result.errorCode = 1490;
			else {
				ProfileTask task = null;
				if (packed.getClassName().equals("Task")) {
					try {
						task = new ProfileTask(packed);
						if (task.needsRefresh()) task.resolveRefs(this);
					} catch (Exception ex) {
						Log.error("TD", "importTaskFromFile", ex);
					}
				}
				else if (packed.getClassName().equals("TaskerData")) {
					final SceneManager imported = new SceneManager(c);
					// The same 8-byte skip is made before every full-data load from a file or
					// asset here, then the file is loaded into a throwaway store in merge mode.
					packed.skipBytes(8);
					try {
						imported.loadFromPacked(packed, true);
						final int count = imported.getTaskCount();
						if (count == 0) {
							result.errorCode = 1064;
							result.detail = 476;
							task = null;
						} else if (count == 1) {
							// With exactly one task the only key of the throwaway store's map
							// gives its id.
							task = imported.getTaskById(((Integer)imported.tasks.keySet().iterator().next()).intValue());
						}
						else {
							result.errorCode = 589;
							result.detail = 476;
						}
					} catch (PackFormatException e) {
						result.errorCode = 1627;
						result.detail = e.code;
						task = null;
					}
				}
				else result.errorCode = 1707;

				if (result.isError() || task == null) {
					if (!result.isError())
						result.errorCode = 1707;
				}
				else {
					// Nameless tasks are refused; a named one goes through importTask, whose
					// result replaces this one.
					if (!task.hasName()) {
						result.errorCode = 1008;
						result.detail = 476;
					}
					else result = importTask(task, projectTarget);
				}
			}
		}
		return result;
	}

	public final ImportResult importProject(PackageManager pm, File file) {
		// Null or missing file paths and read failures all end with 725 at the bottom.
		final ImportResult result = new ImportResult();
		final SceneManager data = new SceneManager(context);
		Log.debug("TD", "read import data");
		if (file == null)
			Log.warn("TD", "importProject: null file path");
		else if (!file.exists())
			Log.warn("TD", "importProject: path doesn't exist: "+file);
		else if (data.readFromSdDir(file.getParentFile(), file.getName(), true, true)) {
			// Exactly one project is required: none gives 1064, more than one 589, and an existing
			// project name 1718.
			final int count = data.getProjectCount();
			if (count == 0) {
				result.errorCode = 1064;
				result.detail = 1047;
				return result;
			}
			if (count == 1) {
				final Project project = data.getProject(0);
				Log.debug("TD", "import project "+project.getName());
				if (!hasProjectNamed(project.getName())) {
					data.getTasksForProject(0);
					final Set taskIds = project.getTaskIdSet();
					final Set sceneNames = project.getSceneNameSet();
					final Set profileIds = project.getProfileIdSet();
					final Map taskIdMap = new HashMap();
					Log.debug("TD",
							"project contents: "+taskIds.size()+" tasks, "+project.getProfileIds().size()+" profiles, "
							+project.getSceneNames().size()+" scenes");
					// The item sets are fetched before clearAll empties the project, which is then
					// appended at projectIndex so the imports below file their items into it.
					project.clearAll();
					final int projectIndex = getProjectCount();
					addProject(project);

					for (Iterator it = taskIds.iterator(); it.hasNext(); ) {
						final int taskId = ((Integer)it.next()).intValue();
						Log.debug("TD", "handle task import: "+taskId);
						if (!data.hasTask(taskId)) {
							Log.warn("TD", "project refers to non-existent task ID "+taskId);
							result.errorCode = 529;
							break;
						}
						final ProfileTask task = data.getTaskById(taskId);
						final int oldId = task.getId();
						// importTask may reuse a same-named task of the same creation date or give
						// a fresh id; only ids that change go into taskIdMap.
						final ImportResult taskResult = importTask(task, projectIndex);
						if (!result.absorb(taskResult))
							break;
						final int newId = ((ProfileTask)taskResult.result).getId();
						// For example, task 5 in the file importing as 42 maps 5 to 42, and
						// profile slots and scene references to 5 are rewritten to 42 below.
						if (oldId != newId) {
							taskIdMap.put(oldId, newId);
							Log.debug("TD", "task ID remap: "+oldId+" -> "+newId);
						}
					}

					if (!result.isError()) {
						for (Iterator it = profileIds.iterator(); it.hasNext(); ) {
							final int profileId = ((Integer)it.next()).intValue();
							Log.debug("TD", "handle profile import: "+profileId);
							if (data.hasProfile(profileId)) {
								final Profile profile = data.getProfileById(profileId);
								// Profiles always get fresh ids here, and their task slots are
								// remapped through taskIdMap.
								profile.setIdAndOrigin(allocateId(), "impProj");
								profile.normalize();
								profile.finish();
								profile.remapTasks(taskIdMap);
								addProfile(profile, projectIndex);
								continue;
							}
							Log.warn("TD", "project refers to non-existing profile ID "+profileId);
							result.errorCode = 529;
							break;
						}
					}

					if (!result.isError()) {
						for (Iterator it = sceneNames.iterator(); it.hasNext(); ) {
							final String sceneName = (String)it.next();
							Log.debug("TD", "handle scene import"+sceneName);
							if (!data.hasScene(sceneName)) {
								Log.warn("TD", "project refers to non-existent scene "+sceneName);
								result.errorCode = 529;
								break;
							}
							final Scene scene = data.getSceneByName(sceneName);
							scene.remapTasks(taskIdMap);
							final ImportResult sceneResult = new ImportResult();
							// A scene name that already exists is an error 1069 for the whole
							// import.
							if (hasScene(scene.getName())) {
								sceneResult.errorCode = 1069;
								sceneResult.name = scene.getName();
							}
							else {
								addScene(scene, projectIndex);
								sceneResult.result = scene;
							}
							if (!result.absorb(sceneResult))
								break;
						}
					}

					// Everything filed into the new project so far is deleted with the project, so
					// a failed import leaves no partial project behind.
					if (result.isError()) {
						Log.warn("TD", "project import failed, tidy up");
						deleteProject(pm, projectIndex, true);
						return result;
					}
					dirty = true;
					return result;
				}
				result.errorCode = 1718;
				return result;
			}
			result.errorCode = 589;
			result.detail = 1047;
			return result;
		}
		result.errorCode = 725;
		return result;
	}

	public final ImportResult importSceneFile(File file, int projectTarget) {
		final ImportResult result = new ImportResult();
		final SceneManager data = new SceneManager(context);
		if (!file.exists()) {
			Log.warn("TD", "importSceneFromFile: path doesn't exist: "+file);
			result.errorCode = 725;
		}
		else if (data.readFromSdDir(file.getParentFile(), file.getName(), true, true)) {
			// Exactly one scene is required: none gives 1064, several give 589, a missing file 725
			// and a failed read 1707.
			final int count = data.getSceneCount();
			if (count == 0) {
				result.errorCode = 1064;
				result.detail = R.string.word_scene;
			}
			else if (count == 1) {
				// Includes hidden scenes, so a hidden scene can be imported too.
				final Scene scene = (Scene)data.getScenesSorted(-2, SortOrder.User, true).get(0);
				final String sceneName = scene.getName();
				if (sceneName == null) {
					result.errorCode = 1008;
					result.detail = R.string.word_scene;
				}
				else if (hasScene(sceneName)) {
					result.errorCode = 967;
					result.name = sceneName;
				}
				else {
					Map taskIdMap = null;
					final List importedIds = new LinkedList();
					// Each task the scene uses is imported. Ids that change are collected so the
					// scene can be remapped before it is added. A task missing from the file sets
					// 180; then, or when a task fails, the tasks added so far are removed and
					// the scene is not added.
					for (Iterator it = scene.getTaskIds(true).iterator(); it.hasNext(); ) {
						final int taskId = ((Integer)it.next()).intValue();
						if (data.hasTask(taskId)) {
							final ProfileTask task = data.getTaskById(taskId);
							Log.debug("TD", "try task import: "+taskId);
							// a task of the same name and date replaces the user's in place, so it
							// is no import to undo
							final boolean replaces = task.hasName() && hasTaskNamed(task.getName());
							final ImportResult taskResult = importTask(task, projectTarget);
							if (taskResult.isError()) {
								Log.debug("TD", "task err");
								result.absorb(taskResult);
								break;
							}
							// importTask always sets the id on the object it is given, so this is
							// the task's id in this store.
							final int newId = task.getId();
							if (newId != taskId) {
								if (taskIdMap == null)
									taskIdMap = new HashMap();
								Log.debug("TD", "remapped task ID: "+taskId+" -> "+newId);
								taskIdMap.put(taskId, newId);
							}
							if (!replaces)
								importedIds.add(Integer.valueOf(newId));
							continue;
						}
						result.errorCode = 180;
						break;
					}
					if (result.isError()) {
						for (Iterator iit = importedIds.iterator(); iit.hasNext(); )
							deleteTask(((Integer)iit.next()).intValue());
					}
					else {
						if (taskIdMap != null)
							scene.remapTasks(taskIdMap);
						addScene(scene, projectTarget);
						result.result = scene;
					}
				}
			}
			else {
				result.errorCode = 589;
				result.detail = R.string.word_scene;
			}
		}
		else
			result.errorCode = 1707;
		return result;
	}

	//---------------------------------------
	private ImportResult importTask(ProfileTask task, int projectTarget) {
		// Three cases: a name held by a task with the same creation date replaces that task under
		// its id; the same name with another date fails with 967; an anonymous or new-named task
		// gets a fresh id and is filed. The task is returned as the result in every case.
		final ImportResult result = new ImportResult();
		boolean addNewTask = false;

		if (task.hasName()) {
			final String taskName = task.getName();

			if (hasTaskNamed(taskName)) {
				// task name already exists, overwrite if creation date same
				final ProfileTask existingTask = getTaskByName(taskName);
				if (existingTask.getCreationDate() == task.getCreationDate()) {
					Log.debug("TD", "same creation date, overwrite existing task");
					final int existingTaskId = existingTask.getId();
					// The replacing task takes over the id, so profile and scene references to it
					// stay valid, and its project membership and name index entry are unchanged.
					task.setId(existingTaskId);
					tasks.put(Integer.valueOf(existingTaskId), task);
					dirty = true;
				}
				else {
					result.errorCode = 967;
					result.name = taskName;
					// On a clash the task carries the existing task's id but is not added, so
					// callers reading its id see the clashing task.
					task.setId(getTaskByName(taskName).getId());
				}
			}
			else
				addNewTask = true;
		}
		else
			addNewTask = true;

		if (addNewTask) {
			task.setId(allocateId());
			addTaskToProject(task, projectTarget);
		}
		result.result = task;
		return result;
	}

	//---------------------------------------

	static private void partitionEnabledProfiles(List profiles,
			List enabled,
			List disabled) {
		// Splits by isActive, keeping input order.
		for (Iterator it= profiles.iterator(); it.hasNext(); ) {
			final Profile profile = (Profile)it.next();
			if (profile.isActive())
				enabled.add(profile);
			else
				disabled.add(profile);
		}
	}

	//---------------------------------------
	private boolean loadFromAsset(Context c, String fileName) {
		boolean loadSuccess = true;
		synchronized (dataLock) {
			// The data is cleared first, so a failed read leaves this instance empty; getStatic
			// then drops it.
			clearAll(false);

			AttributeBundle packed = null;
			try {
				packed = new AttributeBundle(c.getAssets().open(fileName));
			}
			catch (Exception er) {
				Log.error("TD", "readAsset", er);
			}

			if (packed == null) {
				Log.error("TD", "readAsset: null packed object");
				loadSuccess = false;
			}
			else if (packed.hasError()) {
				Log.error("TD", "readAsset: packed xml string error");
				loadSuccess = false;
			}
			else {
				packed.skipBytes(8);
				// Exceptions from loadFromPacked are not caught here; dirty is cleared because the
				// asset is the saved state.
				loadFromPacked(packed, false);
				dirty = false;
			}
		}
		return loadSuccess;
	}

	public static final SceneContext getPassive(final Context c) {
		return getPassiveInstance(c);
	}

	public static final SceneManager getPassiveInstance(final Context c) {
		// Loads the slot on first use, so the result can be null only when that load failed.
		return getStatic(InstanceType.Passive, c, true);
	}

	public static final SceneManager getActiveInstance(final Context c) {
		return getStatic(InstanceType.Active, c, true);
	}

	public static final SceneContext getActive(final Context c) {
		return getActiveInstance(c);
	}

	//---------------------------------------
	private void clearAll(boolean clearProfileRefs) {
		// Profiles are unlinked before the maps are emptied when requested, as readFromSdDir and
		// reset ask.
		if (clearProfileRefs) {
			for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
				Profile p = (Profile)it.next();
				p.unlinkPrimary();
				p.unlinkSecondary();
			}
		}
		profiles.clear();
		tasks.clear();
		usedVariableIds.clear();
		profileTaskIds.clear();
		profileVariableIds.clear();
		scenes.clear();
		projects.clear();
		taskNameToId.clear();
		// Left dirty; the loaders that follow a clear with a complete load set it back to false.
		dirty = true;
	}

	//---------------------------------------

	public static File getCapabilitiesFile(String fileName) {
		File file = null;

		File dir = IntentPortal.getMetaDir();
		if (dir == null)
			Log.debug("TD", "not writing capabilities, no SD dir");
		else {

			// An existing file is always overwritten; null is returned when there is no meta dir
			// or the write fails.
			file = new File(dir, fileName);
			StringBuilder sb = new StringBuilder();
			sb
				.append("<capabilities")
				.append(">\n");

			StateRegistry.writeStateTags(sb);
			EventSpecs.appendEventIndex(sb);
			ActionSpecs.writeUnavailableActions(sb);

			sb
				.append("</capabilities")
				.append(">");
			if ( AppUtils.writeText(sb.toString(), file, false) == false )
				file = null;
		}
		return file;
	}

	//==============================================

	public static ProfileTask newTempTask() {
		// The id is one above the new counter value, so the first call returns a task with id -2.
		final int taskId = --lastTempTaskId;
		return new ProfileTask(taskId+1);
	}

	public static boolean isTempId(int id) {
		// -1 is the no-id value and not temporary; -2 and below are temp ids, replaced by
		// addTaskToProject.
		return (id < -1);
	}

	public static boolean isPasswordCrypt() {
		return CryptKeys.check("!(%)(DJJJ!!", "PASSPHRASE_PLACEHOLDER", "PBBXbfwTD6Rje310AlgZRV-GBJ-NjyfUAK", 10);
	}

	public static int getVersion() {
		return 1;
	}

	static public File getBackupDir() {
		File backupDir = null;
		final File sdRoot = AppUtils.getSdRoot();
		if (sdRoot == null)
			Log.warn("TD", "failed to get backup dir, no SD card");
		else {
			final File root = new File(sdRoot, "autobackups");
			if (AppUtils.mkdirs(root))
				backupDir = root;
		}
		return backupDir;
	}

	//----------------------------------------
	// pack
	//----------------------------------------

	@Override
	public final AttributeBundle serialize(int flags) {
		// Tasks and profiles are always written, projects and scenes only when present;
		// loadFromPacked skips the reserved dvi and tv attributes and the nid tag when reading
		// back.
		final AttributeBundle packed = new AttributeBundle("TaskerData", 1);
		packed.setReserved(new String[]{"dvi", "tv"});
		packed.setAttr("tv", "4.0u1");
		packed.setAttr("dvi", String.valueOf(1));

		packed.writeMap("task",	  tasks, flags);
		packed.writeMap("prof",	  profiles, flags);
		if (projects.size() > 0)
			packed.writeList("proj", projects, flags);
		if (scenes.size() > 0)
			packed.writeMap ("scene", scenes, flags);

		return packed;
	}

	//---------------------------------------
	public final void deleteScene(String name) {
		// The scene must exist; an unknown name throws NullPointerException at the task loop.
		final Scene scene = (Scene)scenes.remove(name);
		for (Iterator pit = projects.iterator(); pit.hasNext(); ) {
			((Project)pit.next()).removeScene(name);
		}

		// remove anonymous tasks of the scene
		for (Iterator tit = scene.getTaskIds(true).iterator(); tit.hasNext(); ) {
			final int taskId = ((Integer)tit.next()).intValue();
			// Anonymous tasks of the scene go through deleteTask, which also clears references
			// from profiles and other scenes; named tasks are kept.
			if (hasTask(taskId) && getTaskById(taskId).hasName() == false)
				deleteTask(taskId);
		}

		dirty = true;
	}

	//---------------------------------------
	public final void deleteProfile(int id){

		// The profile must exist; it is unlinked before its tasks and its map entry go.
		final Profile profile = (Profile)profiles.get(Integer.valueOf(id));
		profile.unlinkPrimary();
		profile.unlinkSecondary();

		// remove anonymous tasks of the profile
		final int taskIds[] = profile.getTaskIds();
		for (int i = 0; i < taskIds.length; i++) {
			// Anonymous tasks are removed with deleteTaskInternal, which leaves references in
			// other profiles and scenes as they are.
			if (getTaskById(taskIds[i]).hasName() == false)
				deleteTaskInternal(taskIds[i]);
		}

		profiles.remove(Integer.valueOf(id));
		for (Iterator it = projects.iterator(); it.hasNext(); )
			((Project)it.next()).removeProfile(id);
		dirty = true;
	}

	//---------------------------------------

	public final String getAsXmlString(int flags) {
		// Flag 1 is always added for serialize, while toXml gets the caller's flags unchanged.
		// With flag 4 the CryptKeys reset runs even when serialize throws. A failure returns
		// null.
		AttributeBundle packed = null;
		try {
			packed = serialize(flags | 1);
		} catch (Exception e) {
			Log.error("TD", "getAsXMLString", e);
		}
		finally {
			if ((flags & 4) > 0)
				CryptKeys.reset("!(%)(DJJJ!!");
		}
		return (packed == null ? null : packed.toXml(flags));
	}

	//----------------------------------------

	public final Profile newProfile() {
		// The new profile has a fresh id but is not stored; the caller must addProfile it.
		return new Profile(context, allocateId());
	}

	@Override
	public final boolean isSceneNamed(String name) {
		// The scene must exist; an unknown name throws NullPointerException.
		final Scene scene = (Scene)scenes.get(name);
		return scene.hasName();
	}

	@Override
	public final Scene copyScene(String name) {
		final Scene scene = (Scene)scenes.get(name);
		// The copy is not stored in this manager.
		return scene.copy();
	}

	public final boolean isDirty() {
		return dirty;
	}

	public final void markDirty() {
		dirty = true;
	}

	//----------------------------------------

	public final boolean hasLocationProfile(int taskType) {
		// True as soon as any profile has a context of type 3.
		for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
			final Profile profile = (Profile)it.next();
			if (profile.hasContextType(3))
				return true;
		}
		return false;
	}

	//----------------------------------------

	public final int getTaskIdByName(String name) {
		// -1 for a name not in the index, including any anonymous task.
		return (isTaskNameUsed(name) ? getTaskByName(name).getId() : -1);
	}

	public final ArrayList getTasksForProject(int projectTarget) {
		ArrayList macros = new ArrayList();

		final Collection taskIds;
		// With -2 every task is listed, anonymous ones included, unlike getTaskList; a project id
		// not in tasks adds a null entry.
		if (projectTarget == -2)
			taskIds = tasks.keySet();
		else
			taskIds = ((Project)projects.get(projectTarget)).getTaskIds();

		for (Iterator it = taskIds.iterator(); it.hasNext(); ) {
			int taskId = ((Integer)it.next()).intValue();

			macros.add(tasks.get(Integer.valueOf(taskId)));
		}
		return macros;
	}

	public final void deleteAnonymousProfiles() {
		final Set toDel = new HashSet();
		// Profiles that only use tasks and are disabled are gathered first, then deleted after the
		// loop, since deleteProfile changes the map being iterated.
		for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
			final Profile profile = (Profile)it.next();

			if (profile.isUsingTasksOnly() && !profile.isEnabled())
				toDel.add(profile.getId());
		}
		for (Iterator it = toDel.iterator(); it.hasNext(); )
			deleteProfile(((Integer)it.next()).intValue());
	}

	//----------------------------------------

	public final int getProjectIndexForProfile(int profileId) {

		int i=0;
		// The first project holding the profile wins; -1 when no project holds it.
		for (Iterator it = projects.iterator(); it.hasNext(); i++) {
			Project p = (Project)it.next();
			if (p.containsProfile(profileId)) return i;
		}
		return -1;
	}

	@Override
	public final int getProjectIndexForTask(int taskId) {

		int i=0;
		for (Iterator it = projects.iterator(); it.hasNext(); i++) {
			Project p = (Project)it.next();
			if (p.containsTask(taskId)) return i;
		}
		return -1;
	}

	//----------------------------------------

	public final int getProfileCount() {
		return profiles.size();
	}

	public final List getEnabledProfiles() {
		final List enabledProfiles = new ArrayList();
		// Enabled profiles in map order.
		for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
			final Profile profile = (Profile)it.next();
			if (profile.isEnabled())
				enabledProfiles.add(profile);
		}
		return enabledProfiles;
	}

	//----------------------------------------

	public final boolean isTaskInEnabledContext(int taskId) {
		for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
			Profile profile = (Profile)it.next();
			// Only locked profiles are checked, in both task slots.
			if (profile.isLocked() &&
				    (profile.getTaskId(0) == taskId || profile.getTaskId(1) == taskId))
				return true;
		}

		return false;
	}

	//----------------------------------------

	public final List getVariablesForType(int tType) {
		List vars = new ArrayList();
		for (Iterator it = sortProfiles(null, tType).iterator(); it.hasNext(); ) {
			final Profile profile = (Profile)it.next();
			ProfileContext v = profile.getContext(tType);
			// Keeps only contexts whose own type equals tType, in sortProfiles order.
			if (v.getType() == tType) vars.add(v);
		}
		return vars;
	}

	public final List getVariableNames(int c) {
		List /* String */ names = new ArrayList();
		// Names come from named type 3 contexts, without duplicates, in first-seen order.
		for (Iterator varIt = getVariablesForType(3).iterator(); varIt.hasNext(); ) {
			ProfileContext v = (ProfileContext)varIt.next();
			if (v.isNamed()) {
				String vName = v.getVarName();
				if (names.contains(vName) == false)
					names.add(vName);
			}
		}
		return names;
	}

	//----------------------------------------

	public final int getProjectCount() {
		return projects.size();
	}

	@Override
	public final String getProjectName(int projectTarget) {
		return ((Project)projects.get(projectTarget)).getName();
	}

	public final List getProjects() {
		// The live list is returned, so changes made through it affect this store without setting
		// dirty.
		return projects;
	}

	public final Project getProject(int index) {
		return (Project)projects.get(index);
	}

	public final List /* Profile */ getProfilesForProject(int projectTarget) {
		List profilesSubset = new ArrayList();
		if (projectTarget == -2) {
			// all
			for (Iterator it = profiles.values().iterator(); it.hasNext(); )
				profilesSubset.add(it.next());
		} else {
			// Ids in the project that match no profile add null entries, after getProfileById logs
			// a warning.
			for (Iterator it = ((Project)projects.get(projectTarget)).getProfileIds().iterator(); it.hasNext(); )
				profilesSubset.add(getProfileById(((Integer)it.next()).intValue()));
		}
		return profilesSubset;
	}

	//----------------------------------------

	public final void resetProfileEditState() {
		// Unlocks every profile, task and scene; applyLocks sets locks again from the locked
		// containers.
		for (Iterator pIt = profiles.values().iterator(); pIt.hasNext(); )
			((Profile)pIt.next()).setLocked(false);

		for (Iterator mIt = tasks.values().iterator(); mIt.hasNext(); )
			((ProfileTask)mIt.next()).setLocked(false);

		for (Iterator sit = scenes.values().iterator(); sit.hasNext(); )
			((Scene)sit.next()).setLocked(false);
	}

	//----------------------------------------

	public final void removeOrphanAnonymousTasks() {
		final Set usedIds = new HashSet();

		// Collects every anonymous task id used by a profile slot or a scene; named tasks are
		// never removed here.
		for (Iterator pit = profiles.values().iterator(); pit.hasNext(); ) {
			final Profile profile = (Profile)pit.next();
			for (int i : profile.getTaskIds()) {
				final ProfileTask task = getTaskById(i);
				if (task != null && task.hasName() == false)
					usedIds.add(i);
			}
		}
		for (Iterator sit = scenes.values().iterator(); sit.hasNext(); ) {
			final Scene scene = (Scene)sit.next();
			for (Iterator tit = scene.getTaskIds(false).iterator(); tit.hasNext(); ) {
				final int taskId = ((Integer)tit.next()).intValue();
				final ProfileTask task = getTaskById(taskId);
				if (task != null && task.hasName() == false)
					usedIds.add(taskId);
			}
		}

		List delTasks = null;
		// Unused anonymous ids are gathered first and deleted after the loop, since deleteTask
		// changes the tasks map.
		for (Iterator tit = tasks.values().iterator(); tit.hasNext(); ) {
			final ProfileTask task = (ProfileTask)tit.next();
			if (task.hasName() == false && usedIds.contains(task.getId()) == false) {
				if (delTasks == null)
					delTasks = new ArrayList();
				delTasks.add(Integer.valueOf(task.getId()));
			}
		}

		if (delTasks != null) {
			for (Iterator dit = delTasks.iterator(); dit.hasNext(); ) {
				final int delTaskId = ((Integer)dit.next()).intValue();
				Log.debug("TD", "removing orphan anonymous task "+delTaskId);
				deleteTask(delTaskId);
			}
		}
	}

	//----------------------------------------

	public final boolean toggleProjectLocked(int projectIndex) {
		final Project project = getProject(projectIndex);
		// Returns the state after the toggle.
		project.setLocked(!project.isLocked());
		dirty = true;
		return project.isLocked();
	}

	public final int getProjectItemCount(int projectIndex) {
		return ((Project)projects.get(projectIndex)).getItemCount();
	}

	public final boolean hasAnyEnabledTaskVariable() {
		// usedVariableIds holds whatever recalcPlaVariables or rebuildTaskIdIndex put there last,
		// so the answer depends on which of them ran.
		for (Iterator it = ActionSpecs.getZoomActionCodes().iterator(); it.hasNext(); ) {
			if (isVarUsed(((Integer)it.next()).intValue())) return true;
		}
		return false;
	}

	//----------------------------------------

	public final void loadFromBundle(String data, Bundle bundle) {
		// Unlike the file loaders, nothing is cleared first, so the bundle's items are added to
		// the data already held.
		final AttributeBundle packed = new AttributeBundle(bundle);

		if (packed.hasError())
			Log.error("TD", "fromBundle: "+data+": packed bundle string error");
		else
			loadFromPacked(packed, false);
	}

	public final void loadFromXmlString(String data, String xml) {
		// As with the bundle, items are added to current data; a PackFormatException is logged and
		// the items read before it stay.
		final AttributeBundle packed = new AttributeBundle(xml);

		if (packed.hasError()) {
			Log.error("TD", "fromXMLString: "+data+": packed xml string error");
		}
		else {
			try {
				loadFromPacked(packed, false);
			}
			catch (PackFormatException e) {
				Log.error("TD", "fromXMLString: "+e);
			}
		}
	}

	//----------------------------------------

	public final void addProfile(final Profile profile, int projectTarget) {
		if (profile == null)
			Log.error("TD", "addProfile: called with null profile, project "+projectTarget);
		else {
			final int id = profile.getId();
			// A profile with the same id is replaced; a negative projectTarget stores it without
			// filing it.
			profiles.put(Integer.valueOf(id), profile);

			if (projectTarget >= 0)
				((Project)projects.get(projectTarget)).addProfile(id);
			dirty = true;
		}
	}

	public final void resetEditDate(Entity item) {
		if (item == null) {
			Log.warn("TD", "resetEntityEditDate: null entity");
			return;
		}
		item.resetEditDate();

		dirty = true;
	}

	public final void addEntity(Entity item, int projectTarget) {
		// Each item is filed into project 0 whatever projectTarget is, so that project must exist;
		// createWithProject adds its project first for this.
		switch (item.getType()) {
		case Profile :
			addProfile((Profile)item, 0);
			break;
		case Task :
			addTaskToProject((ProfileTask)item, 0);
			break;
		case Scene :
			addScene((Scene)item, 0);
			break;
		default :
			Log.error("TD", "addEntity: bad type: " + item.getType());
		}
	}

	// fromSdDir: profiles get new IDs from 9999 upwards, projects are remapped to them
	public final void loadFromPacked(AttributeBundle packed, boolean fromSdDir) {

		// Reserved attributes are skipped so they are not read as data objects below.
		packed.skipTag("dvi");
		packed.skipTag("tv");
		packed.skipTag("nid");

		// projects
		for (int i=0;;i++) {

			String projIndexTag = AttributeBundle.indexedKey("proj", i);
			if (! packed.has(projIndexTag)) break;

			Project project =
				new Project(packed.getBundle(projIndexTag));
			projects.add(project);
			packed.skipTag(projIndexTag);

			Log.debug("TD", "added project: "+project.getName());
		}
		Log.debug("TD", "found "+projects.size()+" projects");

		final Set refTags = packed.getChildNames();
		// Children are sorted by name, so ids handed out below follow that order.
		AttributeBundle.sortNames(refTags);

		Map /* int, int */ oldProf = null;
		int nextProfileId = 9999;
		boolean taskParamsChanged = false;
		for (Iterator rt = refTags.iterator(); rt.hasNext(); ) {
			String rootName = (String)rt.next();
			AttributeBundle root = packed.getBundle(rootName);
			if (root.isTag("Task")) {
				ProfileTask task = new ProfileTask(root);
				addTaskToProject(task, -1);
				if (task.needsRefresh()) taskParamsChanged = true;
			}
			else if (root.isTag("Profile")) {
				if (fromSdDir) {
					if (oldProf == null)
						oldProf = new HashMap();
					// In SD mode each file profile id maps to the next id from 9999; with two
					// profiles in sorted order the first becomes 9999 and the second 10000.
					oldProf.put(
						Integer.valueOf(root.getIntAttr("id")),
						Integer.valueOf(nextProfileId));
				}

				Profile profile = new Profile(context, root, fromSdDir ? nextProfileId++ : -1);

				// Profiles without valid contexts are dropped, though their id mapping stays in
				// oldProf.
				if (profile.countContexts() > 0) {
					addProfile(profile, -1);

					for (int i=0; i < profile.getSlotCount(); i++) {
						int type = profile.getContextTypeAt(i);
						// Codes of type 7 contexts feed isEventCodeUsed, and state ids of types 4
						// to 6 feed isVarInProfileDeleted; these sets are only filled here.
						if (type == 7)
							profileTaskIds.add(((TaskEvent)profile.getContextAt(i)).getCode());
						else if (type == 4 || type == 5 || type == 6)
							profileVariableIds.add(((StateContext)profile.getContextAt(i)).getStateId());
					}
				}
				else Log.warn("TD", "dropping profile with no valid contexts: "+profile.getLabel());
			}
			else if (root.isTag("Scene")) {
				addScene(new Scene(root), -1);
			}
			else {
				Log.warn("TD", "unpack: bad object class: "+root.getClassName());
			}
		}

		// replace profile ids in projects if merging
		if (fromSdDir && oldProf != null)
			for (Iterator pit = projects.iterator(); pit.hasNext(); ) {
				final Project project = (Project)pit.next();
				for (Iterator nit = oldProf.entrySet().iterator(); nit.hasNext(); ) {
					Map.Entry e = (Map.Entry)nit.next();
					project.replaceProfile(((Integer)e.getKey()).intValue(),
										   ((Integer)e.getValue()).intValue());
				}
			}

		// process any x-refs
		if (taskParamsChanged) notifyTasksLoaded();

		// Runs after all objects and references are in place, then the load counts as clean.
		validateReferences();

		dirty = false;
	}

	//----------------------------------------

	public final void addProject(Project p) {
		projects.add(p);
		dirty = true;
	}

	public final void moveProject(int fromIndex, int toIndex) {
		// toIndex counts positions after the removal: moving 0 to 2 in [A, B, C] gives [B, C, A].
		final Project project = (Project)projects.remove(fromIndex);
		projects.add(toIndex, project);
		dirty = true;
	}

	public final void renameProject(int projectIndex, String name) {
		((Project)projects.get(projectIndex)).setName(name);
		dirty = true;
	}

	public final void setProjectProfileSort(int projectIndex, ProfileType sortType) {
		((Project)projects.get(projectIndex)).setProfileSort(sortType);
		dirty = true;
	}

	public final void setProjectIcon(int projectIndex, Attribute icon) {
		((Project)projects.get(projectIndex)).setIcon(icon);
		dirty = true;
	}

	public final void setProjectSceneSort(int projectIndex, SortOrder sortOrder) {
		((Project)projects.get(projectIndex)).setSceneSort(sortOrder);
		dirty = true;
	}

	public final void deleteProject(PackageManager pm, int projectIndex, boolean deleteContents) {
		// tasks also used by profiles of other projects are kept
		final Set sharedTaskIds = new HashSet();
		if (deleteContents) {
			// Shared tasks are found before the project is removed, since
			// getProjectIndexForProfile must still see it at projectIndex; task 8 used by a
			// profile in another project is kept and refiled.
			for (Iterator it = ((Project)projects.get(projectIndex)).getTaskIds().iterator(); it.hasNext(); ) {
				final int taskId = ((Integer)it.next()).intValue();
				for (Iterator pit = getProfilesUsingTask(taskId).iterator(); pit.hasNext(); ) {
					if (getProjectIndexForProfile(((Integer)pit.next()).intValue()) != projectIndex)
						sharedTaskIds.add(taskId);
				}
			}
		}

		final Project removed = (Project)projects.remove(projectIndex);
		// Kept items go to the project that is first after the removal; with none left they stay
		// unfiled.
		final Project first = projects.isEmpty() ? null : (Project)projects.get(0);
		for (Iterator it = removed.getProfileIds().iterator(); it.hasNext(); ) {
			final int profileId = ((Integer)it.next()).intValue();
			// Profiles go first, and with them their anonymous tasks through deleteProfile.
			if (deleteContents)
				deleteProfile(profileId);
			else if (first != null)
				first.addProfile(profileId);
		}
		for (Iterator it = removed.getTaskIds().iterator(); it.hasNext(); ) {
			final int taskId = ((Integer)it.next()).intValue();
			// Kept tasks go to the new first project; with deleteContents off and no project left,
			// items stay in the maps unfiled.
			if (deleteContents && !sharedTaskIds.contains(taskId))
				deleteTask(taskId);
			else if (first != null)
				first.addTask(taskId);
		}
		for (Iterator it = removed.getSceneNames().iterator(); it.hasNext(); ) {
			final String sceneName = (String)it.next();
			if (deleteContents)
				deleteScene(sceneName);
			else if (first != null)
				first.addScene(sceneName);
		}
		dirty = true;
	}

	//----------------------------------------

	public final void addScene(Scene s, int projectTarget) {
		// A scene with the same name is replaced; a negative projectTarget files it nowhere.
		scenes.put(s.getName(), s);
		if (projectTarget >= 0)
			((Project)projects.get(projectTarget)).addScene(s.getName());
		dirty = true;
	}

	//----------------------------------------

	public final void renameScene(Scene scene, String newName) {
		// Projects, task arguments and the element values of the other scenes are updated by text,
		// and the scene is rekeyed last.
		String oldName = scene.getName();

		for (Iterator it = projects.iterator(); it.hasNext(); ) {
			Project p = (Project)it.next();
			// Only projects where removeScene found the old name get the new one.
			if (p.removeScene(oldName) != -1)
				p.addScene(newName);
		}

		// change actions
		for (Iterator tit = tasks.values().iterator(); tit.hasNext(); ) {
			final ProfileTask task = (ProfileTask)tit.next();
			for (Iterator ait = task.getParams().iterator(); ait.hasNext(); ) {
				final Param param = (Param)ait.next();
				// Every action of every task gets both names through Param.replaceText.
				param.replaceText(oldName, newName);
			}
		}

		// update elements of the other scenes
		for (Iterator sit = scenes.values().iterator(); sit.hasNext(); ) {
			Scene acScene = (Scene)sit.next();
			// The renamed scene itself is skipped; its own name changes at the end.
			if (acScene.getName().equals(oldName)) continue;
			acScene.updateElementValue(oldName, newName);
		}

		// fix map key
		scenes.remove(oldName);
		scene.setName(newName);
		scenes.put(newName, scene);
		dirty = true;
	}

	//----------------------------------------

	public final void addTask(ProfileTask task) {
		addTaskToProject(task, -1);
	}

	public final void addTaskToProject(ProfileTask task, int projectTarget) {
		// Ids -1 and temp ids get a fresh id; any other id is kept and replaces a task already
		// stored under it.
		if (task.getId() == -1)
			task.setId(allocateId());
		else if (isTempId(task.getId()))
			task.setId(allocateId());

		final int id = task.getId();
		tasks.put(Integer.valueOf(id), task);

		if (task.hasName()) {
			String name = task.getName();
			// A clash only logs; the index is then pointed at this task, so the older task of that
			// name can no longer be found by name.
			if (taskNameToId.containsKey(name) && ((Integer)(taskNameToId.get(name))).intValue() != id)
				Log.error("TD", "addTask: task name "+name+" tID "+id+" conflicts with tID "+taskNameToId.get(name));

			taskNameToId.put(task.getName(), task.getId());

			// Only named tasks are filed; an anonymous task stays out of projects whatever
			// projectTarget is.
			if (projectTarget >= 0)
				((Project)projects.get(projectTarget)).addTask(id);
		}
		dirty = true;
	}

	//----------------------------------------

	// copy the slot of the context to the other profiles with a context of the same name
	public final void syncContext(ProfileContext scv) {
		String sId = scv.getVarName();

		for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
			final Profile p = (Profile)it.next();

			if (p.hasContextType(scv.getType())) {
				final ProfileContext ac = p.getContext(scv.getType());
				// Contexts are matched by type and variable name; the source is skipped by
				// identity, and only the one context of that type per profile is checked.
				if (ac != scv && ac.isNamed() && ac.getVarName().equals(sId))
					ac.setSlot(scv.getSlot());
			}
		}
	}

	//----------------------------------------

	// recollect the action codes used by the tasks of enabled (or all) profiles
	public final void recalcPlaVariables(boolean collectAll) {
		Log.debug("TD", "recalcPLAS");

		// Cleared and refilled, so the set reflects only the profiles seen now; rebuildTaskIdIndex
		// writes to the same set.
		usedVariableIds.clear();

		if (profiles != null) {
			Collection collection = profiles.values();
			if (collection != null) {
				for (Iterator pit = collection.iterator(); pit.hasNext();) {
					final Profile profile = (Profile)pit.next();
					if (collectAll || profile.isEnabled()) {
						// Every id in a profile's slots must name an existing task, since
						// getTaskById returns null for others.
						final int cbTypes[] = profile.getTaskIds();
						for (int i = 0; i < cbTypes.length; i++)
							collectTaskIds(getTaskById(cbTypes[i]), usedVariableIds);
					}
				}
			}
		}

		Log.debug("TD", "recalcPLAS done");
	}

	//----------------------------------------

	public final boolean hasWidgetInScenes(final int projectTarget, WidgetType elementType) {
		// Includes hidden scenes.
		List sceneList = getScenes(projectTarget, true);
		for (Iterator sit = sceneList.iterator(); sit.hasNext(); )
			if (((Scene)sit.next()).hasElementOfType(elementType)) return true;

		return false;
	}

	//----------------------------------------

	// write the data, make an auto backup if enabled, then make this the active data
	public final boolean autoBackup(
		final Activity c,
		final SharedPreferences aPrefs,
		final Resources r, final long backupUpdateTime, boolean force) {

		boolean saveSuccess;

		// Locks are taken in this order: the Passive instance lock, then dataLock, released before
		// the Active instance lock is taken, as getStatic holds an instance lock while it loads
		// under dataLock. Any other path that holds more than one of them must take them in the
		// same order, or two threads can deadlock. The nested calls to checkRemote and
		// removeStatic take locks this thread already holds, which Java monitors allow.
		synchronized (instanceLocks[InstanceType.Passive.ordinal()]) {
			synchronized (dataLock) {
				saveSuccess = true;
				try {
					// Taken before checkRemote runs, because a successful write there clears
					// dirty.
					boolean backupDirty = dirty || force;

					final String fileText =
						checkRemote(c, "autobackup.xml", Boolean.valueOf(force));

					// No text with nothing to save counts as success; no text while data was dirty
					// or forced shows a message and fails.
					if (fileText == null) {
						if (backupDirty) {
							AppUtils.showMessage(c, 928);
							saveSuccess = false;
						}
					}
					else {
						final long nowTime = System.currentTimeMillis();
						// The start stamp uses backupUpdateTime, or now when it is -1, and the end
						// stamp is now; the directory name joins them with a dash.
						Calendar d = FileStamps.toCalendar(backupUpdateTime == -1L ? System.currentTimeMillis() : backupUpdateTime);
						final String startDts =
							FileStamps.formatDate(d) + "." +
							FileStamps.formatTime(d, true);
						Calendar dEnd = FileStamps.toCalendar(nowTime);
						String endDts =
							FileStamps.formatDate(dEnd) + "." +
							FileStamps.formatTime(dEnd, true);

						final PackageManager pm = c.getPackageManager();
						File backupDir = null;

						// backups are off for a zero period
						final int backupIndex = aPrefs.getInt("lph", 0);
						if (backupIndex > 0) {
							File root = getBackupDir();

							Log.debug("TD", "auto-backups required (index period "+backupIndex+"), prepare dir");

							if (root == null) {
								Log.warn("TD", "failed to write auto-backup data, no SD card");
							}
							else {
								// Old backups are pruned before the new directory is made, so the
								// new one is never deleted in the same call.
								deleteOldBackups(r, root, backupIndex);

								File createDir = new File(root, startDts+"-"+endDts);
								if (AppUtils.mkdirs(createDir)) {
									Log.debug("TD", "created backup dir "+createDir);
									backupDir = createDir;
								}
							}
						}

						if (backupDir != null) {
							Log.debug("TD", "have dir");
							final File backupFile = new File(backupDir, "userbackup.xml");
							Log.debug("TD", "stringtofile");
							// The backup file gets the same text just written to the device file;
							// a listener, if installed, is told where it is.
							AppUtils.writeText(fileText, backupFile, false);
							Log.debug("TD", "sent string");
							if (IntentPortal.hasAutoBackupListener(pm)) {
								Log.debug("TD", "send backup ready broadcast");
								IntentPortal.sendAutoBackupReady(c, backupFile);
							}
						}
					}
				} catch (OutOfMemoryError e) {
					AppUtils.showError(c, 500);
					saveSuccess = false;
				}
			}

			// Only after a successful save does this instance become the Active one and the
			// Passive slot get emptied.
			if (saveSuccess) {
				synchronized (instanceLocks[InstanceType.Active.ordinal()]) {
					Log.debug("TD", "this -> active");
					setStatic(InstanceType.Active, this);
					Log.debug("TD", "remove passive");
					removeStatic(InstanceType.Passive, true);
				}
			}
		}
		return saveSuccess;
	}

	//----------------------------------------

	public final boolean readDeviceFile(Context c, String deviceFile) {
		boolean loadSuccess;
		synchronized (dataLock) {
			// Cleared first, so a failed read leaves this instance empty and getStatic drops it.
			clearAll(false);

			AttributeBundle packed = null;
			try {
				packed = new AttributeBundle(c.openFileInput(deviceFile));
			}
			catch (Exception er) {
				Log.error("TD", "readDevice", er);
			}

			if (packed == null) {
				Log.error("TD", "readDevice: null packed object");
				loadSuccess = false;
			}
			else if (packed.hasError()) {
				Log.error("TD", "readDevice: packed xml string error");
				loadSuccess = false;
			}
			else {
				loadFromPacked(packed, false);
				loadSuccess = true;
				dirty = false;
			}
		}
		return loadSuccess;
	}

	//----------------------------------------
	// read & import
	//----------------------------------------

	// clearData: a missing dir or file is a failure
	public final boolean readFromSdDir(File dir, String dumpName, boolean clearData, boolean mergeProjects) {
		// Existing data is cleared only once the file is known to exist. With clearData off, a
		// missing dir or file returns true and leaves the data untouched. CryptKeys.reset runs
		// after every load attempt on a well-formed file.
		boolean loadSuccess = true;

		synchronized (dataLock) {

			try {
				if (dir == null) {
					Log.error("TD", "readSD: null dir");
					if (clearData)
						loadSuccess = false;
				}
				else {

					final File file = new File(dir, dumpName);

					if (file.exists()) {
						// clearAll(true) unlinks the old profiles before emptying; it runs only
						// once the file is known to exist.
						clearAll(true);
						dirty = true;

						AttributeBundle packed = new AttributeBundle(file);
						if (packed.hasError()) {
							Log.error("TD", "readSD: packed xml string error");
							loadSuccess = false;
						}
						else {
							try {
								packed.skipBytes(8);
								loadFromPacked(packed, mergeProjects);
								// unlike the device file, what was read is not saved yet
								dirty = true;
							} catch (Exception er) {
								Log.error("TD", "readSD", er);
								loadSuccess = false;
							} finally {
								CryptKeys.reset("!(%)(DJJJ!!");
							}
						}
					}
					else if (clearData) {
						Log.error("TD", "readSD: file doesn't exist: "+file);
						loadSuccess = false;
					}
				}
			} catch (Exception er) {
				Log.error("TD", "readSD: failed:", er);
				loadSuccess = false;
			}
		}
		return loadSuccess;
	}

	//----------------------------------------

	public final boolean hasProfileVar(String varName, int cType) {
		// True when some profile has a named context of cType with that variable name.
		return getProfileVar(varName, cType) != null;
	}

	// write the data as XML to the named file in the named subdir of the data dir
	public final boolean writeToDataDir(String dirName, String fileName, int flags) {
		boolean success = false;
		// Held under dataLock so the text serialized cannot mix with a load; a serialization
		// failure returns false without writing.
		synchronized (dataLock) {
			File dataDir = AppUtils.getDataDir();

			if (dataDir != null) {
				File subDir = new File(dataDir, dirName);
				if (!subDir.exists())
					subDir.mkdirs();
				File outFile = new File(subDir, fileName);

				final String contents = getAsXmlString(flags);
				if (contents != null)
					success = AppUtils.writeText(contents, outFile, false);
			}
		}

		return success;
	}

	//----------------------------------------

	@Override
	public final boolean hasEntity(EntityRef ref) {
		return getEntity(ref) != null;
	}

	public final ArrayList getScenesSorted(int projectTarget, SortOrder sortOrder, boolean includeHidden) {
		final ArrayList sceneList = getScenes(projectTarget, includeHidden);
		// Any order other than Alpha keeps the project's order, or map order for -2.
		if (sortOrder == SortOrder.Alpha)
			Collections.sort(sceneList, new SceneNameComparator(this));
		return sceneList;
	}

	public final ArrayList getScenes(int projectTarget, boolean includeHidden) {
		final Collection sceneNames;
		ArrayList scenesSubset = new ArrayList();
		if (projectTarget == -2)
			sceneNames = scenes.keySet();
		else
			sceneNames = ((Project)projects.get(projectTarget)).getSceneNames();

		for (Iterator it = sceneNames.iterator(); it.hasNext(); ) {
			String sceneName = (String)it.next();

			// Hidden names are skipped unless asked for; a project name with no stored scene adds
			// a null entry.
			if (!includeHidden && NameResolver.isHidden(sceneName))
				continue;
			scenesSubset.add(scenes.get(sceneName));
		}

		return scenesSubset;
	}

	@Override
	public final ArrayList getTaskTitles(ArrayList taskList) {
		ArrayList taskTitles = new ArrayList();
		for (Iterator it = taskList.iterator(); it.hasNext(); )
			taskTitles.add(((ProfileTask)it.next()).getTitle());
		return taskTitles;
	}

	//----------------------------------------

	public final Entity getEntity(EntityRef ref) {
		Entity item = null;
		// Profiles and tasks are found by id or by name as the ref says, scenes always by name; a
		// missing item gives null.
		switch (ref.getKind()) {
		case Profile :
			item = ref.isById() ? (Entity)getProfileById(ref.getId()) : (Entity)getProfileByName(ref.getName());
			break;
		case Task :
			item = ref.isById() ? (Entity)getTaskById(ref.getId()) : (Entity)getTaskByName(ref.getName());
			break;
		case Scene :
			item = (Entity)getSceneByName(ref.getName());
			break;
		default :
			Log.error("TD", "getEntity: bad type: " + ref.getKind());
			break;
		}
		return item;
	}

	//----------------------------------------

	public final ImportResult importProfileFile(File file, int projectTarget) {
		final ImportResult importResult = new ImportResult();

		final SceneManager data = new SceneManager(context);
		if (file == null) Log.warn("TD", "importProfile: null file path");
		else if (file.exists() == false) Log.warn("TD", "importProfile: path doesn't exist: "+file);
		else if (data.readFromSdDir(file.getParentFile(), file.getName(), true, true)) {
			int count = data.getProfileCount();
			if (count == 0) {
				importResult.errorCode = 1064;
				importResult.detail = 1047;
				return importResult;
			}
			// Exactly one profile is required: none gives 1064, more than one 589, and a null,
			// missing or unreadable file 725.
			if (count == 1) {
				final int profileId = ((Integer)data.getProfileIds().iterator().next()).intValue();
				return importProfileFromData(data, profileId, projectTarget);
			}
			importResult.errorCode = 589;
			importResult.detail = 887;
			return importResult;
		}
		importResult.errorCode = 725;
		return importResult;
	}

	//----------------------------------------

	@Override
	public final WidgetType getElementType(String sceneName, String elementName) {
		// Both the scene and the element must exist, or a NullPointerException follows.
		Scene scene = (Scene)scenes.get(sceneName);
		return scene.getElementByName(elementName).getKind();
	}

	public final ProfileTask getTaskOf(Profile profile, int tType) {
		ProfileTask task = null;
		// Only slots 0 and 1 exist; a larger type logs an error and returns null.
		if (tType >= 2)
			Log.error("TD", "getTaskByType: bad type: "+tType);
		else
			task = getTaskById(profile.getTaskId(tType));
		return task;
	}

	public final ProfileContext getProfileVar(String varName, int tType) {
		// The first named match in sortProfiles order is returned.
		for (Iterator it = sortProfiles(null, tType).iterator(); it.hasNext(); ) {
			final Profile profile = (Profile)it.next();
			ProfileContext v = profile.getContext(tType);
			if (v.isNamed() && v.getVarName().equals(varName))
				return v;
		}
		return null;
	}

	//----------------------------------------

	public final void addTaskIdToProject(int taskId, int projectIndex) {
		// Files the id without checking it or setting dirty.
		if (projectIndex >= 0)
			((Project)projects.get(projectIndex)).addTask(taskId);
	}

	public final void moveTaskInProject(final int fromIndex, final int projectIndex, final int toIndex) {
		final Project project = (Project)projects.get(projectIndex);
		// Project moves by id
		project.moveTask(((Integer)project.getTaskIds().get(fromIndex)).intValue(), toIndex);
		dirty = true;
	}

	public final void moveProfileInProject(final int fromIndex, final int projectIndex, final int toIndex) {
		final Project project = (Project)projects.get(projectIndex);
		project.moveProfile(((Integer)project.getProfileIds().get(fromIndex)).intValue(), toIndex);
		dirty = true;
	}

	public final void moveSceneInProject(String sceneName, int projectIndex, int toIndex) {
		((Project)projects.get(projectIndex)).moveScene(sceneName, toIndex);
		dirty = true;
	}

	public final void setProjectTaskSort(int projectIndex, TaskSortOrder sortType) {
		((Project)projects.get(projectIndex)).setTaskSort(sortType);
		dirty = true;
	}

	public final void removeSceneFromProject(int projectTarget, String sceneName) {
		if (projectTarget >= 0) {
			((Project)projects.get(projectTarget)).removeScene(sceneName);
			dirty = true;
		}
	}

	//----------------------------------------

	public final void mergeTask(ProfileTask task) {
		// remove existing and re-add
		final int mTaskId = task.getId();
		// The old task leaves the name index so its name does not linger; addTaskToProject then
		// stores the new task under the same id, indexes its name and leaves it unfiled. An id of
		// -1 or a temp id instead gets a fresh id and the old task stays.
		ProfileTask taskOld =
			(ProfileTask)tasks.get(Integer.valueOf(mTaskId));
		if (taskOld != null && taskOld.hasName()) {
			if (taskNameToId.containsKey(taskOld.getName()))
				taskNameToId.remove(taskOld.getName());
			else
				Log.warn("TD", "mergeMacro: old macro has name but is not in aliases");
		}
		Log.debug("TD", "mergeMacro: do add: "+task.describeShort());
		addTaskToProject(task, -1);
	}

	public final boolean isVarUsed(int vid) {
		return usedVariableIds.contains(vid);
	}

	public final boolean isEventCodeUsed(int code) {
		// Codes come from type 7 contexts seen during load, not from later edits.
		return profileTaskIds.contains(code);
	}

	//----------------------------------------

	// create the built-in scenes the task's actions refer to but which don't exist yet
	// returns true if any were created
	public final boolean fixTaskAliases(Context c, ProfileTask task) {
		boolean added = false;

		for (Iterator pit = task.getParams().iterator(); pit.hasNext(); ) {
			Param param = (Param)pit.next();
			final int aid = param.getCode();

			// -1 means the action has no setting argument; otherwise it is the index of that
			// argument.
			int tArgIndex = ActionSpecs.getSettingType(aid);
			if (tArgIndex != -1) {
				String tName = param.getArg(tArgIndex).getText();
				String tNames[] = ActionSpecs.getMenuArgValues(aid, tArgIndex);
				for (int j = 0; j < tNames.length; j++) {
					// Only a value listed in the action's menu that has no scene yet creates one,
					// filed in project 0; at most one per action.
					if (tName.equals(tNames[j]) && !hasScene(tName)) {
						addScene(ActionSpecs.createSceneFor(c, tName), 0);
						added = true;
						break;
					}
				}
			}
		}

		return added;
	}

	@Override
	public final boolean isTaskNameUsed(String name) {
		// Same test as hasTaskNamed.
		return taskNameToId.containsKey(name);
	}

	public final boolean hasTaskNamed(String name) {
		return taskNameToId.containsKey(name);
	}

	//----------------------------------------

	// every item must be in exactly one project, unfiled items go to the first one
	// returns true if nothing needed fixing
	public final boolean checkAndFixProjects(boolean clOut) {
		final Set tableRefdSceneNames = new HashSet();
		final Set tableRefdProfileIds = new HashSet();
		final Set tableRefdMacroIds   = new HashSet();

		final Set knownSceneNames = new HashSet();
		final Set knownProfileIds = new HashSet();
		final Set knownMacroIds = new HashSet();

		final Set unknownSceneNames = new HashSet();
		final Set unknownProfileIds = new HashSet();
		final Set unknownMacroIds = new HashSet();

		boolean fixed = false;

		// multiply ref'd
		for (Iterator pit = projects.iterator(); pit.hasNext(); ) {
			Project project = (Project)pit.next();
			for (Iterator it = project.getProfileIdSet().iterator(); it.hasNext(); ) {
				int id = ((Integer)it.next()).intValue();
				if (tableRefdProfileIds.contains(id)) {
					Log.debug("TD", clOut, "cafp: profile ID "+id+" reffed in multiple projects (fixed)");
					project.removeProfile(id);
					fixed = true;
				}
				else tableRefdProfileIds.add(id);
			}
			for (Iterator it = project.getTaskIdSet().iterator(); it.hasNext(); ) {
				int rid = ((Integer)it.next()).intValue();
				if (tableRefdMacroIds.contains(rid)) {
					Log.debug("TD", clOut, "cafp: task ID "+rid+" reffed in multiple projects (fixed)");
					fixed = true;
					project.removeTask(rid);
				}
				else tableRefdMacroIds.add(rid);
			}
			for (Iterator it = project.getSceneNameSet().iterator(); it.hasNext(); ) {
				String sceneName = (String)it.next();
				if (tableRefdSceneNames.contains(sceneName)) {
					Log.debug("TD", clOut, "cafp: scene "+sceneName+" reffed in multiple projects (fixed)");
					fixed = true;
					project.removeScene(sceneName);
				}
				else tableRefdSceneNames.add(sceneName);
			}
		}

		// unfiled items go to the first project
		for (Iterator it = profiles.keySet().iterator(); it.hasNext(); ) {
			int profileId = ((Integer)it.next()).intValue();
			if (tableRefdProfileIds.contains(profileId) == false) {
				Log.debug("TD", clOut, "cafp: fixed: unfiled profile: "+((Profile)profiles.get(Integer.valueOf(profileId))).getId());
				((Project)projects.get(0)).addProfile(profileId);
				fixed = true;
			}
			knownProfileIds.add(profileId);
		}
		for (Iterator it = taskNameToId.values().iterator(); it.hasNext(); ) {
			int taskId = ((Integer)it.next()).intValue();
			if (tableRefdMacroIds.contains(taskId) == false) {
				Log.debug("TD", clOut, "cafp: fixed: unfiled named task: "+((ProfileTask)tasks.get(Integer.valueOf(taskId))).getId());
				((Project)projects.get(0)).addTask(taskId);
				fixed = true;
			}
			knownMacroIds.add(taskId);
		}
		for (Iterator it = scenes.keySet().iterator(); it.hasNext(); ) {
			String sceneName = (String)it.next();
			if (tableRefdSceneNames.contains(sceneName) == false) {
				Log.debug("TD", clOut, "cafp: fixed: unfiled scene: "+((Scene)scenes.get(sceneName)).getName());
				((Project)projects.get(0)).addScene(sceneName);
				fixed = true;
			}
			knownSceneNames.add(sceneName);
		}

		// project items that don't exist
		for (Iterator it = tableRefdProfileIds.iterator(); it.hasNext(); ) {
			int pid = ((Integer)it.next()).intValue();
			if (knownProfileIds.contains(pid) == false)
				unknownProfileIds.add(pid);
		}
		for (Iterator it = tableRefdMacroIds.iterator(); it.hasNext(); ) {
			int mid = ((Integer)it.next()).intValue();
			if (knownMacroIds.contains(mid) == false)
				unknownMacroIds.add(mid);
		}
		for (Iterator it = tableRefdSceneNames.iterator(); it.hasNext(); ) {
			String sceneName = (String)it.next();
			if (knownSceneNames.contains(sceneName) == false)
				unknownSceneNames.add(sceneName);
		}
		for (Iterator it = unknownProfileIds.iterator(); it.hasNext(); ) {
			int pid = ((Integer)it.next()).intValue();
			for (Iterator pit = projects.iterator(); pit.hasNext(); ) ((Project)pit.next()).removeProfile(pid);
			Log.debug("TD", clOut, "cafp: fixed: unknown project profile: "+pid);
			fixed = true;
		}
		for (Iterator it = unknownMacroIds.iterator(); it.hasNext(); ) {
			int mid = ((Integer)it.next()).intValue();
			for (Iterator pit = projects.iterator(); pit.hasNext(); ) ((Project)pit.next()).removeTask(mid);
			Log.debug("TD", clOut, "cafp: fixed: unknown project task: "+mid);
			fixed = true;
		}
		for (Iterator it = unknownSceneNames.iterator(); it.hasNext(); ) {
			String sceneName = (String)it.next();
			for (Iterator pit = projects.iterator(); pit.hasNext(); ) ((Project)pit.next()).removeScene(sceneName);
			fixed = true;
			Log.debug("TD", clOut, "cafp: fixed: unknown project scene: "+sceneName);
		}

		if (fixed) dirty = true;

		return !fixed;
	}

	//----------------------------------------

	// pairs of args 1 and 2 of plugin actions and condition contexts
	public final HashMap getProfileVariableMap(boolean export) {
		final HashMap pvMap = new HashMap();

		// Plugin actions of every task are scanned, not only tasks of enabled profiles.
		for (Iterator mit = tasks.values().iterator(); mit.hasNext(); ) {
			for (Iterator mArgsIt = ((ProfileTask)mit.next()).getParams().iterator(); mArgsIt.hasNext(); ) {
				Param param = (Param)mArgsIt.next();
				if (ActionSpecs.isPluginAction(param.getCode()))
					addPairIfValid(param, pvMap, export);
			}
		}

		for (Iterator pit = profiles.values().iterator(); pit.hasNext(); ) {
			final Profile profile = (Profile)pit.next();
			for (int i = 0; i < profile.getSlotCount(); i++) {
				final ProfileContext ctx = profile.getContextAt(i);
				int type = ctx.getType();
				// State contexts of types 4 to 6 are used when their state id is a condition; a
				// later pair with the same key overwrites an earlier one.
				if (type >= 4 && type <= 6) {
					StateContext ac = (StateContext)ctx;
					if (StateRegistry.isCondition(ac.getStateId()))
						addPairIfValid(ac, pvMap, export);
				}
			}
		}

		return pvMap;
	}

	// export: add pairs with an empty part, else pairs with both parts
	private static void addPairIfValid(ArgList args, Map m, boolean export) {
		final String pid = args.getStringArg(1).getValue();
		final String pValue = args.getStringArg(2).getValue();
		// Arguments 1 and 2 are read as key and value; for export, key "x" with an empty value is
		// added, while both set is skipped, and the other mode does the reverse.
		boolean pidN = TextUtils.isEmpty(pid), pValueT = TextUtils.isEmpty(pValue);

		if (export) {
			if (pValueT || pidN)
				m.put(pid, pValue);
		}
		else if (!pValueT && !pidN)
			m.put(pid, pValue);
	}

	//----------------------------------------

	// add the action codes of the task, nested ones included
	private static void collectTaskIds(ProfileTask task, Set mIds) {
		// One level of nesting only: the list items of each action add the codes of their own
		// actions.
		for (Iterator pit = task.getParams().iterator(); pit.hasNext(); ) {
			Param param = (Param)pit.next();
			mIds.add(param.getCode());
			if (param.getItems() != null)
				for (Iterator ait = param.getItems().iterator(); ait.hasNext(); ) {
					ListItem argValue = (ListItem)ait.next();
					if (argValue.hasAction())
						mIds.add(argValue.getAction().getCode());
				}
		}
	}

	//----------------------------------------

	@Override
	public final List getSceneElementNames(String sceneName, int widgetType) {
		// The scene must exist.
		return ((Scene)scenes.get(sceneName)).getElementNamesOfType(widgetType);
	}

	@Override
	public final boolean hasSceneElement(String sceneName, String elementName) {
		final Scene scene = getSceneByName(sceneName);
		// An unknown scene gives false instead of an exception.
		return scene != null && scene.hasElement(elementName);
	}

	public final Profile getProfileByName(String profileName) {
		// The first match in map order wins if names repeat; anonymous profiles never match.
		for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
			Profile p = (Profile)it.next();
			if (p.hasName() && p.getName().equals(profileName))
				return p;
		}
		return null;
	}

	// clone without tasks, then drop all other contexts
	public final Profile cloneProfileWithout(Profile profile, int tType) {
		Profile clone = cloneProfile(profile, false);
		// cloneProfile has already stored the clone, so clearing types 0 to 7 other than tType
		// changes the stored profile, and refreshContexts then updates it.
		for (int i = 0; i < 8; i++) {
			if (i != tType && clone.hasContextType(i))
				clone.clearContextType(i);
		}
		clone.refreshContexts();
		return clone;
	}

	public final void reset() {
		// Unlinks and empties everything and leaves the data dirty.
		clearAll(true);
	}

	public final void addProfileToProject(int profileId, int projectTarget) {
		if (projectTarget >= 0) {
			((Project)projects.get(projectTarget)).addProfile(profileId);
			dirty = true;
		}
	}

	public final boolean isUnattachedTask(ProfileTask task) {
		// Only named tasks count; anonymous tasks are never filed, so they are never called
		// unattached.
		return (task.hasName() && getProjectIndexForTask(task.getId()) == -1);
	}

	@Override
	public final ArrayList getProfileNames() {
		ArrayList names = new ArrayList();
		for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
			final Profile profile = (Profile)it.next();
			// Anonymous profiles are left out; names are sorted in natural String order.
			if (profile.hasName()) names.add(profile.getName());
		}

		Collections.sort(names);
		return names;
	}

	public final void removeProfileFromProject(int projectTarget, int id) {
		if (projectTarget >= 0) {
			((Project)projects.get(projectTarget)).removeProfile(id);
			dirty = true;
		}
	}

	public final void addSceneToProject(String sceneName, int projectTarget) {
		if (projectTarget >= 0) {
			((Project)projects.get(projectTarget)).addScene(sceneName);
			dirty = true;
		}
	}

	public final boolean isVarInProfileDeleted(int code) {
		// Reads the state ids gathered from contexts of types 4 to 6 during load.
		return profileVariableIds.contains(code);
	}

	public final void refreshProfileEntities() {
		for (Iterator pit = profiles.values().iterator(); pit.hasNext(); ) {
			final Profile profile = (Profile)pit.next();
			// Locked and pending profiles are normalized without setting dirty.
			if (profile.isLocked() || profile.isPending())
				profile.normalize();
		}
	}

	public final void normalizeProfiles(int projectTarget) {
		for (Iterator pit = getProfilesForProject(projectTarget).iterator(); pit.hasNext(); ) {
			final Profile profile = (Profile)pit.next();
			// dirty is set only when some profile was not already normalized.
			if (!profile.isNormalized()) {
				profile.normalize();
				dirty = true;
			}
		}
	}

	public final void refreshTaskContexts(Context c) {
		for (Iterator mit = tasks.values().iterator(); mit.hasNext(); ) {
			// Every task goes through fixTaskAliases, which may add built-in scenes to project 0.
			ProfileTask m = (ProfileTask)mit.next();
			fixTaskAliases(c, m);
		}
	}

	public final void removeTaskFromProject(int projectTarget, int taskId) {
		if (projectTarget >= 0) {
			((Project)projects.get(projectTarget)).removeTask(taskId);
			dirty = true;
		}
	}

	public final Project getProjectByName(String projectName) {
		for (Iterator it = projects.iterator(); it.hasNext(); ) {
			Project project = (Project)it.next();

			// The first project with that name wins.
			if (project.getName().equals(projectName)) return project;
		}
		return null;
	}

	@Override
	public final ProfileTask getTaskById(int id) {
		ProfileTask task;
		// A miss logs a warning and returns null; hasTask avoids the log.
		if (tasks.containsKey(Integer.valueOf(id)))
			task = (ProfileTask)tasks.get(Integer.valueOf(id));
		else {
			Log.warn("TD", "getMacroByID: non-existent ID " + id);
			task = null;
		}
		return task;
	}

	@Override
	public final ProfileTask getTaskByName(String name) {
		// Only named tasks are in the index, so anonymous ones are never found by name.
		Integer id = (Integer)taskNameToId.get(name);
		return id != null ? (ProfileTask)tasks.get(id) : null;
	}

	@Override
	public final Attribute getTaskIcon(String name) {
		// null for an unknown name.
		return isTaskNameUsed(name) ? getTaskByName(name).getTitle().getIcon() : null;
	}

	@Override
	public final ArrayList getSortedTaskNames() {
		// Named tasks from every project, sorted by name.
		return getTaskNames(getTaskList(-2, TaskSortOrder.Alpha));
	}

	// true if a locked named task exists or a locked profile uses a named task
	public final boolean hasRelevantTask() {
		for (Iterator it = tasks.values().iterator(); it.hasNext(); ) {
			ProfileTask task = (ProfileTask)it.next();
			if (task.hasName() && task.isLocked()) return true;
		}

		for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
			Profile profile = (Profile)it.next();
			if (profile.isLocked()) {
				// Each id of a locked profile must name an existing task, since getTaskById gives
				// null otherwise.
				for (int id : profile.getTaskIds()) {
					if (getTaskById(id).hasName())
						return true;
				}
			}
		}
		return false;
	}

	public final Profile getProfileById(int id) {
		// A miss logs a warning and returns null.
		if (profiles.containsKey(Integer.valueOf(id)) == false)
			Log.warn("TD", "no profile ID: "+id);
		return (Profile)profiles.get(Integer.valueOf(id));
	}

	// recollect the action codes used by all tasks and by list elements of scenes
	public final void rebuildTaskIdIndex() {
		// Replaces whatever recalcPlaVariables stored with codes from every task and from
		// list-element items of every scene.
		usedVariableIds.clear();
		for (Iterator it = tasks.values().iterator(); it.hasNext(); ) {
			ProfileTask task = (ProfileTask)it.next();
			collectTaskIds(task, usedVariableIds);
		}
		for (Iterator it = scenes.values().iterator(); it.hasNext(); ) {
			Scene scene = (Scene)it.next();

			for (Iterator cit = scene.getElementsOfType(WidgetType.LIST).iterator(); cit.hasNext(); ) {
				BaseElement se = (BaseElement)cit.next();
				for (Iterator ait = se.asList().getItems().iterator(); ait.hasNext(); ) {
					ListItem ba = (ListItem)ait.next();
					if (ba.hasAction())
						usedVariableIds.add(ba.getAction().getCode());
				}
			}
		}
	}

	public final boolean hasProjectNamed(String name) {
		return indexOfProject(name) != -1;
	}

	public final int getTaskCount() {
		return tasks.size();
	}

	public final int indexOfProject(String name) {
		int i = 0;
		// The first project with that name wins; -1 when none matches.
		for (Iterator pit = projects.iterator(); pit.hasNext(); i++) {
			if (((Project)pit.next()).getName().equals(name))
				return i;
		}
		return -1;
	}

	@Override
	public final boolean hasProfile(int id) {
		return getProfileById(id) != null;
	}

	public final int getNamedTaskCount() {
		return taskNameToId.size();
	}

	public final List getProfilesUsingTask(int taskId) {
		final List profilesUsingTask = new ArrayList();
		for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
			final Profile profile  = (Profile)it.next();
			final int taskIds[] = profile.getTaskIds();

			// Profile ids are returned, each profile once even if both slots hold the task.
			for (int t : taskIds) {
				if (t == taskId) {
					profilesUsingTask.add(Integer.valueOf(profile.getId()));
					break;
				}
			}
		}
		return profilesUsingTask;
	}

	@Override
	public final boolean hasScene(String sceneName) {
		return scenes.containsKey(sceneName);
	}

	@Override
	public final boolean hasTask(int id) {
		// The int is boxed for the key lookup.
		return tasks.containsKey(id);
	}

	public final Set getProfileIds() {
		// The live key set, so removing from it removes profiles without setting dirty.
		return profiles.keySet();
	}

	public final Scene getSceneByName(String sceneName) {
		return (Scene)scenes.get(sceneName);
	}

	public final void deleteTask(int id){
		Log.debug("TD", "delete task: "+id);

		// References go from every profile and scene first, then deleteTaskInternal removes the
		// task itself.
		for (Iterator it = profiles.values().iterator(); it.hasNext(); )
			((Profile)it.next()).removeTaskRef(id);

		for (Iterator it = scenes.values().iterator(); it.hasNext(); ) {
			final Scene scene = (Scene)it.next();
			Log.debug("TD", "scene: "+scene.getName() + " delete task refs by id: "+id);
			scene.removeTaskRef(id);
		}

		deleteTaskInternal(id);
	}

	// remove the profile's task of the type, deleting it if anonymous and unused
	public final void removeProfileTask(PackageManager pm, Profile profile, int tType) {
		final int taskId = profile.getTaskId(tType);
		// Counted after detaching, so this profile no longer counts as a user.
		profile.detachTask(tType);
		if (!((ProfileTask)tasks.get(Integer.valueOf(taskId))).hasName() && countTaskProfiles(pm, taskId) == 0)
			deleteTaskInternal(taskId);
		// When the profile needsEnterTask, slot 0 was removed and slot 1 holds a task, that task
		// moves from slot 1 into slot 0.
		if (profile.needsEnterTask() && tType == 0 && profile.hasContext(1))
			profile.setTaskId(0, profile.detachTask(1));
	}

	@Override
	public final boolean isSceneFinished(String scene) {
		final Scene actualScene = getSceneByName(scene);
		// An unknown scene counts as not finished.
		return (actualScene != null && actualScene.allFinished());
	}

	public final int getSceneCount() {
		return scenes.size();
	}

	//----------------------------------------
	// export

	public final SceneManager createWithProfile(Context c, Profile profile) {
		final SceneManager data = new SceneManager(c);
		// The same task and profile objects are stored in the new manager, so edits to one show in
		// the other; each profile slot id must name an existing task.
		for (int taskId : profile.getTaskIds())
			data.addTaskToProject(getTaskById(taskId), -1);
		data.addProfile(profile, -1);
		return data;
	}

	public final SceneManager createWithProject(Context c, Project project) {
		final SceneManager data = new SceneManager(c);
		// The project is copied through serialize and emptied, then refilled below by addEntity
		// with each item found by collectItems.
		final Project copy = new Project(project.serialize(2));
		copy.clearAll();
		data.addProject(copy);
		for (Iterator it = project.collectItems(c.getPackageManager(), this).iterator(); it.hasNext(); ) {
			final EntityRef ref = (EntityRef)it.next();
			if (ref.isActive() && hasEntity(ref)) {
				data.addEntity(getEntity(ref), 0);
				// addTaskToProject files only named tasks, so tasks referred to by id are also
				// filed explicitly.
				if (ref.getKind() == EntityType.Task && ref.isById())
					data.addTaskIdToProject(ref.getId(), 0);
			}
		}
		return data;
	}

	public final SceneManager createWithScene(Context c, Scene scene) {
		final SceneManager data = new SceneManager(c);
		data.addScene(scene, -1);
		// The scene joins no project; each task it refers to, including those passed true, is
		// shared as the same object.
		for (Iterator it = scene.getTaskIds(true).iterator(); it.hasNext(); ) {
			final int taskId = ((Integer)it.next()).intValue();
			if (hasTask(taskId)) {
				data.addTaskToProject(getTaskById(taskId), -1);
				continue;
			}
			Log.warn("TD", "scene "+scene.getName()+" refs non-existent tid "+taskId);
		}
		return data;
	}

	public final void writeDescription(Resources r, File file) {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file, false), 8192);
			// Profiles in sorted id order first, then tasks; an IOException stops writing and is
			// logged, and the writer is closed either way.
			for (Iterator it = AppUtils.sortedList(profiles.keySet()).iterator(); it.hasNext(); ) {
				final Integer id = (Integer)it.next();
				writer.write(describeProfile((Profile)profiles.get(id), r, false));
				writer.write("\n\n");
			}
			for (Iterator it = AppUtils.sortedList(tasks.keySet()).iterator(); it.hasNext(); ) {
				final Integer id = (Integer)it.next();
				final ProfileTask task = (ProfileTask)tasks.get(id);
				writer.write("Task: " + taskDescription(r, task, -1));
				writer.write(taskDescriptionSuffix(r, task));
				writer.write("\n");
			}
		} catch (IOException e) {
			Log.warn("TD", e.toString());
		} finally {
			AppUtils.closeQuietly(writer);
		}
	}

	//----------------------------------------
	// search

	public final void collectSearchResults(Context c, FeatureHost query, List results) {
		final Resources r = c.getResources();

		final List taskResults = new LinkedList();
		// Task results are found first so profiles, scenes and projects can attach them.
		for (Iterator it = tasks.values().iterator(); it.hasNext(); ) {
			final FeatureEntry res = ((ProfileTask)it.next()).search(r, query);
			if (res != null)
				taskResults.add(res);
		}

		// profiles get the results of their tasks
		final List profileResults = new LinkedList();
		for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
			final Profile profile = (Profile)it.next();
			FeatureEntry res = profile.search(c, query);
			// A profile with no match of its own still gets a result when one of its tasks
			// matched, and each task result joins at most once per slot.
			for (int taskId : profile.getTaskIds()) {
				for (Iterator tit = taskResults.iterator(); tit.hasNext(); ) {
					final FeatureEntry taskRes = (FeatureEntry)tit.next();
					if (taskRes.getTaskId() != taskId) continue;
					if (res == null)
						res = profile.makeResult(r, query);
					res.addChild(taskRes);
					break;
				}
			}
			if (res != null)
				profileResults.add(res);
		}

		final List sceneResults = new LinkedList();
		for (Iterator it = scenes.values().iterator(); it.hasNext(); ) {
			final FeatureEntry res = ((Scene)it.next()).search(taskResults, c, query);
			if (res != null)
				sceneResults.add(res);
		}

		// with several projects, results are grouped by project
		final int size = projects.size();
		// With more than one project, results move from the flat lists into a project entry and
		// are removed there so they are not listed twice; a task result attached to a profile can
		// also appear under a project.
		if (size > 1) {
			for (int i = 0; i < size; i++) {
				final Project project = (Project)projects.get(i);
				FeatureEntry res = project.createListItem(r, query);
				for (Iterator it = project.getTaskIds().iterator(); it.hasNext(); ) {
					final int taskId = ((Integer)it.next()).intValue();
					for (int j = 0; j < taskResults.size(); j++) {
						final FeatureEntry taskRes = (FeatureEntry)taskResults.get(j);
						if (taskRes.getTaskId() == taskId) {
							if (res == null)
								res = project.createDisplayItem(r, query);
							res.addChild(taskRes);
							taskResults.remove(j);
							break;
						}
					}
				}
				for (Iterator it = project.getProfileIds().iterator(); it.hasNext(); ) {
					final int profileId = ((Integer)it.next()).intValue();
					for (int j = 0; j < profileResults.size(); j++) {
						final FeatureEntry profileRes = (FeatureEntry)profileResults.get(j);
						if (((Profile)profileRes.getOwner()).getId() == profileId) {
							if (res == null)
								res = project.createDisplayItem(r, query);
							res.addChild(profileRes);
							profileResults.remove(j);
							break;
						}
					}
				}
				for (Iterator it = project.getSceneNames().iterator(); it.hasNext(); ) {
					final String sceneName = (String)it.next();
					for (int j = 0; j < sceneResults.size(); j++) {
						final FeatureEntry sceneRes = (FeatureEntry)sceneResults.get(j);
						if (((Scene)sceneRes.getOwner()).getName().equals(sceneName)) {
							if (res == null)
								res = project.createDisplayItem(r, query);
							res.addChild(sceneRes);
							sceneResults.remove(j);
							break;
						}
					}
				}
				if (res != null)
					results.add(res);
			}
		}
		// Remaining profile results follow, then only named task results, as anonymous ones appear
		// only under their owners, then scene results.
		results.addAll(profileResults);
		for (Iterator it = taskResults.iterator(); it.hasNext(); ) {
			final FeatureEntry taskRes = (FeatureEntry)it.next();
			if (((ProfileTask)taskRes.getOwner()).hasName())
				results.add(taskRes);
		}
		results.addAll(sceneResults);
	}

	//----------------------------------------
	// locks & refs

	// lock the contents of locked items
	public final void applyLocks(PackageManager pm) {
		// Each locked container locks the items its collectItems returns, one level down only.
		for (Iterator it = projects.iterator(); it.hasNext(); ) {
			final Project project = (Project)it.next();
			if (project.isLocked())
				refreshEntities(project.collectItems(pm, this));
		}
		for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
			final Profile profile = (Profile)it.next();
			if (profile.isLocked())
				refreshEntities(profile.collectItems(pm, this));
		}
		for (Iterator it = tasks.values().iterator(); it.hasNext(); ) {
			final ProfileTask task = (ProfileTask)it.next();
			if (task.isLocked())
				refreshEntities(task.collectItems(pm, this));
		}
		for (Iterator it = scenes.values().iterator(); it.hasNext(); ) {
			final Scene scene = (Scene)it.next();
			if (scene.isLocked())
				refreshEntities(scene.collectItems(pm, this));
		}
	}

	public final void updateRefs(PackageManager pm, EntityType... types) {
		// Each listed type updates all of its items; other types are ignored.
		for (EntityType type : types) {
			switch (type) {
			case Profile :
				for (Iterator it = profiles.values().iterator(); it.hasNext(); )
					((Profile)it.next()).updateRefs(pm, (SceneContext)this);
				break;
			case Task :
				for (Iterator it = tasks.values().iterator(); it.hasNext(); )
					((ProfileTask)it.next()).updateRefs(pm, (SceneContext)this);
				break;
			case Scene :
				for (Iterator it = scenes.values().iterator(); it.hasNext(); )
					((Scene)it.next()).updateRefs(pm, (SceneContext)this);
				break;
			default :
				break;
			}
		}
	}
}
