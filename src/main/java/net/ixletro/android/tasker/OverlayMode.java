/*
 * Nine ways to show a scene, from overlay through dialog to activity; the constants are persisted
 * and used as indices.
 */
package net.ixletro.android.tasker;

/**
 * How a scene is shown. Stored by ordinal (Show Scene arg 1) and indexes Scene's
 * windowModeNames and windowModeTitleIds, so the order must stay fixed.
 */
public enum OverlayMode
{
    Overlay,
    OverlayBlocking,
    OverlayBlockingFullDisplay,
    Dialog,
    DialogBlurBehind,
    DialogDim,
    ActivityFullWindow,
    ActivityFullDisplay,
    ActivityFullDisplayNoTitle
}
