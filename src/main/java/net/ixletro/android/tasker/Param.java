/*
 * Holds one action as a spec code plus a list of argument objects whose count and kinds always
 * come from ActionSpecs for that code, so both constructors rebuild the list from the spec rather
 * than from stored data. pack writes the flags and condition only when they differ from their
 * defaults, and the bundle constructor reads them back with the same defaults. List items live in
 * items until initList creates a ListElement; from then on getItems reads from it and setItems
 * updates both. refresh fills warnings, per argument index, from the references collectArgRefs
 * gathers.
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
 * An action: a code from ActionSpecs, its arguments in the kinds the spec gives, an optional
 * label and condition (operator 0 is none), and for list actions the items (ListItem) with
 * their own actions. Stored as type "Action" version 1.
 */
public class Param implements ArgList
{
	private final int code;
	/**
	 * Elements are BaseArg subclasses; the typed getters below cast, so asking for the wrong kind
	 * at an index throws ClassCastException.
	 */
	private final List args = new ArrayList(); // BaseArg
	private String label;
	private boolean enabled = true;
	private boolean stopOnError = true;
	private int conditionOp;
	private String conditionLhs = "";
	private String conditionRhs = "";
	private List items; // ListItem, null when the action has none
	private ListElement list;
	/**
	 * Cleared and refilled by refresh; empty until it first runs.
	 */
	private final Set warnings = new HashSet(); // Integer arg indices
	private long startTime;

	public Param(int code)
	{
		this.code = code;
		// Each argument is built by BaseArg.fromBundle with no stored bundle, so its kind alone
		// fixes its first value.
		for (int i = 0; i < ActionSpecs.getSpec(code).getArgCount(); i++)
			args.add(BaseArg.fromBundle(ActionSpecs.getArgKind(code, i), null));
	}

	// missing arguments get their defaults
	public Param(AttributeBundle b)
	{
		b.verify("Action", 1);
		code = b.getInt("code");
		// The count comes from the current spec, not the bundle: stored arguments past it are
		// ignored.
		for (int i = 0; i < ActionSpecs.getSpec(code).getArgCount(); i++)
			args.add(BaseArg.fromBundle(ActionSpecs.getArgKind(code, i), b.getBundle(AttributeBundle.indexedKey("arg", i))));
		label = b.getString("label");
		// The defaults true, true and 0 match pack, which writes these keys only when they differ
		// from them.
		enabled = b.getBoolean("on", true);
		stopOnError = b.getBoolean("se", true);
		conditionOp = b.getInt("cop", 0);
		conditionLhs = b.getStringOrDefault("lhs", "");
		conditionRhs = b.getStringOrDefault("rhs", "");
		// items stays null when no items were stored, which getItems and pack treat as no list.
		if (ListElement.hasItems(b)) {
			items = new ArrayList();
			ListElement.loadItems(b, items);
		}
	}

	public final AttributeBundle pack(int flags)
	{
		final AttributeBundle b = new AttributeBundle("Action", 1);
		b.putInt("code", code);
		for (int i = 0; i < args.size(); i++)
			b.putBundle(AttributeBundle.indexedKey("arg", i), getArg(i).toBundle(flags));
		b.putString("label", label);
		if (!enabled)
			b.putBoolean("on", false);
		if (!stopOnError)
			b.putBoolean("se", false);
		// lhs and rhs are stored only with an operator, so condition text left behind after the
		// operator is set to 0 is dropped and reloads as empty.
		if (conditionOp != 0) {
			b.putInt("cop", conditionOp);
			b.putString("lhs", conditionLhs);
			b.putString("rhs", conditionRhs);
		}
		// After initList this saves the ListElement's current items, not the field.
		if (getItems() != null)
			ListElement.saveItems(getItems(), b, flags);
		return b;
	}

	public static Param[] fromList(List params)
	{
		// Every element must be a Param, or toArray throws ArrayStoreException.
		return (Param[])params.toArray(new Param[params.size()]);
	}

	public final int getCode() { return code; }

	public final String getName() { return ActionSpecs.getActionTitle(code); }

	public final String getHelpAnchor() { return ActionSpecs.getSpec(code).getName(); }

	//------------------------------------------------------
	// arguments

	@Override
	public final int getArgCount() { return args.size(); }

	@Override
	public final int getArgType(int idx) { return ActionSpecs.getArgKind(code, idx); }

	public final BaseArg getArg(int idx) { return (BaseArg)args.get(idx); }

	@Override
	public final TextArg getTextArg(int idx) { return (TextArg)args.get(idx); }

	@Override
	public final Argument getArgument(int idx) { return (Argument)args.get(idx); }

	@Override
	public final Attribute getAttribute(int idx) { return (Attribute)args.get(idx); }

	public final AppArg getAppArg(int idx) { return (AppArg)args.get(idx); }

	public final BoolArg getBoolArg(int idx) { return (BoolArg)args.get(idx); }

	public final BundleArg getBundleArg(int idx) { return (BundleArg)args.get(idx); }

	// Unset falls back to the spec's visibility for the argument
	@Override
	public final Visibility getVisibility(int idx)
	{
		final Visibility v = getArg(idx).getVisibilitySetting();
		return v == Visibility.Unset ? ActionSpecs.getSpec(code).getVisibility(idx) : v;
	}

	public final String getArgName(Resources res, int idx) { return ActionSpecs.getArgName(res, code, idx); }

	public final boolean isArgSet(int idx)
	{
		final BaseArg a = getArg(idx);
		// A BoolArg counts by its own isSet flag; every other kind is set when its text is
		// non-empty.
		return a instanceof BoolArg ? ((BoolArg)a).isSet() : a.getText().length() > 0;
	}

	public final String getArgText(Resources res, int idx) { return getArg(idx).getText(); }

	// more is set than the first argument, which is all a short description shows
	public final boolean isTruncated()
	{
		for (int i = 1; i < args.size(); i++)
			if (isArgSet(i))
				return true;
		return false;
	}

	@Override
	public final void setArgValue(int idx, String value) { getTextArg(idx).setValue(value); }

	public final void setArg(int idx, String value) { setArgValue(idx, value); }

	public final void setArg(int idx, int value) { getArgument(idx).setValue(value); }

	public final void setArg(int idx, boolean value) { getBoolArg(idx).setOn(value); }

	public final void setArg(int idx, String packageName, String className, String label)
	{
		getAppArg(idx).setApp(packageName, className, label);
	}

	/**
	 * Replaces the object in the list instead of updating it, so a reference taken earlier from
	 * getAttribute no longer reflects this argument.
	 */
	public final void setArg(int idx, Attribute icon) { args.set(idx, icon); }

	public final void setBoolIndex(int idx, int index) { getBoolArg(idx).setIndex(index); }

	public final void setPluginBundle(int idx, Bundle b) { getBundleArg(idx).setBundle(b); }

	// replaces the text in every text argument
	public final void replaceText(String from, String to)
	{
		for (int i = 0; i < args.size(); i++)
			if (args.get(i) instanceof TextArg) {
				final TextArg t = (TextArg)args.get(i);
				// Whole-value match: with from "ab", a value "abc" is left alone; only values
				// equal to from are replaced.
				if (t.getValue().equals(from))
					t.setValue(to);
			}
	}

	//------------------------------------------------------
	// label, state, condition

	public final boolean hasLabel() { return label != null && label.length() > 0; }
	public final String getLabel() { return label; }
	public final void setLabel(String l) { label = l; }

	public final boolean isEnabled() { return enabled; }
	public final void setEnabled(boolean on) { enabled = on; }

	public final boolean stopOnError() { return stopOnError; }
	public final void setStopOnError(boolean stop) { stopOnError = stop; }

	public final int getConditionOp() { return conditionOp; }
	public final void setConditionOp(int op) { conditionOp = op; }
	public final String getConditionLhs() { return conditionLhs; }
	public final String getConditionRhs() { return conditionRhs; }

	public final void setCondition(String lhs, String rhs)
	{
		conditionLhs = lhs;
		conditionRhs = rhs;
	}

	// the condition, with the operator's name from array 84
	public final String getDetailText(Resources res)
	{
		// conditionOp indexes the array directly, so it must lie within the array; op 0 never
		// reaches it.
		return conditionOp == 0 ? "" : conditionLhs + " " + Strings.getStringArray(res, 84)[conditionOp] + " " + conditionRhs;
	}

	public final void setStartTime(long t) { startTime = t; }
	public final long getStartTime() { return startTime; }

	//------------------------------------------------------
	// list items

	public final List getItems() { return list != null ? list.getItems() : items; }

	public final void setItems(List l)
	{
		// Both are updated, so a later initList seeds its new ListElement with these items too.
		items = l;
		if (list != null)
			list.setItems(l);
	}

	public final void initList(Context c, GridStyle gs)
	{
		// Each call makes a new ListElement seeded with the stored items, replacing any earlier
		// one.
		list = new ListElement(c, gs);
		if (items != null)
			list.setItems(items);
	}

	public final ListElement getList() { return list; }

	//------------------------------------------------------
	// references

	// scenes, elements, tasks and profiles named by text arguments, and apps shown by icons
	public final void collectRefs(Set refs)
	{
		for (int i = 0; i < args.size(); i++)
			collectArgRefs(i, refs);
	}

	private void collectArgRefs(int idx, Set refs)
	{
		final Object a = args.get(idx);
		// an element name in a text argument belongs to the scene named by argument 0
		if (a instanceof TextArg)
			((TextArg)a).collectReferences(refs, code, idx, args.get(0) instanceof TextArg ? getTextArg(0).getValue() : "");
		else if (a instanceof Attribute)
			((Attribute)a).loadIcons(refs);
	}

	// marks the arguments whose references don't resolve
	public final void refresh(PackageManager pm, SceneContext sc)
	{
		// Cleared first, so references that now resolve lose their warning.
		warnings.clear();
		for (int i = 0; i < args.size(); i++) {
			// A set per argument ties each unresolved reference to the index that named it; one
			// bad reference is enough to flag that argument.
			final Set refs = new HashSet();
			collectArgRefs(i, refs);
			for (Iterator it = refs.iterator(); it.hasNext(); )
				if (!((EntityRef)it.next()).isValid(pm, sc))
					warnings.add(i);
		}
	}

	public final boolean hasArgWarning(int idx) { return warnings.contains(idx); }

	public final boolean hasWarning() { return !warnings.isEmpty(); }

	// an entry when the action's name or an argument's text matches, else null
	public final FeatureEntry toListEntry(Resources res, FeatureHost f)
	{
		// named records whether the hit came from the name or label rather than an argument;
		// argument texts are searched only when it is false, and the loop stops at the first hit.
		final boolean named = f.matches(getName()) || f.matches(label);
		boolean found = named;
		for (int i = 0; i < args.size() && !found; i++)
			found = f.matches(getArg(i).getText());
		// The entry shows the label when one is set, else the action's name.
		return found ? new FeatureEntry(FeatureType.FeatureAction, hasLabel() ? label : getName(), named, this) : null;
	}
}
