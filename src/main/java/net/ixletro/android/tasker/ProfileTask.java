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
	private int priority = TaskEvent.getDefaultPriority();
	private Attribute icon = new Attribute();
	private final List params = new ArrayList(); // Param
	private boolean oldFormat;

	private int actionIndex;
	private long startTime;
	private Bundle localVars;

	public ProfileTask(int id)
	{
		this.id = id;
	}

	public ProfileTask(AttributeBundle b)
	{
		b.verify("Task", VERSION);
		oldFormat = b.getVersion() < VERSION;
		loadFrom(b);
		id = b.getInt("id");
		priority = b.getInt("pri", priority);
		if (b.has("icon"))
			icon = new Attribute(b.getBundle("icon"));
		for (int i = 0; b.has(AttributeBundle.indexedKey("act", i)); i++)
			params.add(new Param(b.getBundle(AttributeBundle.indexedKey("act", i))));
	}

	@Override
	public final AttributeBundle serialize(int flags)
	{
		final AttributeBundle b = new AttributeBundle("Task", VERSION);
		saveTo(b, flags);
		b.putInt("id", id);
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

	public final String getDisplayName() { return hasName() ? getName() : String.valueOf(id); }

	public final String describeShort() { return getDisplayName() + " (" + params.size() + " actions)"; }

	public final int getPriority() { return priority; }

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
		throw new UnsupportedOperationException("gap: ProfileTask.resolveRefs");
	}

	@Override
	public final Set collectRefs(PackageManager pm)
	{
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
			if (p.getConditionOp() != 0) {
				Variables.collectVarsFrom(p.getConditionLhs(), isTest, vars, local, builtin);
				Variables.collectVarsFrom(p.getConditionRhs(), isTest, vars, local, builtin);
			}
		}
	}

	//------------------------------------------------------
	// description and search

	public static String getTypeLabel(Resources r, int slot)
	{
		throw new UnsupportedOperationException("gap: ProfileTask.getTypeLabel");
	}

	public final String describeParams(Resources r, boolean full)
	{
		throw new UnsupportedOperationException("gap: ProfileTask.describeParams");
	}

	public final String describeWithIndex(Resources r, int maxActions, boolean withIndex)
	{
		throw new UnsupportedOperationException("gap: ProfileTask.describeWithIndex");
	}

	public final FeatureEntry search(Resources r, FeatureHost query)
	{
		throw new UnsupportedOperationException("gap: ProfileTask.search");
	}

	//------------------------------------------------------
	// running

	public final int getActionIndex() { return actionIndex; }
	public final void setActionIndex(int i) { actionIndex = i; }
	public final void advance() { actionIndex++; }
	public final Param getCurrentAction() { return getParam(actionIndex); }

	public final long getStartTime() { return startTime; }
	public final void setStartTime(long t) { startTime = t; }

	public final boolean hasLocalVars() { return localVars != null && !localVars.isEmpty(); }

	public final Bundle getLocalVars()
	{
		if (localVars == null)
			localVars = new Bundle();
		return localVars;
	}

	public static void putLocalVar(Bundle vars, String name, String value) { vars.putString(name, value); }

	public final void stop(boolean error)
	{
		throw new UnsupportedOperationException("gap: ProfileTask.stop");
	}

	public final void restart()
	{
		throw new UnsupportedOperationException("gap: ProfileTask.restart");
	}

	// the running copy takes the action in place of the one at index
	public final void substituteAction(Param action, int index) { params.set(index, action); }

	public final void applyProxyResult(Bundle data)
	{
		throw new UnsupportedOperationException("gap: ProfileTask.applyProxyResult");
	}

	public final int getSourceId()
	{
		throw new UnsupportedOperationException("gap: ProfileTask.getSourceId");
	}

	public final int getKidCount()
	{
		throw new UnsupportedOperationException("gap: ProfileTask.getKidCount");
	}

	public final boolean isBlocking()
	{
		throw new UnsupportedOperationException("gap: ProfileTask.isBlocking");
	}

	public final Bundle getExtras()
	{
		throw new UnsupportedOperationException("gap: ProfileTask.getExtras");
	}
}
