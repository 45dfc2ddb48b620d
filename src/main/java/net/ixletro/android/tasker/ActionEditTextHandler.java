/*
 * Receives the text chosen for one argument of the action being edited and applies it to the
 * editor. Only message code 1 carrying a "text" string is handled. A few known titles are first
 * replaced by fixed argument values. If the argument has a setting type and the text is not one of
 * its options, a generated view operation is run against the editor instead. Otherwise the text
 * goes into both text widgets and into the action's argument, and the argument state is refreshed.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class ActionEditTextHandler extends Handler {
    final ActionEdit editor;
    final int index, requestCode;

    ActionEditTextHandler(ActionEdit ae, int index, int requestCode) {
        super();
        editor = ae;
        this.index = index;
        this.requestCode = requestCode;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Any other message code, or a message without "text", leaves the editor unchanged.
        if(msg.what == 1) {
            String text = msg.getData().getString("text");
            if(text != null) {
                // map some action titles to fixed argument values
                if(text.equals(Strings.getString(editor, 1656, new Object[] { }) + " " + ActionSpecs.getActionTitle(551))) {
                    text = SceneFactory.getDefaultLabel();
                } else if(text.equals(Strings.getString(editor, 1489, new Object[] { }) + " " + ActionSpecs.getActionTitle(551))) {
                    text = SceneFactory.getAltLabel();
                } else if(text.equals(ActionSpecs.getActionTitle(15))) {
                    text = "Lock";
                } else if(text.equals(ActionSpecs.getActionTitle(550))) {
                    text = "Popup";
                } else if(text.equals(ActionSpecs.getActionTitle(941))) {
                    text = "HTML Popup";
                } else if(text.equals(ActionSpecs.getActionTitle(552))) {
                    text = "Popup Task Buttons";
                } else if(text.equals(ActionSpecs.getActionTitle(595))) {
                    text = "Variable Query";
                } else if(text.equals(ActionSpecs.getActionTitle(436))) {
                    text = "Enter Key";
                }		

                int actionCode = editor.action.getCode();

                // When either test fails, the operation is null and the text is stored as a plain
                // argument value below.
                PluginOperation action =
                    ActionSpecs.hasSettingTypeFor(actionCode, index) &&
                    !ActionSpecs.containsOption(text, actionCode, index) 
                    ? ActionSpecs.createActionView(editor.getResources(), actionCode, index, editor.getSceneManager().resolveName(text)) : null;

                if(action == null) {
                    editor.editTexts[index].setText(text);
                    editor.valueTexts[index].setText(text);

                    // Both widgets are updated before the action's value, so the displayed text
                    // and the stored argument stay the same.
                    editor.action.setArgValue(index, text);

                    editor.updateArgState(index);

                    // For request code 1648 the whole UI is rebuilt from the action. Scene element
                    // actions rebuild from argument 1 and all other actions from this argument's
                    // index.
                    if(requestCode == 1648) {
                        if(ActionSpecs.isSceneElementAction(actionCode))
                            editor.setUIFromAction(1);
                        else
                            editor.setUIFromAction(index);
                    }
                } else {
                    // The plain-text path is skipped here, so the operation itself decides what is
                    // written to the editor.
                    action.execute(editor);
                }
            }
        }
    }
}
