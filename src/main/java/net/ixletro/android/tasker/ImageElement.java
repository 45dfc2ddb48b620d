/*
 * Shows a bitmap from attribute 1 in an ImageView, with opacity kept in argument 2. updateDisplay
 * reloads the bitmap only on the first display, when the source has changed, or when the source is
 * variable. lastSource records the attribute last loaded, and createView clears it so every new
 * view loads the image again. A press paints the theme colour as the background, and release
 * restores the element's own background or transparency. duplicate and the bundle constructor go
 * through serialize, which writes the name, the version and the base state.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Set;

public final class ImageElement extends BaseElement implements ElementInterface {

    protected static final ElementDefaults defaultProps = new ElementDefaults(
    		4,
    		1, 1205, "sename:1", 0,
    		4, 840, "", 0,
    		0, 1104, "0:255:255", 0
    		);

    /**
     * The attribute loaded into the current view. Null forces the next updateDisplay to load the
     * image.
     */
    private Attribute lastSource = null;

	/**
	 * Returned unchanged by getIds.
	 */
	private static final int resourceIds[] = new int[] { 69, 81, 342 };
    /**
     * Returned unchanged by getEventTypes, so no other event kinds are offered for this element.
     */
    private static final EventType[] triggerTypes = new EventType[] { EventType.Click, EventType.LongClick, EventType.Stroke };

    public static String getElementName() { return "ImageElement"; }
    public static int getElementVersion() { return 1; }

    public ImageElement() {
    	super(WidgetType.IMAGE);
    	setArgInt(2, 255); // opacity
    }

    public ImageElement(AttributeBundle b) {
    	super(WidgetType.IMAGE, b, getElementName(), getElementVersion());
    }

    // attribute 1 holds the image source
    private boolean hasImageSource() { return !getAttribute(1).isEmpty(); }

	public final void setOpacity(int alpha) { setArgInt(2, alpha); }

    // background
    @Override
	protected final boolean showPressed() {
    	final ImageView iv = (ImageView)getDisplay();
    	iv.setBackgroundColor(SceneFactory.getThemeColour(iv.getContext()));
    	return true;
	}

	@Override
	protected final void clearPressed() {
		// Without a background of its own the element goes back to transparent (colour 0).
		if (hasBackground())
			applyBackground();
		else 
			getDisplay().setBackgroundColor(0);
	}

    @Override
    public final View createView(Context c, int index) {
    	// a new view is loaded whatever the source
    	lastSource = null;
    	return new ImageView(c);
    }
    @Override
    public final String getText(Context c) {
    	return hasImageSource() ? getAttribute(1).getText() : null;
	}
    @Override
    public final BaseElement duplicate(boolean cloneTasks) {
    	// The copy is made by a serialize round-trip, so only what saveTo writes is carried over;
    	// lastSource starts null in the copy.
    	return new ImageElement(serialize(0));
    }

    @Override
    public final void updateDisplay(Context context, String s, final int updateMode) {
    	final ImageView iv = (ImageView)getDisplay();
    	
    	// The view is capped to the element's size, and FIT_XY then stretches the bitmap to fill
    	// it, ignoring its aspect ratio.
    	iv.setMaxHeight(getHeight());
    	iv.setMaxWidth(getWidth());
    	
    	iv.setScaleType(ImageView.ScaleType.FIT_XY); 

    	// A locked element keeps whatever image and opacity it already shows.
    	if(!isLocked()) {
	    	if(hasImageSource()) {
	    
	    		try {
	    			Attribute a = getAttribute(1);
	    			
	    			// update if source has changed, or is dynamic, or is first time
	    			boolean update = false;
	    			if(lastSource != null) {
	    				// A variable source reloads on every call because its value can change
	    				// while the attribute stays equal.
	    				update = a.isVariable() || !a.equals(lastSource);
	    			} else {
	    				update = true;
	    			}

	    			if(update) {
			    		
			    		// When no bitmap comes back, the old image stays. lastSource is still set
			    		// below, so an unchanged, non-variable source is not tried again.
			    		Bitmap b = a.getBitmap(context, getWidth(), getHeight(), "imageElement/" + getName());
			    		if(b != null)
			    			iv.setImageBitmap(b);

			    		lastSource = a;
	    			}
				} catch(final Exception e) {
		    		// An exception thrown before lastSource is set leaves it unchanged, so the
		    		// next call tries again.
		    		Log.warn("SEI", "updateDisplayContents", e);
				}
				// Opacity is applied on every call with a source, even when no reload happened, so
				// setOpacity shows on the next display.
				ViewUtils.applyAlpha(iv, getArgInt(2));
	    	} else {
	    		// remove image
	    		iv.setImageBitmap(null);
	    		// Clearing lastSource means a source set again later is loaded even if it equals
	    		// the old one.
	    		lastSource = null;
	    	}
    	}
    }

    /**
     * Adds to s the variables named by the image source. An element without a source adds nothing.
     */
    public final void collectVariables(Set s) {
    	if(hasImageSource()) {
	    	Attribute a = getAttribute(1);
	    	a.collectVariables(s);
    	}
    }

    public final void setImageSource(Attribute a) { setArg(1, a); }

    // follows the scene's size when the scene is laid out again (a scene background)
    private boolean autoSize = false;

    public final void setAutoSize(boolean on) { autoSize = on; }
    public final boolean isAutoSize() { return autoSize; }

    public final void addImageRefs(Set refs) {
    	if(hasImageSource())
    		getAttribute(1).loadIcons(refs);
    }

    @Override
    public final void bindListeners(final ElementEventListener listener, FilterRegistry f) {
    	// The filtering result from the click binding is passed on to the stroke binding.
    	boolean filtering = super.setClickHandler(getDisplay(), f, listener);
    	super.setStrokeHandler(getDisplay(), f, listener, filtering);
    }

    @Override
    public final boolean matches(String var, String message) {
    	// var and message are not looked at: any variable image source reports a match and so is
    	// reloaded.
    	return hasImageSource() ? getAttribute(1).isVariable() : false;
	}
    
    @Override
    public final String[] getDisplayNames(Resources res, int listId) { return null; }

    public final Attribute getImageSource() { return getAttribute(1); }
    public final int getAlpha() { return getArgInt(2); }

    @Override
    public final EventType[] getEventTypes() {
    	return triggerTypes;
    }

    @Override
	protected final ElementDefaults getDefaults() { return defaultProps; }

	@Override
	public final int[] getIds() { return resourceIds; }

	@Override
	public final View getView() { return getDisplay(); }
    
    @Override
	public final AttributeBundle serialize(int flags) {
		// The name and version written here are the ones the bundle constructor checks when
		// reading the element back.
		AttributeBundle b = new AttributeBundle(ImageElement.getElementName(), ImageElement.getElementVersion());
		super.saveTo(b, flags);
		return b;
	}
}
