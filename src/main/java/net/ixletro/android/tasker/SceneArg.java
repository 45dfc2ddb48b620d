/*
 * Wraps an optional Scene as an argument value. The scene is read from and written to the "scene"
 * sub-bundle of a version-1 AttributeBundle, and the argument's text is the scene's name.
 */
package net.ixletro.android.tasker;

/**
 * A scene held inside an argument, such as the item layout of a list element.
 */
public class SceneArg extends BaseArg
{
	private Scene scene;

	public SceneArg() { }

	public SceneArg(AttributeBundle b)
	{
		super(b, getTypeName(), 1);
		// A null bundle, or one without "scene", leaves the argument empty: hasValue is false and
		// getText gives an empty name.
		if (b != null && b.has("scene"))
			scene = new Scene(b.getBundle("scene"));
	}

	public static String getTypeName() { return "SceneArg"; }

	public final boolean hasValue() { return scene != null; }
	public final Scene getScene() { return scene; }
	public final void setScene(Scene s) { scene = s; }
	public final String getSceneName() { return scene == null ? "" : scene.getName(); }

	@Override
	public final String getText() { return getSceneName(); }

	@Override
	public final AttributeBundle toBundle(int flags)
	{
		final AttributeBundle b = new AttributeBundle(getTypeName(), 1);
		writeBase(b);
		if (scene != null)
			b.putBundle("scene", scene.serialize(flags));
		return b;
	}
}
