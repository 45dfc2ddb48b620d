/*
 * Holds one string argument and converts it to and from an AttributeBundle of type "Str", version
 * 3, with the string stored under "val". Export and import pass the string through CryptKeys after
 * ensureKey, while plain bundle writes and reads leave it as is. collectReferences reports the
 * scene, scene element, task or profile the string names, based on the argument's description.
 */
package net.ixletro.android.tasker;

import android.text.TextUtils;

import java.util.Set;

/**
 * String argument. Export runs the value through CryptKeys.encrypt and import through decrypt,
 * both with the same key, so the two sides must stay in step.
 */
public class TextArg extends BaseArg implements Arg
{
	/**
	 * Defaults to the empty string. The bundle constructor also maps a missing value to empty, but
	 * the String constructor and setValue store whatever they are given.
	 */
	String value = "";

	public TextArg(String v) { value = v; }
	public TextArg() { }
	public static int getVersion() { return 3; }
	public static String getTypeName() { return "Str"; }

	public static boolean isValidType(String type)
	{
		// Only the type codes "c" and "pp" are accepted. A null type throws, because equals is
		// called on it.
		return type.equals("c") || type.equals("pp");
	}

	/**
	 * An empty string, measured after encryption when exporting, writes no "val" key at all, so
	 * reading the bundle back gives the default empty value.
	 */
	private AttributeBundle buildTaskCopy(int version, boolean forExport)
	{
		AttributeBundle taskData = new AttributeBundle(getTypeName(), getVersion());
		super.writeBase(taskData);

		final String ARG_TYPED_VALUE = "val";

		taskData.registerKey(ARG_TYPED_VALUE);
		String v = value;
		if (forExport)
		{
			// ensureKey runs first so that the key exists before encrypt uses it.
			ensureKey();
			v = CryptKeys.encrypt("!(%)(DJJJ!!", v);
		}
		if (v.length() > 0)
			taskData.putString(ARG_TYPED_VALUE, v);

		return taskData;
	}

    /**
     * Calls SceneManager.isPasswordCrypt only when CryptKeys reports the key missing, and discards
     * its result.
     */
    private static void ensureKey()
    {
        if (!CryptKeys.hasKey("!(%)(DJJJ!!")) SceneManager.isPasswordCrypt();
    }

	public final AttributeBundle toTask(int version, boolean forExport) { return buildTaskCopy(version, forExport); }

	public final void setValue(String v) { value = v; }
    public final void replaceInValue(final String from, final String to) {
        // replaceAll treats from as a regular expression and to as a replacement pattern, so
        // characters such as $ and \ in to are special. A null or empty value is left alone.
        if (!TextUtils.isEmpty(value)) value = value.replaceAll(from, to);
    }

    /**
     * A null bundle gives an empty value.
     */
    public TextArg(AttributeBundle taskData, boolean forImport)
	{
		super(taskData, getTypeName(), getVersion());

		if (taskData == null)
			value = "";
		else
		{
			final String ARG_TYPED_VALUE = "val";

			value = taskData.getString(ARG_TYPED_VALUE);
			// Decryption runs only for imports, and only when a value is present.
			if (value != null && forImport)
			{
                ensureKey();
				value = CryptKeys.decrypt("!(%)(DJJJ!!", value);
			}

			// Bundles older than version 3 have their value passed through Variables.toCamelCase,
			// so a version-2 bundle is converted. Version 3 and later are kept as stored.
			if (value == null)
				value = "";
			else if (taskData.getVersion() < 3)
				value = Variables.toCamelCase(value);
		}
	}

    /**
     * Empty values and values starting with % add nothing. The argument description picks the
     * reference kind: "sname" adds a scene, "m" a task and "prof" a profile. "sename" adds a scene
     * element keyed as inputName + ":::" + value, for example "S1:::B1", unless inputName also
     * starts with %. Any other description adds nothing.
     */
    public final void collectReferences(Set outRefs, int sourceType, int sourceId, String inputName) {
        if (!TextUtils.isEmpty(value)) {
            final String refName = value;
            if (!refName.startsWith("%")) {
                final String argIdentifier = ActionSpecs.getArgDescription(sourceType, sourceId);

                if (argIdentifier.equals("sname")) {
                    outRefs.add(new EntityRef(EntityType.Scene, refName));
                } else if (argIdentifier.equals("sename")) {
                    if (!inputName.startsWith("%")) {
                        String sanitizedRef = inputName + ":::" + refName;
                        outRefs.add(new EntityRef(EntityType.SceneElement, sanitizedRef));
                    }
                } else if (argIdentifier.equals("m")) {
                    outRefs.add(new EntityRef(EntityType.Task, refName));
                } else if (argIdentifier.equals("prof")) {
                    outRefs.add(new EntityRef(EntityType.Profile, refName));
                }
            }
        }
    }

	/**
	 * True whenever value is non-null, so an empty string still counts as having a value.
	 */
	public final boolean hasValue() { return value != null; }
	public final String getValue() { return value; }
	@Override
	public final String getText() { return value; }
	/**
	 * Plain bundles never encrypt, unlike toTask when forExport is set.
	 */
	@Override
	public final AttributeBundle toBundle(int version) { return buildTaskCopy(version, false); }
}
