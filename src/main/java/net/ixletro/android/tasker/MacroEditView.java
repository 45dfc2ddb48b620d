package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Edits the task of an element event inside the element editor: its action list, and for a new
 * task its name.
 */
public class MacroEditView extends LinearLayout
{
    private Activity activity;
    private TaskEditListener listener;
    private List relevantVariables; // String
    private String sceneName;
    private List elementNames; // String

    /**
     * task is null when taskId names a task already in the data.
     */
    private ProfileTask task;
    private int taskId = -1;

    public MacroEditView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public final void init(Activity activity, TaskEditListener listener, int titleId, int mode)
    {
        this.activity = activity;
        this.listener = listener;
    }

    public final void setRelevantVariableNames(List names)
    {
        relevantVariables = names;
    }

    public final void setEditingSceneData(String sceneName, List elementNames)
    {
        this.sceneName = sceneName;
        this.elementNames = elementNames;
    }

    public final void setTask(ProfileTask task, int taskId)
    {
        this.task = task;
        this.taskId = taskId;
    }

    public final int getTaskId()
    {
        return taskId;
    }

    public final ProfileTask getTask()
    {
        throw new UnsupportedOperationException("gap: MacroEditView.getTask");
    }

    public final void commitTask(int projectTarget)
    {
        throw new UnsupportedOperationException("gap: MacroEditView.commitTask");
    }

    public final boolean validate(boolean anonymous)
    {
        throw new UnsupportedOperationException("gap: MacroEditView.validate");
    }

    public static boolean handlesRequest(int request)
    {
        throw new UnsupportedOperationException("gap: MacroEditView.handlesRequest");
    }

    public final void handleActivityResult(int request, int result, Intent data)
    {
        throw new UnsupportedOperationException("gap: MacroEditView.handleActivityResult");
    }
}
