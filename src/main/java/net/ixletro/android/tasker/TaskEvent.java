/*
 * Represents a profile's event condition: an event code plus a list of typed arguments (int, text
 * or app) whose shape comes from EventSpecs. It builds display text from the arguments and checks
 * an occurring event against the configured values. It also exposes the arguments as %evtprm
 * variables in a Bundle and saves to and restores from an AttributeBundle, upgrading older
 * argument layouts on load. Priority and an abort flag are stored with it and saved only when they
 * differ from their defaults.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskEvent extends ProfileContext implements ElementInterface, ArgList
{
	private List args = new ArrayList();
	private int code;
	private int priority;
	private boolean abort;
	
	/**
	 * Used by the int constructor and by reset, which clears args first, so the spec's initArgs
	 * starts from an empty list.
	 */
	private void initialize(int code)
	{
		this.code = code;
		this.abort = false;
		this.priority = getDefaultPriority();
		
		EventSpecs.getSpec(this.code).initArgs(this.args);
	}

	@Override
	public final String getDescription(Resources res)
	{
		return buildDescription(res, false);
	}

	public final String getArgDescription(Resources res, int idx)
	{
		return EventSpecs.getArgName(res, code, idx);
	}

	/**
	 * Builds "Label a0, a1" or, with argnames, "Label [ n0:a0 n1:a1 ]". Empty values show as "*".
	 * An exception on one argument appends an error marker and moves on to the next.
	 */
	public final String buildDescription(Resources res, boolean argnames)
	{
		String s = EventSpecs.getEventLabel(code);
		if (getArgCount() > 0)
		{
			s += " ";
			if (argnames)
				s += "[ ";
			for (int i = 0; i < getArgCount(); i++)
			{
				try
				{
					int type = getArgType(i);
					String arg;
					boolean ok = true;
					switch (type)
					{
					case 0:
						Argument ai = getIntArg(i);
						int optionsId = EventSpecs.getOptionsResId(code, i);
						if (optionsId == -1)
						{
							// For code 134, an unset value or one below 2 shows as "*", in line
							// with matches treating such values as matching everything.
							if (code == 134 && (!ai.hasValue() || ai.getValue() < 2))
								arg = "*";
							else
								arg = getIntArg(i).getText();
						} else
						{
							int value = ai.getValue();
							String options[] = Strings.getStringArray(res, optionsId);
							// An option index past the end of the resource array shows as "index
							// N" instead of throwing.
							if (value >= options.length)
								arg = (new StringBuilder("index ")).append(value).toString();
							else
								arg = options[value];
						}
						break;

					case 1:
						String dataType = EventSpecs.getArgDataTypeName(code, i);
						// Text arguments of data type "acc" show as "..." instead of their value.
						if (dataType.equals("acc"))
							arg = "...";
						else
							arg = getStringArg(i).getValue();
						break;

					case 2:
						arg = getPackageArg(i).getLabel();
						break;

					default:
						Log.warn("TaskerContext", "getArgString: unknown arg type: ".concat(Integer.toString(type)));
						arg = "???";
						break;
					}
					// In the short form, arguments other than 0 of code 3001 are hidden. ok
					// becomes false and the empty-to-"*" substitution is skipped.
					if (!argnames && code == 3001 && i != 0)
						ok = false;
					else
					if (TextUtils.isEmpty(arg))
					{
						arg = "*";
						ok = true;
					}
					if (ok)
					{
						if (i > 0)
							s += (new StringBuilder(String.valueOf(argnames ? " " : ", "))).toString();
						if (argnames)
							s += (new StringBuilder(String.valueOf(getArgDescription(res, i)))).append(":").toString();
						s += arg;
					}
				}
				catch (Exception e)
				{
					s += " !error getting description! ";
				}
			}

			if (argnames)
				s += " ]";
		}
		return s;
	}

	public final void reset(int code)
	{
		args.clear();
		initialize(code);
	}

	public final void setIntArg(int n, int value)
	{
		Argument arg = (Argument)args.get(n);
		arg.setValue(value);
	}

	@Override
	public final void setArgValue(int n, String s)
	{
		TextArg arg = (TextArg)args.get(n);
		arg.setValue(s);
	}

	public final void setPackageArg(int n, String packageName, String activityName, String label)
	{
		AppArg arg = (AppArg)args.get(n);
		arg.setApp(packageName, activityName, label);
	}

	public final void setAbort(boolean abort)
	{
		this.abort = abort;
	}

	// The result is also left in the inherited matched flag.
	public final boolean matches(TaskEvent occurEvent, Context ctx, ContentResolver contentResolver)
	{
		// matched starts true, and each argument check can only clear it. Occurrences with code
		// 599, 3000, 3001 or category 30 skip all checks and match whatever this event's code is;
		// any other code must equal this one.
		matched = true;
		int occurCode = occurEvent.code;
		if (occurCode != 599 && occurCode != 3000 && occurCode != 3001 && EventSpecs.getCategory(occurCode) != 30)
			if (occurCode == code)
			{
				for (int i = 0; i < EventSpecs.getArgCount(code) && matched; i++)
				{
					int type = EventSpecs.getArgType(code, i);
					switch (type)
					{
					case 0:
						Argument ai = getIntArg(i);
						// An int argument without a value matches any occurring value.
						if (ai.hasValue())
						{
							int occurVal = occurEvent.getIntArg(i).getValue();
							int configVal = ai.getValue();
							// Code 134 matches when the occurring value is a multiple of the
							// configured one, and configured values below 2 match all. Example:
							// config 5 matches 10 and 15 but not 12.
							if (occurCode == 134)
							{
								if (configVal > 1)
									matched = occurVal % configVal == 0;
							} else
							if (occurCode == 446 && i == 4)
							{
								// For code 446, argument 4 configured as 4 matches any value.
								if (configVal != occurVal && configVal != 4)
									matched = false;
							} else
							if (occurCode == 463)
							{
								// For codes 463 and 7, and arguments 1 to 3 of code 462, a
								// configured 0 matches anything. Other arguments of 462 are never
								// compared, and all remaining codes need exact equality.
								if (configVal != 0 && occurVal != configVal)
									matched = false;
							} else
							if (occurCode == 7)
							{
								if (configVal != 0 && occurVal != configVal)
									matched = false;
							} else
							if (occurCode == 462)
							{
								if (i == 1)
								{
									if (configVal != 0 && occurVal != configVal)
										matched = false;
								} else
								if (i == 2)
								{
									if (configVal != 0 && occurVal != configVal)
										matched = false;
								} else
								if (i == 3 && configVal != 0 && occurVal != configVal)
									matched = false;
							} else
							if (configVal != occurVal)
								matched = false;
						}
						break;

					case 1:
						String config = getStringArg(i).getValue();
						// Configured text is expanded through Variables.getVarText, except
						// argument 0 of codes 3060 and 3050. Argument 1 of 3050 is further
						// resolved through Wildcards.resolveLabel.
						if (code != 3060 && code != 3050 || i != 0)
							config = Variables.getVarText(ctx, config);
						if (code == 3050 && i == 1)
							config = Wildcards.resolveLabel(ctx.getResources(), config);
						// Configured text that is empty after expansion matches anything.
						if (!TextUtils.isEmpty(config))
						{
							String occur = occurEvent.getStringArg(i).getValue();
							String type_code = EventSpecs.getArgDataTypeName(code, i);
							// Data types "p" and "sms" are compared as phone numbers through the
							// content resolver. All other types use Wildcards.matches, with the
							// config as the pattern.
							if (type_code.equals("p") || type_code.equals("sms"))
							{
								if (!PhoneNumbers.phoneNumbersMatch(contentResolver, config, occur))
									matched = false;
							} else
							if (!Wildcards.matches(config, occur))
								matched = false;
						}
						break;

					case 2:
						AppArg packageArg = getPackageArg(i);
						// An empty configured package name matches any app. Otherwise the package
						// names must be equal, and the activity is not compared.
						if (packageArg.getPackageName().length() > 0)
						{
							String wantedPackage = packageArg.getPackageName();
							String occurredPackage = occurEvent.getPackageArg(i).getPackageName();
							Log.debug("TaskerContext",
									(new StringBuilder("checkMatch wantedPkg ")).append(wantedPackage).append(" occuredPackage ").append(occurredPackage).toString());
							if (!wantedPackage.equals(occurredPackage))
							{
								Log.debug("TaskerContext", "no match");
								matched = false;
							}
						}
						break;

					default:
						Log.warn("TaskerContext", "checkMatch: unhandled arg type");
						break;
					}
					if (!matched)
						break;
				}

			} else
				matched = false;
		return matched;
	}

	/**
	 * Returns null when there are no arguments. Otherwise keys are numbered from 1, so two
	 * arguments give %evtprm1 and %evtprm2, and a null or empty value is stored as "".
	 */
	public final Bundle getBundle(Resources res)
	{
		Bundle bundle = null;
		if (getArgCount() > 0)
		{
			bundle = new Bundle();
			for (int i = 0; i < getArgCount(); i++)
			{
				String varName = (new StringBuilder("%evtprm")).append(i + 1).toString();
				String varVal = getSearchValue(res, i);
				if (TextUtils.isEmpty(varVal))
					varVal = "";
				bundle.putString(varName, varVal);
			}

		}
		return bundle;
	}

	/**
	 * An int argument with an options resource maps to its option label, falling back to the
	 * number when the index is out of range. Unknown argument types return null.
	 */
	public final String getSearchValue(Resources res, int argIdx)
	{
		String val = null;
		int argType = EventSpecs.getArgType(code, argIdx);
		switch (argType)
		{
		case 0:
			Argument ai = getIntArg(argIdx);
			int optionsId = EventSpecs.getOptionsResId(code, argIdx);
			if (optionsId == -1)
			{
				val = getIntArg(argIdx).getText();
				break;
			}
			int argVal = ai.getValue();
			val = String.valueOf(argVal);
			String options[] = Strings.getStringArray(res, optionsId);
			if (argVal < options.length)
				val = options[argVal];
			break;

		case 1:
			val = getStringArg(argIdx).getValue();
			break;

		case 2:
			val = getPackageArg(argIdx).getLabel();
			break;

		default:
			Log.warn("TaskerContext", (new StringBuilder("getSearchValue: unhandled arg type: ")).append(Integer.toString(argType)).toString());
			break;
		}
		return val;
	}

	public final void setPriority(int priority)
	{
		this.priority = priority;
	}

	public TaskEvent(int code)
	{
		super(7);
		initialize(code);
	}

	public static String getName()
	{
		return "Event";
	}

	public static int getDefaultPriority()
	{
		return 2;
	}

	/**
	 * An unknown code marks the event invalid and leaves args empty. The ProfileContext state is
	 * restored in both cases.
	 */
	public TaskEvent(AttributeBundle bundle)
	{
		super(7);
		bundle.verify("Event", 2);
		setInvalid(false);
		code = bundle.getInt("code");
		if (!EventSpecs.containsEvent(code))
		{
			setInvalid(true);
			Log.error("TaskerContext", (new StringBuilder("found unknown event code: ")).append(code).toString());
		} else
		{
			priority = bundle.getInt("pri", getDefaultPriority());
			abort = bundle.getBoolean("abort", false);
			int argCount = EventSpecs.getArgCount(code);
			int ver = bundle.getVersion();
			// Bundles of version 2 or later read argument i from key index i. Older bundles read
			// it from index i + 1.
			boolean args2 = ver >= 2;
			for (int i = 0; i < argCount; i++)
			{
				AttributeBundle upgradeArg = null;
				// In old layouts lacking a later argument key, arguments are shifted. Code 2000
				// gets an AppArg for the own package's Main activity at index 0 and old arg 1 for
				// the rest. Code 7 gets a new int 0 at index 0, and old args 1 and 2 at indexes 1
				// and 2.
				if (ver < 2)
					if (code == 2000)
					{
						if (bundle.getBundle(AttributeBundle.indexedKey("arg", 2)) == null)
							if (i == 0)
								upgradeArg = (new AppArg(PackageChecker.getOwnPackage(), Main.class.getName(), "Tasker")).toBundle(0);
							else
								upgradeArg = bundle.getBundle(AttributeBundle.indexedKey("arg", 1));
					} else
					if (code == 7 && bundle.getBundle(AttributeBundle.indexedKey("arg", 3)) == null)
						if (i == 0)
							upgradeArg = (new Argument(0)).toBundle(0);
						else
						if (i == 1)
							upgradeArg = bundle.getBundle(AttributeBundle.indexedKey("arg", 1));
						else
						if (i == 2)
							upgradeArg = bundle.getBundle(AttributeBundle.indexedKey("arg", 2));
				if (upgradeArg == null)
					if (args2)
						upgradeArg = bundle.getBundle(AttributeBundle.indexedKey("arg", i));
					else
						upgradeArg = bundle.getBundle(AttributeBundle.indexedKey("arg", i + 1));
				EventSpecs.getSpec(code).restoreArg(i, upgradeArg, args);
			}

		}
		super.restoreFrom(bundle);
	}

	/**
	 * Copies the event by serializing at version 0 and restoring through the bundle constructor.
	 */
	public final TaskEvent duplicate()
	{
		return new TaskEvent(serialize(0));
	}

	public final String getCodeName()
	{
		return EventSpecs.getEventLabel(code);
	}

	public final String getTypeName()
	{
		return EventSpecs.getSpecName(code);
	}

	@Override
	public final int getArgType(int n)
	{
		return EventSpecs.getArgType(code, n);
	}

	public final int getCode()
	{
		return code;
	}

	public final int getPriority()
	{
		return priority;
	}

	@Override
	public final Visibility getVisibility(int n)
	{
		// The argument's own visibility wins. Unset falls back to the EventSpecs privacy for this
		// code and index.
		BaseArg value = (BaseArg)args.get(n);
		Visibility process = value.getVisibilitySetting();
		if (process == Visibility.Unset)
			process = EventSpecs.getArgPrivacy(code, n);
		return process;
	}

	public final BaseArg getBaseArg(int n)
	{
		return (BaseArg)args.get(n);
	}

	@Override
	public final Argument getArgument(int n)
	{
		return (Argument)args.get(n);
	}

	public final AppArg getPackageArg(int n)
	{
		return (AppArg)args.get(n);
	}

	public final boolean isAborted()
	{
		return abort;
	}

	@Override
	public final TextArg getTextArg(int n)
	{
		return (TextArg)args.get(n);
	}

	@Override
	public final int getArgCount()
	{
		return args.size();
	}

	@Override
	public final Attribute getAttribute(int n)
	{
		return (Attribute)args.get(n);
	}

	@Override
	public final AttributeBundle serialize(int version)
	{
		// abort and pri are written only when they differ from false and getDefaultPriority, the
		// defaults the restore constructor applies.
		AttributeBundle b = new AttributeBundle("Event", 2);
		b.putInt("code", code);
		if (abort)
			b.putBoolean("abort", abort);
		if (priority != getDefaultPriority())
			b.putInt("pri", priority);
		EventSpecs.getSpec(code).saveArgs(b, args, version);
		super.saveTo(b);
		return b;
	}

	@Override
	public int compareTo(Object another)
	{
		// Only TaskEvent instances compare by name, and any other ProfileContext gives 0. The
		// other event's name is compared against this one's, preferring a label over the event
		// label.
		ProfileContext o2 = (ProfileContext)another;
		int comp = 0;
		if (o2.getClass() == TaskEvent.class)
		{
			TaskEvent o2e = (TaskEvent)o2;
			String name1 = o2e.hasLabel() ? o2e.getLabel() : EventSpecs.getEventLabel(o2e.code);
			String name2 = hasLabel() ? getLabel() : EventSpecs.getEventLabel(code);
			comp = name1.compareToIgnoreCase(name2);
		}
		return comp;
	}

	@Override
	public ProfileContext duplicateContext()
	{
		return duplicate();
	}

}
