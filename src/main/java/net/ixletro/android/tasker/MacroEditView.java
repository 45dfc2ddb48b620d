/*
 * Edits a task inside a host activity. It shows one row per action plus a trailing add row, sends
 * a tapped row to ActionEdit for a result, and puts the returned action back into the task. The
 * task is resolved lazily: a given task is used as is, a stored id is copied from the data, and
 * otherwise a temporary task is made, so getTask never returns null. Edits stay on that in-memory
 * task until commitTask files it in a project. The host must pass results for request 70 to
 * handleActivityResult.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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
    /**
     * -1 means no stored task; commitTask sets this to the filed task's id.
     */
    private int taskId = -1;

    public MacroEditView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * setTask draws rows only once init has set the activity, and editAction starts ActionEdit
     * from that activity.
     */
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
        if (activity != null)
            showActions();
    }

    public final int getTaskId()
    {
        return taskId;
    }

    /**
     * The task being edited; a stored one is taken as a copy, kept until commitTask.
     */
    public final ProfileTask getTask()
    {
        // A stored id that no longer resolves falls through to a new temporary task.
        if (task == null && taskId != -1)
        {
            ProfileTask stored = SceneManager.getPassiveInstance(getContext()).getTaskById(taskId);
            if (stored != null)
                task = stored.copy();
        }
        if (task == null)
            task = SceneManager.newTempTask();
        return task;
    }

    /**
     * Stores the task in the data; a new or temporary one gets its id there.
     */
    public final void commitTask(int projectTarget)
    {
        ProfileTask t = getTask();
        SceneManager.getPassiveInstance(getContext()).addTaskToProject(t, projectTarget);
        // The id is read back after filing, so getTaskId then reports the id the data gave the
        // task.
        taskId = t.getId();
    }

    /**
     * A task that is not anonymous needs a name.
     */
    public final boolean validate(boolean anonymous)
    {
        // Showing error 631 and returning false lets the caller stop before saving.
        if (!anonymous && !getTask().hasName())
        {
            UiHelper.error(getContext(), 631, "");
            return false;
        }
        return true;
    }

    public static boolean handlesRequest(int request)
    {
        return request == EDIT_ACTION;
    }

    /**
     * An action edited in ActionEdit comes back under "actisss", at "actionindex" or -1 for a new
     * one at the end.
     */
    public final void handleActivityResult(int request, int result, Intent data)
    {
        if (result != Activity.RESULT_OK || data == null)
            return;
        Param action = new Param(new AttributeBundle(data.getBundleExtra("actisss")));
        // When the result carries no actionindex, the index this view sent, kept in editing, is
        // used instead.
        int index = data.getIntExtra("actionindex", editing);
        // -1 appends the action; any other index replaces the action at that index.
        if (index == -1)
            getTask().getParams().add(action);
        else
            getTask().substituteAction(action, index);
        showActions();
        // The listener hears only about accepted results, because a cancel or an empty result
        // returns early above.
        if (listener != null)
            listener.onTaskChanged();
    }

    /**
     * The request code for ActionEdit; handlesRequest lets the host route results by it.
     */
    private static final int EDIT_ACTION = 70;

    // the action index open in ActionEdit, -1 for a new one
    private int editing = -1;

    /**
     * One row per action, which opens it in ActionEdit, and a last row that adds one.
     */
    private void showActions()
    {
        removeAllViews();
        setOrientation(VERTICAL);
        List actions = getTask().getParams();
        // The loop runs one step past the last action, and that extra step makes the add row with
        // index -1. Example: two actions give rows 0, 1 and "+".
        for (int i = 0; i <= actions.size(); i++)
        {
            final int index = i < actions.size() ? i : -1;
            TextView row = new TextView(getContext());
            row.setText(index == -1 ? "+" : ((Param) actions.get(i)).getName());
            row.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    editAction(index);
                }
            });
            addView(row);
        }
    }

    final void editAction(int index)
    {
        // Kept so that a result without actionindex still lands on this action.
        editing = index;
        Intent intent = new Intent(activity, ActionEdit.class);
        intent.putExtra("raf", EditMode.None.toString());
        intent.putExtra("actioncode", index);
        if (index != -1)
            intent.putExtra("aci", ((Param) getTask().getParams().get(index)).pack(0).toBundle());
        // The scene name and the element names go along only when setEditingSceneData has provided
        // them.
        if (sceneName != null)
            intent.putExtra("sc", sceneName);
        // The names are copied into an ArrayList because the intent extra takes that type.
        if (elementNames != null)
            intent.putStringArrayListExtra("el", new java.util.ArrayList(elementNames));
        activity.startActivityForResult(intent, EDIT_ACTION);
    }
}
