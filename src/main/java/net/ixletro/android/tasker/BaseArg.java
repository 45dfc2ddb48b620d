/*
 * Common ground for the argument kinds: a visibility setting that each subclass reads from and
 * writes to its AttributeBundle, and a factory that picks the kind by number. Subclass
 * constructors pass their bundle up, so its type name and version are checked first, and their
 * toBundle calls writeBase.
 */
package net.ixletro.android.tasker;

/**
 * Base of the argument kinds. Each kind is stored as its own type name and version, plus the
 * visibility under "vis" when it is not Unset.
 */
public abstract class BaseArg implements Arg
{
	private Visibility visibility = Visibility.Unset;

	protected BaseArg()
	{
	}

	// b is null for a new argument
	protected BaseArg(AttributeBundle b, String type, int version)
	{
		// A new argument keeps Unset; only a stored one is checked with verify and has its
		// visibility read.
		if (b != null) {
			b.verify(type, version);
			visibility = IntentPortal.parseVisibility(b.getString("vis"));
		}
	}

	protected final void writeBase(AttributeBundle b)
	{
		if (visibility != Visibility.Unset)
			b.putString("vis", visibility.toString());
	}

	@Override
	public final Visibility getVisibilitySetting() { return visibility; }

	public final void setVisibility(Visibility v) { visibility = v; }

	// the value as plain text
	public abstract String getText();

	// an argument of the kind (ArgTable's kind numbers) read from b, or new when b is null
	static BaseArg fromBundle(int kind, AttributeBundle b)
	{
		switch (kind) {
		case 0: return new Argument(b);
		case 1: return new TextArg(b, false);
		case 2: return new AppArg(b);
		case 3: return new BoolArg(b);
		case 4: return new Attribute(b);
		case 5: return new BundleArg(b);
		// Any kind number not listed, such as 6 or a negative one, gives a SceneArg.
		default: return new SceneArg(b);
		}
	}
}
