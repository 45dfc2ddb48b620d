/*
 * Lookups that scenes, elements and editors make into the stored profiles, tasks, projects and
 * scenes, addressed by numeric id, by name or by a project target index. Most list results are raw
 * ArrayLists or Lists, so callers must cast each item to the type they expect. Several checks take
 * names as plain strings, so a caller can test whether a scene, scene element or task exists
 * before it acts on it.
 */
package net.ixletro.android.tasker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * What scenes, elements and the editors read from the data store (SceneManager).
 */
public interface SceneContext
{
    String getProfileName(int id);
    ArrayList getSceneNames(int projectTarget, SortOrder sortOrder, boolean includeHidden);
    ArrayList getTaskList(int projectTarget, TaskSortOrder sortType);
    ArrayList getTaskNames(ArrayList taskList);
    Set collectVariables(int projectTarget, boolean collectSystemVars);
    boolean isSceneNamed(String name);
    Scene copyScene(String name);
    int getProjectIndexForTask(int taskId);
    String getProjectName(int projectTarget);
    boolean hasEntity(EntityRef ref);
    ArrayList getTaskTitles(ArrayList taskList);
    WidgetType getElementType(String sceneName, String elementName);
    boolean isTaskNameUsed(String name);
    List getSceneElementNames(String sceneName, int actionCode);
    boolean hasSceneElement(String sceneName, String elementName);
    ArrayList getProfileNames();
    ProfileTask getTaskById(int id);
    ProfileTask getTaskByName(String name);
    Attribute getTaskIcon(String name);
    ArrayList getSortedTaskNames();
    boolean hasProfile(int id);
    boolean hasScene(String sceneName);
    boolean hasTask(int id);
    boolean isSceneFinished(String scene);
    Scene getSceneByName(String sceneName);
    ArrayList getNames(ArrayList sceneIds);
    ArrayList getValues(ArrayList sceneIds);
    ArrayList getNameList();
    String resolveName(String name);
    boolean sceneSupportsActivity(String sceneName);
    boolean sceneHasInputElements(String sceneName);
}
