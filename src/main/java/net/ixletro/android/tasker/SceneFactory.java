package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Builds the built-in scenes that actions show (lock, enter key, popup, menu, task buttons,
 * variable query, HTML popup) and their list layouts.
 */
final class SceneFactory
{
    private SceneFactory()
    {
    }

    /**
     * The theme's accent colour, used for an element's pressed look.
     */
    static int getThemeColour(Context context)
    {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, tv, true);
        return tv.data;
    }

    static OverlayConfig createListLayout(Context context, GridStyle style)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.createListLayout");
    }

    static OverlayConfig createLockScene(Context context)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.createLockScene");
    }

    static OverlayConfig createEnterKeyScene(Context context)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.createEnterKeyScene");
    }

    static OverlayConfig createPopupScene(Context context)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.createPopupScene");
    }

    static OverlayConfig createMenuScene(Context context, GridStyle style, int columns)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.createMenuScene");
    }

    static OverlayConfig createPopupTaskButtonsScene(Context context)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.createPopupTaskButtonsScene");
    }

    static OverlayConfig createVariableQueryScene(Context context)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.createVariableQueryScene");
    }

    static OverlayConfig createHtmlPopupScene()
    {
        throw new UnsupportedOperationException("gap: SceneFactory.createHtmlPopupScene");
    }

    static String getDefaultLabel()
    {
        throw new UnsupportedOperationException("gap: SceneFactory.getDefaultLabel");
    }

    static String getAltLabel()
    {
        throw new UnsupportedOperationException("gap: SceneFactory.getAltLabel");
    }

    static String getListMenuName()
    {
        throw new UnsupportedOperationException("gap: SceneFactory.getListMenuName");
    }

    static String getGridMenuName()
    {
        throw new UnsupportedOperationException("gap: SceneFactory.getGridMenuName");
    }

    static void resizeListMenu(OverlayConfig scene, int itemCount)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.resizeListMenu");
    }

    static void resizeGridMenu(OverlayConfig scene, int itemCount)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.resizeGridMenu");
    }

    static SceneInfo getLockSceneInfo(Resources res, OverlayConfig scene)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.getLockSceneInfo");
    }

    static SceneInfo getTextEntrySceneInfo(Resources res, OverlayConfig scene)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.getTextEntrySceneInfo");
    }

    static SceneInfo getPopupSceneInfo(Resources res, OverlayConfig scene)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.getPopupSceneInfo");
    }

    static SceneInfo getMenuSceneInfo(Resources res, OverlayConfig scene)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.getMenuSceneInfo");
    }

    static SceneInfo getPopupTaskButtonsSceneInfo(Resources res, OverlayConfig scene)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.getPopupTaskButtonsSceneInfo");
    }

    static SceneInfo getHtmlPopupSceneInfo(Resources res, OverlayConfig scene)
    {
        throw new UnsupportedOperationException("gap: SceneFactory.getHtmlPopupSceneInfo");
    }
}
