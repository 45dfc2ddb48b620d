/*
 * Supplies profile rows for a list view from a SceneManager, filtered by profile type and project
 * index. setProfileType reloads the sorted list and notifies the view, and until then the list is
 * empty. getView turns each Profile into a title, an enable switch, up to four condition rows and
 * up to two task slots. The per-row listener classes receive this adapter and read its handlers,
 * which setListeners must install first, and its userMode and prefs fields.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ProfileListAdapter
extends SelectableListAdapter
{
	private Context context;
	private SceneManager profileSet;
	/**
	 * Holds Profile objects, and list positions index straight into it.
	 */
	private List profiles;
	private LayoutInflater inflater;
	private PackageManager packageManager;
	private Resources resources;
	private Drawable timeIcon, locationIcon, eventIcon, stateIcon, dayIcon;
	/**
	 * Only read at the next reload, so changing it alone does not change the shown list.
	 */
	private int projectIndex;
	SharedPreferences prefs;
	/**
	 * True only for ProfileType.User; ProfileTouchListener forwards touches only in this mode.
	 */
	boolean userMode;
	/**
	 * Null until setListeners runs; the row listener classes read these through the adapter
	 * reference.
	 */
	protected ViewActionListener taskRowHandler = null;
	protected ItemViewActionListener contextRowHandler = null;
	protected ListItemActionListener rowActionHandler = null;
	protected ListItemTouchListener listHandler = null;

	/**
	 * A missing key reads as true; when false, group rows get a disabled switch.
	 */
	public static boolean isPenEnabled(SharedPreferences prefs)
	{
		return prefs.getBoolean("pen", true);
	}

	public ProfileListAdapter(Context context, SceneManager profileSet, int projectIndex)
	{
		super(context);
		profiles = new ArrayList();
		this.context = context;
		this.profileSet = profileSet;
		this.projectIndex = projectIndex;
		inflater = LayoutInflater.from(context);
		packageManager = context.getPackageManager();
		resources = context.getResources();
		// Condition icons are resolved once from theme attributes and reused for every row.
		timeIcon = DisplayUtils.getAttrDrawable(context, R.attr.iconContextTime);
		locationIcon = DisplayUtils.getAttrDrawable(context, R.attr.iconContextLoc);
		eventIcon = DisplayUtils.getAttrDrawable(context, R.attr.iconContextEvent);
		stateIcon = DisplayUtils.getAttrDrawable(context, R.attr.iconContextState);
		dayIcon = DisplayUtils.getAttrDrawable(context, R.attr.iconContextDay);
		prefs = context.getSharedPreferences(PrefsConstants.PREFS_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * The new project index is always stored, but the list is reloaded only when changeFilter is
	 * set.
	 */
	public final void updateProfiles(int newProjectIndex, ProfileType profileType, boolean changeFilter)
	{
		projectIndex = newProjectIndex;
		if (changeFilter)
			setProfileType(profileType);
	}

	/**
	 * Replaces the whole list with a freshly sorted snapshot, then asks attached views to redraw.
	 */
	public final void setProfileType(ProfileType profileType)
	{
		userMode = profileType == ProfileType.User;
		profiles = profileSet.getProfilesSorted(resources, profileType, projectIndex);
		notifyDataSetChanged();
	}

	public final void setListeners(ListItemActionListener rowActionHandler, ItemViewActionListener contextRowHandler,
	ViewActionListener taskRowHandler, ListItemTouchListener listHandler)
	{
		this.rowActionHandler = rowActionHandler;
		this.contextRowHandler = contextRowHandler;
		this.taskRowHandler = taskRowHandler;
		this.listHandler = listHandler;
	}

	public final boolean isAnimationEnabled()
	{
		return prefs.getBoolean("anm", true);
	}

	/**
	 * Does not reload; the new index takes effect at the next setProfileType.
	 */
	public final void setProjectIndex(int projectIndex)
	{
		this.projectIndex = projectIndex;
	}

	/**
	 * Linear scan for the first profile with the id: for ids [5, 9, 3], id 9 gives 1 and id 4
	 * gives -1.
	 */
	public final int findPositionById(int id)
	{
		int result = 0;
		boolean found = false;
		Profile profile;
		for (Iterator iterator = profiles.iterator(); iterator.hasNext();)
		{
			profile = (Profile)iterator.next();
			if (profile.getId() == id)
			{
				found = true;
				break;
			}
			result++;
		}

		if (!found)
			result = -1;
		return result;
	}

	@Override
	public final int getCount()
	{
		return profiles.size();
	}

	@Override
	public final Object getItem(int position)
	{
		Object obj = null;
		// A position past the end is logged and gives null; a negative position is not checked and
		// reaches List.get.
		if (position < getCount())
		{
			obj = profiles.get(position);
		} else
		{
			Log.error("ProfileListAdapter", (new StringBuilder("requesting item ")).append(position).append(", there are only ").append(profiles.size()).append(" profiles").toString());
		}
		return obj;
	}

	@Override
	public final long getItemId(int i)
	{
		// The id is just the position, so ids shift whenever the list is reloaded or reordered.
		return i;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent)
	{
		// A recycled view still shows the previous profile, so every part of the row below is set
		// again on each call.
		Profile profile = (Profile)profiles.get(position);
		boolean isGroup = profile.isGroup();
		// Non-group profiles always get an enabled switch, and groups only when the pen preference
		// is on.
		boolean enableIt = isPenEnabled(prefs) || !isGroup;
		if (view == null)
		{
			view = inflater.inflate(R.layout.profile_list_item, null);
			RowViewHolder holder = new RowViewHolder(this);
			holder.headerLayout = (LinearLayout)view.findViewById(R.id.list_item);
			holder.icons = new ImageView[4];
			holder.rowIcons = new ImageView[2];
			holder.leftArrows = new ImageView[2];
			holder.labels = new TextView[4];
			// Two task slots with three text lines each.
			holder.cellLabels = (TextView[][])Array.newInstance(TextView.class, new int[] {2, 3});
			holder.leftRows = new LinearLayout[4];
			holder.rightRows = new LinearLayout[2];
			holder.rightArrows = new ImageView[2];
			holder.checkIcons = new ImageView[4];
			holder.extraLabels = new TextView[3];
			holder.titleLabel = (TextView)view.findViewById(R.id.profile_name);
			holder.bottomLayout = (LinearLayout)view.findViewById(R.id.indicator_layout);
			holder.rightRows[0] = (LinearLayout)view.findViewById(R.id.task_layout_one);
			holder.rightRows[1] = (LinearLayout)view.findViewById(R.id.task_layout_two);
			holder.leftRows[0] = (LinearLayout)view.findViewById(R.id.context_layout_one);
			holder.leftRows[1] = (LinearLayout)view.findViewById(R.id.context_layout_two);
			holder.leftRows[2] = (LinearLayout)view.findViewById(R.id.context_layout_three);
			holder.leftRows[3] = (LinearLayout)view.findViewById(R.id.context_layout_four);
			holder.labels[0] = (TextView)view.findViewById(R.id.context_text_one);
			holder.labels[1] = (TextView)view.findViewById(R.id.context_text_two);
			holder.labels[2] = (TextView)view.findViewById(R.id.context_text_three);
			holder.labels[3] = (TextView)view.findViewById(R.id.context_text_four);
			holder.icons[0] = (ImageView)view.findViewById(R.id.icon_one);
			holder.icons[1] = (ImageView)view.findViewById(R.id.icon_two);
			holder.icons[2] = (ImageView)view.findViewById(R.id.icon_three);
			holder.icons[3] = (ImageView)view.findViewById(R.id.icon_four);
			holder.extraLabels[0] = (TextView)view.findViewById(R.id.logic_icon_one);
			holder.extraLabels[1] = (TextView)view.findViewById(R.id.logic_icon_two);
			holder.extraLabels[2] = (TextView)view.findViewById(R.id.logic_icon_three);
			holder.cellLabels[0][0] = (TextView)view.findViewById(R.id.task_text_one_line_one);
			holder.cellLabels[0][1] = (TextView)view.findViewById(R.id.task_text_one_line_two);
			holder.cellLabels[0][2] = (TextView)view.findViewById(R.id.task_text_one_line_three);
			holder.cellLabels[1][0] = (TextView)view.findViewById(R.id.task_text_two_line_one);
			holder.cellLabels[1][1] = (TextView)view.findViewById(R.id.task_text_two_line_two);
			holder.cellLabels[1][2] = (TextView)view.findViewById(R.id.task_text_two_line_three);
			holder.leftArrows[0] = (ImageView)view.findViewById(R.id.icon_context_enter);
			holder.leftArrows[1] = (ImageView)view.findViewById(R.id.icon_context_exit);
			holder.rowIcons[0] = (ImageView)view.findViewById(R.id.task_icon_one);
			holder.rowIcons[1] = (ImageView)view.findViewById(R.id.task_icon_two);
			holder.checkIcons[0] = (ImageView)view.findViewById(R.id.context_problem_icon_one);
			holder.checkIcons[1] = (ImageView)view.findViewById(R.id.context_problem_icon_two);
			holder.checkIcons[2] = (ImageView)view.findViewById(R.id.context_problem_icon_three);
			holder.checkIcons[3] = (ImageView)view.findViewById(R.id.context_problem_icon_four);
			holder.rightArrows[0] = (ImageView)view.findViewById(R.id.task_problem_icon_one);
			holder.rightArrows[1] = (ImageView)view.findViewById(R.id.task_problem_icon_two);
			holder.rightIcon = (ImageView)view.findViewById(R.id.icon_lock);
			holder.leftIcon = (ImageView)view.findViewById(R.id.problem_icon);
			holder.enableSwitch = (MySwitch)view.findViewById(R.id.button_enabled);
			holder.divider = view.findViewById(R.id.drag_margin);
			view.setTag(holder);
		}
		RowViewHolder holder = (RowViewHolder)view.getTag();
		setupIndicator(position, holder.bottomLayout);
		ListBuilderHelper.applyRowLayout(context, holder.divider, userMode, parent.getWidth(), 52, DisplayUtils.getDragMarginSize(context));
		// Active profiles get a green title, and the rest use the theme's primary text colour.
		int titleTextColour = DisplayUtils.getAttrColour(context, profile.isActive() ? R.attr.colourGreen :
			android.R.attr.textColorPrimary);
		holder.titleLabel.setTextColor(titleTextColour);
		boolean extraSpace = AppUtils.hasExtraSpace(resources);
		DisplayUtils.applyTextPrefs(prefs, holder.titleLabel);
		holder.titleLabel.setText(profile.hasName() ? profile.getName() : profile.getDisplayName(resources, true, false, false));
		holder.titleLabel.setOnTouchListener(new ProfileTouchListener(this, parent, position));
		holder.titleLabel.setOnClickListener(new AnimatedRowClickListener(this, parent, position, profile, context, holder));
		holder.titleLabel.setOnLongClickListener(new RowLongClickListener(this, parent, position));
		holder.titleLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		if (!ListBuilderHelper.isSwitchLocked(context))
			holder.enableSwitch.setOnTouchListener(new RowTouchListener(this, parent, position));
		PrivacyIcons.setIcon(context, holder.rightIcon, profile.isLocked(), profile.isHidden(), PrivacyIcons.getLockedIcon(context), PrivacyIcons.getHiddenIcon());
		AppUtils.setSwitchEnabled(holder.enableSwitch, enableIt);
		// The state is synced without a signal, before this row's change listener is attached on
		// the next line.
		if (holder.enableSwitch.isChecked() != profile.isEnabled())
			holder.enableSwitch.setCheckedNoSignal(profile.isEnabled());
		holder.enableSwitch.setOnCheckedChangeListener(new RowCheckedChangeListener(this, parent, position));
		// context rows
		AppContext appBundle = (AppContext)profile.getContext(0);
		// Each context is fetched by its fixed type slot 0 to 7, matching the switch cases below;
		// the casts depend on that mapping.
		TimeContext timeBundle = (TimeContext)profile.getContext(1);
		DayContext dayBundle = (DayContext)profile.getContext(2);
		LocationContext locBundle = (LocationContext)profile.getContext(3);
		StateContext stateBundleOne = (StateContext)profile.getContext(4);
		StateContext stateBundleTwo = (StateContext)profile.getContext(5);
		StateContext stateBundleThree = (StateContext)profile.getContext(6);
		TaskEvent eventBundle = (TaskEvent)profile.getContext(7);
		int rowIndex = 0;
		int leftRowVisibility;
		// Group rows show no condition rows; the problem icon turns on if any slot's context
		// reports itself active.
		if (profile.isGroup())
		{
			leftRowVisibility = View.GONE;
			for (int i = 0; i < profile.getSlotCount(); i++)
      		{
        		ProfileContext cx = profile.getContextAt(i);
        		if (cx.isActiveContext())
        		{
         			leftRowVisibility = View.VISIBLE;
        		}
     	 	}
		}
		else
		{
			// Slots fill the four rows in order, and each row's content is chosen by the context
			// type, not the slot number. For example, slots [time, state 5] put timeIcon in row 0
			// and stateBundleTwo's text in row 1.
			for (int i = 0; i < profile.getSlotCount(); i++)
			{
				ProfileContext cx = profile.getContextAt(i);
				int contextType = cx.getType();
				int rowType;
				holder.checkIcons[rowIndex].setVisibility(cx.isActiveContext() ? View.VISIBLE : View.GONE);
				rowType = rowIndex;
				rowIndex++;
				switch (contextType)
				{
					case 0:
						if (appBundle != null)
						{
							Drawable appIcon = (new AppArg(appBundle.getPackage(), appBundle.getActivity(), null)).getIcon(packageManager);
							if (appIcon == null)
							{
								// If the app's icon cannot be found, a warning drawable is shown
								// instead.
								holder.icons[rowType].setImageResource(R.drawable.cust_warning);
							} else
							{
								holder.icons[rowType].setImageDrawable(appIcon);
							}
							holder.labels[rowType].setText(appBundle.hasLabel() ? appBundle.getLabel() : appBundle.getDescription(resources));
						}
					break;
					case 1:
					if (timeBundle != null)
					{
						holder.icons[rowType].setImageDrawable(timeIcon);
						holder.labels[rowType].setText(timeBundle.hasLabel() ? timeBundle.getLabel() : timeBundle.getDescription(resources));
					}
					break;
					case 2:
					if (dayBundle != null)
					{
						holder.icons[rowType].setImageDrawable(dayIcon);
						holder.labels[rowType].setText(dayBundle.hasLabel() ? dayBundle.getLabel() : dayBundle.getDescription(resources));
					}
					break;
					case 3:
					if (locBundle != null)
					{
						holder.icons[rowType].setImageDrawable(locationIcon);
						holder.labels[rowType].setText(locBundle.hasLabel() ? locBundle.getLabel() : locBundle.getDescription(resources));
					}
					break;
					case 4: // fall through
					case 5: // fall through
					case 6:
						StateContext stateBundle = null;
						if (contextType == 4)
						{
							stateBundle = stateBundleOne;
						} else if (contextType == 5)
						{
							stateBundle = stateBundleTwo;
						} else
						{
							stateBundle = stateBundleThree;
						}
						if (stateBundle != null)
						{
							int cond = stateBundle.getStateId();
							Drawable icon = null;
							// Only ids that StateRegistry reports as conditions are looked up as
							// plugin icons; otherwise, or when the lookup gives nothing, the
							// generic state icon is used.
							if (StateRegistry.isCondition(cond))
							{
								icon = PluginHelper.getPluginIcon(PluginType.Condition, packageManager, cond);
							}
							if (icon == null)
							{
								icon = stateIcon;
							}
							holder.icons[rowType].setImageDrawable(icon);
							holder.labels[rowType].setText(stateBundle.hasLabel() ? stateBundle.getLabel() : stateBundle.getDescription(resources));
						}
					break;
					case 7:
					if (eventBundle != null)
					{
						holder.icons[rowType].setImageDrawable(eventIcon);
						holder.labels[rowType].setText(eventBundle.hasLabel() ? eventBundle.getLabel() : eventBundle.getDescription(resources));
					}
					break;
					default:
					Log.error("ProfileListAdapter", "getView: bad subcontext type");
					break;
				}
				holder.leftRows[rowType].setVisibility(View.VISIBLE);
				OptionClickListener optionClickListener = new OptionClickListener(this, position, contextType);
				OptionLongClickListener optionLongClickListener = new OptionLongClickListener(this, position, contextType);
				holder.leftRows[rowType].setOnClickListener(optionClickListener);
				holder.leftRows[rowType].setOnLongClickListener(optionLongClickListener);
				holder.icons[rowType].setOnClickListener(optionClickListener);
				holder.icons[rowType].setOnLongClickListener(optionLongClickListener);
			}
			// For non-group rows the problem icon starts hidden, and the task loop below can
			// change it.
			leftRowVisibility = View.GONE;
		}
		// Hides the unused rows left over from a recycled view; a group row has rowIndex 0, so all
		// four are hidden.
		while (rowIndex < 4)
		{
			holder.leftRows[rowIndex].setVisibility(View.GONE);
			rowIndex++;
		}
		for (int i = 0; i < holder.extraLabels.length; i++)
		{
			// With n slots, the first n-1 joining labels show: 3 slots show labels 0 and 1, and
			// group rows show none.
			holder.extraLabels[i].setVisibility(!profile.isGroup() && i < profile.getSlotCount() - 1 ? View.VISIBLE :
				View.GONE);
		}
		int i;
		i = 0;
		// Two task slots; a slot's row is shown only when hasContext(i) is true and the profile is
		// not a group.
		while (i < 2)
		{
			int rowVisibility = LinearLayout.GONE;
			if (profile.hasContext(i))
			{
				int taskId = profile.getTaskId(i);
				ProfileTask task = profileSet.getTaskById(taskId);
				// the problem icon marks a task with an action this device can't run
				if (!task.isAvailable(context))
				{
					// For group rows this is what turns the shared problem icon on.
					holder.rightArrows[i].setVisibility(View.VISIBLE);
					leftRowVisibility = View.VISIBLE;
				} else
				{
					holder.rightArrows[i].setVisibility(View.GONE);
				}
				if (!profile.isGroup())
				{
					TaskSlotClickListener itemClickListener = new TaskSlotClickListener(this, position, i);
					ItemLongClickListener longClickListener = new ItemLongClickListener(this, position, i);
					holder.rightRows[i].setOnClickListener(itemClickListener);
					holder.rightRows[i].setOnLongClickListener(longClickListener);
					holder.leftArrows[i].setOnClickListener(itemClickListener);
					holder.leftArrows[i].setOnLongClickListener(longClickListener);
					if (i == 1)
						holder.leftArrows[i].setImageResource(DisplayUtils.resolveAttr(context, profile.isEnter() ? R.attr.iconProfileEnter :
							R.attr.iconProfileExit));
					Drawable icon = null;
					Attribute iconAtr = task.getIcon();
					float iconAlpha = 1.0F;
					// A theme icon reference is resolved first, and the icon is drawn at 0.4 alpha
					// when the theme changed the name and an icon was found. Any exception leaves
					// whatever icon was found so far.
					if (!iconAtr.isEmpty())
					{
						try
						{
							if (iconAtr.isIconRef())
							{
								String iconName = DisplayUtils.resolveThemeString(context, iconAtr.getIconName());
								icon = (new Attribute(iconName)).getIcon(context);
								iconAlpha = icon != null && !iconName.equals(iconAtr.getIconName()) ? 0.4F : 1.0F;
							}
							if (icon == null)
								icon = iconAtr.getIcon(context);
						} catch (Exception e)
						{

						}
					}
					// As a last resort, a first parameter with code 20 supplies the icon from its
					// first attribute.
					if (icon == null && task.getParamCount() > 0)
					{
						Param param = task.getParam(0);
						if (param.getCode() == 20)
							icon = param.getAttribute(0).getIcon(packageManager);
					}
					if (icon == null)
					{
						holder.rowIcons[i].setVisibility(View.GONE);
					} else
					{
						holder.rowIcons[i].setImageDrawable(icon);
						holder.rowIcons[i].setAlpha(iconAlpha);
						holder.rowIcons[i].setVisibility(View.VISIBLE);
					}
					// This is 3, the line count of each task slot.
					int rowMaxLines = holder.cellLabels[i].length;
					if (task.hasName())
					{
						// A named task shows only its name on the first line and hides the others.
						holder.cellLabels[i][0].setText(task.getName());
						holder.cellLabels[i][0].setVisibility(View.VISIBLE);
						for (int j = 1; j < rowMaxLines; j++)
							holder.cellLabels[i][j].setVisibility(View.GONE);

					} else
					{
						int taskParamCount = task.getParamCount();
						for (int j = 0; j < holder.cellLabels[i].length; j++)
						{
							String text = null;
							int labelVisibility = View.GONE;
							if (taskParamCount > j)
							{
								if (j == rowMaxLines - 1 && taskParamCount > rowMaxLines)
								{
									text = "...";
								} else
								{
									Resources res = resources;
									Param param = task.getParam(j);
									if (param.hasLabel())
									{
										text = param.getLabel();
									} else
									{
										text = param.getName();
										int paramCode = param.getCode();
										// Codes 37 and 43 append their detail text. With extra
										// space, every set argument is appended, so name "Wait"
										// with only argument 1 set gives "Wait, b". Otherwise only
										// the first argument is added, followed by " ..." when the
										// parameter is truncated.
										if (paramCode == 37 || paramCode == 43)
										{
											text = (new StringBuilder(String.valueOf(text))).append(" ").append(param.getDetailText(res)).toString();
										} else if (extraSpace)
										{
											for (int k = 0; k < param.getArgCount(); k++)
											{
												if (param.isArgSet(k))
													text = (new StringBuilder(String.valueOf(text))).append(k != 0 ? ", " : " ").append(param.getArgText(res, k)).toString();
											}
										} else if (param.getArgCount() > 0)
										{
											text = (new StringBuilder(String.valueOf(text))).append(" ").append(param.getArgText(res, 0)).toString();
											if (param.isTruncated())
												text = (new StringBuilder(String.valueOf(text))).append(" ...").toString();
										}
									}
								}
								holder.cellLabels[i][j].setText(text);
								labelVisibility = View.VISIBLE;
							}
							holder.cellLabels[i][j].setVisibility(labelVisibility);
						}
					}
					rowVisibility = View.VISIBLE;
					// Drawing a task slot for a non-group row hides the shared problem icon,
					// replacing any value set earlier in this call.
					leftRowVisibility = View.GONE;
				}
			}
			holder.rightRows[i].setVisibility(rowVisibility);
			i++;
		}
		// Applied once, after both task slots are processed.
		holder.leftIcon.setVisibility(leftRowVisibility);
		return view;
	}
}
