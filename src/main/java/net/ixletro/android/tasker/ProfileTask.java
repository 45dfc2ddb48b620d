/*
 * Holds a task's definition and its run state in one object. The bundle constructor and serialize
 * mirror each other: the id, the priority only when it is not the default, the icon only when set,
 * and the actions under consecutive indexed keys. During a run, actionIndex walks the action list;
 * advance, stop and restart move it, and isFinished compares it to the action count. setRunInfo
 * records how the run began, and the local variables bundle is only made on first use.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A task: a list of actions (Param) with an id, an optional name and icon, and a priority. Stored
 * as type "Task"; the actions go under indexed "act" keys. While it runs it also carries the
 * index of the action due next, its start time and its local variables.
 */
public class ProfileTask extends Entity implements ElementInterface
{
	private static final int VERSION = 1;

	private int id;
	/**
	 * Starts at the default, so a bundle without "pri" keeps it, and serialize leaves it out while
	 * it is unchanged.
	 */
	private int priority = TaskEvent.getDefaultPriority();
	private Attribute icon = new Attribute();
	private final List params = new ArrayList(); // Param
	/**
	 * True for a bundle from an older version; resolveRefs clears it.
	 */
	private boolean oldFormat;

	private int actionIndex;
	private long startTime;
	private Bundle localVars;
	// how the run was started (ExecuteService.startTask): flags (8 = the caller waits), the id
	// of what started it, the start's extras; and the tasks it has started so far
	private int runFlags;
	/**
	 * Stays -1 until setRunInfo gives a source.
	 */
	private int sourceId = -1;
	private Bundle extras;
	private int kidCount;

	public ProfileTask(int id)
	{
		this.id = id;
	}

	public ProfileTask(AttributeBundle b)
	{
		b.verify("Task", VERSION);
		// With VERSION 1, only a bundle whose version is below 1 is flagged as old format.
		oldFormat = b.getVersion() < VERSION;
		loadFrom(b);
		id = b.getInt("id");
		priority = b.getInt("pri", priority);
		if (b.has("icon"))
			icon = new Attribute(b.getBundle("icon"));
		// Actions are read from the act keys in order until the first missing index, so a gap
		// drops everything after it; serialize writes them without gaps.
		for (int i = 0; b.has(AttributeBundle.indexedKey("act", i)); i++)
			params.add(new Param(b.getBundle(AttributeBundle.indexedKey("act", i))));
	}

	@Override
	public final AttributeBundle serialize(int flags)
	{
		final AttributeBundle b = new AttributeBundle("Task", VERSION);
		saveTo(b, flags);
		b.putInt("id", id);
		// Leaving the default out is enough, since the field starts at the default before the
		// constructor reads "pri".
		if (priority != TaskEvent.getDefaultPriority())
			b.putInt("pri", priority);
		if (!icon.isEmpty())
			b.putBundle("icon", icon.toBundle(flags));
		for (int i = 0; i < params.size(); i++)
			b.putBundle(AttributeBundle.indexedKey("act", i), getParam(i).pack(flags));
		return b;
	}

	// a copy with the same id, which the caller usually changes
	public final ProfileTask copy() { return new ProfileTask(serialize(0)); }

	@Override
	public final EntityType getType() { return EntityType.Task; }

	public final int getId() { return id; }
	public final void setId(int id) { this.id = id; }

	/**
	 * A task without a name shows its id as text, e.g. task 7 shows "7".
	 */
	public final String getDisplayName() { return hasName() ? getName() : String.valueOf(id); }

	/**
	 * Task 7 with three actions reads "7 (3 actions)".
	 */
	public final String describeShort() { return getDisplayName() + " (" + params.size() + " actions)"; }

	public final int getPriority() { return priority; }
	public final void setPriority(int p) { priority = p; }

	public final Attribute getIcon() { return icon; }

	// the name with the icon
	public final ListItem getTitle() { return new ListItem(getName(), icon, null); }

	//------------------------------------------------------
	// actions

	public final List getParams() { return params; }
	public final int getParamCount() { return params.size(); }
	public final Param getParam(int i) { return (Param)params.get(i); }

	// every action can run on this device
	public final boolean isAvailable(Context c)
	{
		// Stops at the first action whose code is unavailable; a task with no actions counts as
		// available.
		for (int i = 0; i < params.size(); i++)
			if (!ActionSpecs.isAvailableCode(getParam(i).getCode()))
				return false;
		return true;
	}

	//------------------------------------------------------
	// references and variables

	// data written by an older version, whose references are resolved once all tasks are read
	public final boolean needsRefresh() { return oldFormat; }

	public final void resolveRefs(SceneManager data)
	{
		// The manager serves both as the package source and as the scene context; clearing the
		// flag afterwards turns needsRefresh false, so this runs once per task.
		updateRefs(data.getPackageManager(), data);
		oldFormat = false;
	}

	@Override
	public final Set collectRefs(PackageManager pm)
	{
		// A set, so a reference used by several actions, or by an action and the icon, appears
		// once.
		final Set refs = new HashSet();
		for (int i = 0; i < params.size(); i++)
			getParam(i).collectRefs(refs);
		icon.loadIcons(refs);
		return refs;
	}

	@Override
	public final void updateRefs(PackageManager pm, SceneContext data)
	{
		for (int i = 0; i < params.size(); i++)
			getParam(i).refresh(pm, data);
	}

	// an action refers to something that is missing (as of the last updateRefs)
	public final boolean hasProblem(Context c)
	{
		// An empty task reports no problem.
		for (int i = 0; i < params.size(); i++)
			if (getParam(i).hasWarning())
				return true;
		return false;
	}

	// isTest: note which tracked built-ins are used instead of filling vars
	public final void collectVars(boolean isTest, Set vars, boolean local, boolean builtin)
	{
		for (Iterator it = params.iterator(); it.hasNext(); ) {
			final Param p = (Param)it.next();
			Variables.collectArgVarsFrom(p, isTest, vars, local, builtin);
			// Condition operands are scanned only when the action has a condition, that is an op
			// other than 0.
			if (p.getConditionOp() != 0) {
				Variables.collectVarsFrom(p.getConditionLhs(), isTest, vars, local, builtin);
				Variables.collectVarsFrom(p.getConditionRhs(), isTest, vars, local, builtin);
			}
		}
	}

	//------------------------------------------------------
	// description and search

	// slot 0 runs on enter, 1 on exit
	public static String getTypeLabel(Resources r, int slot)
	{
		return Strings.get(r, slot == 0 ? R.string.word_enter : R.string.word_exit);
	}

	// the task's own settings: the priority when it isn't the default (always with full)
	public final String describeParams(Resources r, boolean full)
	{
		// With full false and the default priority the result has length zero.
		return (full || priority != TaskEvent.getDefaultPriority()) ? Strings.get(r, R.string.task_priority, priority) : "";
	}

	// one line per action, at most maxActions, each after a newline and a tab
	public final String describeWithIndex(Resources r, int maxActions, boolean withIndex)
	{
		final StringBuilder sb = new StringBuilder();
		// maxActions caps the output; a value of 0 or less gives an empty result.
		for (int i = 0; i < params.size() && i < maxActions; i++) {
			final Param p = getParam(i);
			sb.append("\n\t");
			if (withIndex)
				sb.append(i + 1).append(". ");
			sb.append(p.hasLabel() ? p.getLabel() + ": " : "").append(p.getName());
			for (int a = 0; a < p.getArgCount(); a++)
				if (p.isArgSet(a))
					sb.append(a == 0 || !p.isArgSet(0) ? " " : ", ").append(p.getArgText(r, a));
			final String cond = p.getDetailText(r);
			// The detail text, when there is any, follows in brackets, e.g. " [cond]".
			if (cond.length() > 0)
				sb.append(" [").append(cond).append("]");
		}
		return sb.toString();
	}

	// an entry when the name or an action matches, with the matching actions as children
	public final FeatureEntry search(Resources r, FeatureHost query)
	{
		final boolean named = query.matches(getName());
		final boolean typed = query.isTypeMatched(r, FeatureType.UserTask);
		final List found = new ArrayList();
		for (int i = 0; i < params.size(); i++) {
			final FeatureEntry e = getParam(i).toListEntry(r, query);
			if (e != null)
				found.add(e);
		}
		// No entry when neither the name, nor the type filter, nor any action matched.
		if (!named && !typed && found.isEmpty())
			return null;
		// named records whether the name itself matched, matched records the type filter, and the
		// matching actions become the children.
		final FeatureEntry res = new FeatureEntry(FeatureType.UserTask, getDisplayName(), icon.isEmpty() ? null : icon, named, this);
		res.matched = typed;
		res.addChildren(found);
		return res;
	}

	//------------------------------------------------------
	// running

	public final int getActionIndex() { return actionIndex; }
	public final void setActionIndex(int i) { actionIndex = i; }
	public final void advance() { actionIndex++; }
	/**
	 * Throws once the index has passed the last action, as after stop or when the run is finished.
	 */
	public final Param getCurrentAction() { return getParam(actionIndex); }

	public final long getStartTime() { return startTime; }
	public final void setStartTime(long t) { startTime = t; }

	public final boolean hasLocalVars() { return localVars != null && !localVars.isEmpty(); }

	public final Bundle getLocalVars()
	{
		// Made on first request; an empty bundle still leaves hasLocalVars false.
		if (localVars == null)
			localVars = new Bundle();
		return localVars;
	}

	public static void putLocalVar(Bundle vars, String name, String value) { vars.putString(name, value); }

	// starts a run: see the fields above
	public final void setRunInfo(int flags, int sourceId, Bundle extras)
	{
		runFlags = flags;
		this.sourceId = sourceId;
		this.extras = extras;
	}

	// ends the run: the index goes past the last action
	public final void stop(boolean error)
	{
		Log.debug("E", "stop " + getDisplayName() + (error ? " (error)" : ""));
		// Setting the index to the action count makes isFinished true without touching the
		// actions.
		actionIndex = params.size();
	}

	public final boolean isFinished() { return actionIndex >= params.size(); }

	// runs again from the first action
	public final void restart()
	{
		// Each action's start time is cleared along with the task's, so timing starts again from
		// the first action.
		for (int i = 0; i < params.size(); i++)
			getParam(i).setStartTime(0L);
		actionIndex = 0;
		startTime = 0L;
	}

	// the running copy takes the action in place of the one at index
	public final void substituteAction(Param action, int index) { params.set(index, action); }

	// the proxy activity's variables (a script's locals) become the task's locals
	public final void applyProxyResult(Bundle data) { getLocalVars().putAll(data); }

	public final int getSourceId() { return sourceId; }

	// a task this one started has arrived in the queue
	public final void addKid() { kidCount++; }
	public final int getKidCount() { return kidCount; }

	/**
	 * Tests only bit 8; other flag bits don't affect blocking.
	 */
	public final boolean isBlocking() { return (runFlags & 8) != 0; }

	public final Bundle getExtras() { return extras; }
}
