package com.cylara.mobiaudit.model;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.FilterFragment.FilterItem;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Manages fetches and filters on the list of in-progress surveys.
 *
 */
public class SurveyManager extends SurveyListBase
{
	public static interface SurveyListener
	{
		public void onSurveysChanged();
	}


	//--------------------
	//private members
	//--------------------

	private ArrayList<Survey> allSurveys = new ArrayList<Survey>();

	//Represents the current filtered set
	private static ArrayList<Survey> visibleSurveys = new ArrayList<Survey>();

	SurveyListener listener;

	private Project project = null;
	private SamplePoint samplePoint = null;
	private Script script = null;

	private SurveyManager()
	{

	}

	MobiAudit activity;
	volatile HashMap<String, HashSet<String>> filters;

	/**
	 * Values within one filter key are OR'd and different keys are AND'd. Example: cities {A,B}
	 * and survey {X} keep only surveys in A or B named X. The keys must match FilterItem section
	 * keys exactly. Hidden surveys are dropped on both paths.
	 */
	private ArrayList<Survey> applyFilters(ArrayList<Survey> surveysForSorting)
	{
		ArrayList<Survey> matchingSurveys = new ArrayList<Survey>();
		HashMap<String, HashSet<String>> filters = this.filters;

		//Return all surveys if no filters are defined
		if (filters == null || filters.size() == 0)
		{
			// Cloned so that removeHidden does not shrink the caller's list.
			ArrayList<Survey> sorted = (ArrayList<Survey>) surveysForSorting.clone();
			removeHidden(sorted);
			return sortSurveys(sorted);
		}

		for (Survey survey : surveysForSorting)
		{
			boolean include = true;

			HashSet<String> cities = filters.get("CITY");
			HashSet<String> locations = filters.get("LOCATION ");
			HashSet<String> types = filters.get("SURVEY");

			boolean hasCities = cities != null && cities.size() > 0;
			boolean hasLocations = locations != null && locations.size() > 0;
			boolean hasTypes = types != null && types.size() > 0;

			if (hasCities && (!cities.contains(survey.getCity())))
			{
				include = false;
			}

			if (hasLocations && (!locations.contains(survey.getLocation())))
			{
				include = false;
			}

			if (hasTypes && (!types.contains(survey.getName())))
			{
				include = false;
			}

			if (include)
			{
				matchingSurveys.add(survey);
			}
		}

		removeHidden(matchingSurveys);
		return sortSurveys(matchingSurveys);
	}

	/**
	 * Remove surveys marked as hidden
	 */
	private ArrayList<Survey> removeHidden(ArrayList<Survey> surveys)
	{
		ArrayList<Survey> surveys2 = new ArrayList<Survey>(surveys);
		for (Survey survey : surveys2)
		{
			if (!survey.isInboxVisibility())
			{
				surveys.remove(survey);
			}
		}

		return surveys;
	}

	/**
	 * Calls on the sort strategy to sort surveys.
	 * 
	 * @param surveys the surveys to be sorted
	 * @return a sorted list of surveys
	 */
	private ArrayList<Survey> sortSurveys(ArrayList<Survey> surveys)
	{
		return sortStrategy.sortSurveys(surveys);
	}

	//Use the application settings option to determine how the surveys are sorted
	private SurveySortStrategy sortStrategy = AppSettings.dataModel;

	//Singleton instance
	private static SurveyManager instance;

	/**
	 * Gets a reference to the singleton SurveyManager
	 * 
	 * @return the singleton reference
	 */
	public static SurveyManager getInstance()
	{
		if (instance == null)
		{
			instance = new SurveyManager();
		}

		return instance;
	}

	/**
	 * Gets the size of the internal visible surveys array
	 * @return the size of the array
	 */
	@Override
	public int getSize()
	{
		return visibleSurveys.size();
	}

	/**
	 * Gets the survey at the specified position from the internal visible surveys array
	 * @param position the index to fetch the survey from
	 * @return the survey
	 */
	@Override
	public Survey getSurvey(int position)
	{
		return visibleSurveys.get(position);
	}

	/**
	 * Sets the reference to the activity so that the surveys can be sent back
	 */
	public void setActivity(MobiAudit activity)
	{
		this.activity = activity;
	}

	public void setProject(Project project)
	{
		this.project = project;
		applyFilters(allSurveys);
	}

	public void setSamplePoint(SamplePoint samplePoint)
	{
		this.samplePoint = samplePoint;
		applyFilters(allSurveys);
	}

	public void setScript(Script script)
	{
		this.script = script;
		applyFilters(allSurveys);
	}

	public void removeSurvey(Survey survey)
	{
		// Removes from both lists without notifying listeners.
		allSurveys.remove(survey);
		visibleSurveys.remove(survey);
	}

	/**
	 * Sets a listener to be notified when the survey list changes.
	 */
	public void setListener(SurveyListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Populates the internal map of filters from a list of currently selected items, updates the filter count
	 * and applies the filters to the visible surveys.
	 */
	public void applyFilterSelections(ArrayList<FilterItem> filterStrings)
	{
		// activity must be set before this is called.
		activity.onSurveysLoading();

		HashMap<String, HashSet<String>> filters = new HashMap<String, HashSet<String>>();

		for (FilterItem item : filterStrings)
		{
			//Only add if selected for filter
			if (item.checked)
			{
				HashSet<String> filter = filters.get(item.section.key);
				if (filter == null)
				{
					filter = new HashSet<String>();
					filters.put(item.section.key, filter);
				}

				filter.add(item.value);
			}
		}

		this.filters = filters;

		// Counts filter keys with at least one checked value, not values. Example: two cities and
		// one survey type give 2.
		activity.setFilterCount(filters.size());

		visibleSurveys = applyFilters(allSurveys);
		notifyUpdated();
	}

	/**
	 * Clears the current filtering.  All existing surveys become visible and the filter count badge is removed.
	 */
	public void clearFilters()
	{
		// A null map sends applyFilters down the no-filter path.
		filters = null;
		visibleSurveys = applyFilters(allSurveys);
		activity.setFilterCount(0);

		notifyUpdated();
	}

	public int getFilterCount()
	{
		if (filters != null)
		{
			return filters.size();
		}
		else
		{
			return 0;
		}
	}

	public HashMap<String, HashSet<String>> getFilterMap()
	{
		if (filters == null)
		{
			// Creates an empty map for callers to fill. An empty map still counts as no filters.
			filters = new HashMap<String, HashSet<String>>();
		}

		return filters;
	}

	public Project getProject()
	{
		return project;
	}

	/**
	 * Returns a list of the client projects that relate to the current visible surveys.
	 * 
	 * @return the list of client projects
	 */
	public ArrayList<Project> getClientProjects()
	{
		HashMap<String, Project> projects = new HashMap<String, Project>();

		for (int i = 0; i < visibleSurveys.size(); i++)
		{
			Survey survey = visibleSurveys.get(i);

			class ClientProject extends Project
			{
				HashSet<String> locations = new HashSet<String>();
			}

			// The cast holds because this map only ever stores ClientProject.
			ClientProject project = (ClientProject) projects.get(survey.getClientID() + survey.getClientName());
			if (project == null)
			{
				project = new ClientProject();
				project.setClosed(false);
				project.setId(survey.getClientID());
				project.setName(survey.getClientName());
				projects.put(survey.getClientID() + survey.getClientName(), project);
			}
			if (survey.isClosed())
			{
				project.setClosed(true);
			}
			project.setInstanceCount(project.getInstanceCount() + 1);
			project.locations.add(survey.getLocid() + survey.getLocation());
			project.setSamplePoints(project.locations.size());
		}

		ArrayList<Project> list = new ArrayList<Project>(projects.values());
		Collections.sort(list);
		return list;
	}

	public SamplePoint getSamplePoint()
	{
		return samplePoint;
	}

	/**
	 * Returns a list of unique locations that contain visible surveys, optionally filtered by the client project filter.
	 */
	public ArrayList<SamplePoint> getSamplePoints()
	{
		HashMap<String, SamplePoint> points = new HashMap<String, SamplePoint>();

		//Apply the project filter if present
		String match = null;
		if (project != null)
		{
			match = project.getId() + project.getName();
		}

		for (int i = 0; i < visibleSurveys.size(); i++)
		{
			Survey survey = visibleSurveys.get(i);

			//Does not match the project filter, don't bother
			if (match != null && !(survey.getClientID() + survey.getClientName()).equals(match))
			{
				continue;
			}

			//Ignore closed surveys
			if (survey.isClosed())
			{
				continue;
			}

			String locationId = survey.getLocid() + survey.getLocation();
			SamplePoint point = points.get(locationId);
			if (point == null)
			{
				point = new SamplePoint();
				point.setLocID(survey.getLocid());
				point.setLocation(survey.getLocation());
				points.put(locationId, point);
			}

			point.setInstances(point.getInstances() + 1);
		}

		ArrayList<SamplePoint> list = new ArrayList<SamplePoint>(points.values());
		Collections.sort(list);
		return list;
	}

	public Script getScript()
	{
		return script;
	}

	/**
	 * Returns a list of unique scripts (service plans) that are valid for location/project filters.
	 */
	public ArrayList<Script> getScripts()
	{
		HashMap<String, Script> scripts = new HashMap<String, Script>();

		String projectMatch = null;
		if (project != null)
		{
			projectMatch = project.getId() + project.getName();
		}

		String locationMatch = null;
		if (samplePoint != null)
		{
			locationMatch = samplePoint.getLocID() + samplePoint.getLocation();
		}

		for (int i = 0; i < visibleSurveys.size(); i++)
		{
			Survey survey = visibleSurveys.get(i);

			//Does not match the project filter, don't bother
			if (projectMatch != null && !(survey.getClientID() + survey.getClientName()).equals(projectMatch))
			{
				continue;
			}

			//Does not match the location filter, don't bother.
			if (locationMatch != null && !(survey.getLocid() + survey.getLocation()).equals(locationMatch))
			{
				continue;
			}

			//Ignore closed surveys
			if (survey.isClosed())
			{
				continue;
			}

			String scriptId = survey.getScriptKey();
			Script script = scripts.get(scriptId);
			if (script == null)
			{
				script = new Script();
				script.setId(survey.getScriptKey());
				script.setName(survey.getScriptTitle());
				script.setFirstInstance(survey);
				script.setEvaluationTypeID(survey.getEvaluationTypeID());
				scripts.put(scriptId, script);
			}

			script.setInstances(script.getInstances() + 1);
		}

		ArrayList<Script> list = new ArrayList<Script>(scripts.values());
		Collections.sort(list);
		return list;
	}

	/**
	 * Returns the set of surveys that is currently visible to the user, optionally filtered by project, location, and survey type filters.
	 */
	public ArrayList<Survey> getSurveys()
	{
		ArrayList<Survey> filteredSurveys = new ArrayList<Survey>();

		String projectMatch = null;
		if (project != null)
		{
			projectMatch = project.getId() + project.getName();
		}

		String locationMatch = null;
		if (samplePoint != null)
		{
			locationMatch = samplePoint.getLocID() + samplePoint.getLocation();
		}

		String scriptMatch = null;
		if (script != null)
		{
			scriptMatch = script.getId();
		}

		for (int i = 0; i < visibleSurveys.size(); i++)
		{
			Survey survey = visibleSurveys.get(i);

			//Does not match the project filter, don't bother
			if (projectMatch != null && !(survey.getClientID() + survey.getClientName()).equals(projectMatch))
			{
				continue;
			}

			//Does not match the location filter, don't bother.
			if (locationMatch != null && !(survey.getLocid() + survey.getLocation()).equals(locationMatch))
			{
				continue;
			}

			//Does not match the script filter, don't bother
			if (scriptMatch != null && !survey.getScriptKey().equals(scriptMatch))
			{
				continue;
			}

			//Ignore closed surveys
			if (survey.isClosed())
			{
				continue;
			}

			filteredSurveys.add(survey);
		}

		return sortSurveys(filteredSurveys);
	}

	/**
	 * Get all surveys previously fetched the Inbox.  This set is not filtered or sorted.
	 */
	public ArrayList<Survey> getAllSurveys()
	{
		// Shallow copy: the Survey objects are shared.
		return (ArrayList<Survey>) allSurveys.clone();
	}

	/**
	 * Reloads the survey list from the internal Inbox cache.  Surveys from all active profiles are fetched and combined into
	 * a single collection, then filtered and displayed.
	 */
	@SuppressLint("NewApi")
	public void reloadSurveys()
	{
		allSurveys.clear();

		if (activity != null)
		{
			try
			{
				activity.onSurveysLoading();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		//Load and filter on a background thread
		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>()
		{
			ArrayList<Survey> allsurveys = new ArrayList<Survey>();
			ArrayList<Survey> visblesurveys = new ArrayList<Survey>();

			@Override
			protected Integer doInBackground(Integer... args)
			{
				InboxManager im = InboxManager.getInstance();

				//Fetch the inboxes for the active profiles
				for (Profile profile : ProfileManager.getInstance().getActiveProfiles())
				{
					Inbox inbox = im.getInbox(profile.getId());

					if (inbox != null)
					{
						ArrayList<Survey> surveys = inbox.getSurveys();
						for (Survey survey : surveys)
						{
							// Tags each survey with the profile whose inbox it came from.
							survey.setProfile(profile);
						}
						allsurveys.addAll(surveys);
					}
				}

				//Apply any current filters
				visblesurveys = applyFilters(allsurveys);
				return null;
			}

			protected void onPostExecute(Integer result)
			{
				allSurveys = allsurveys;
				visibleSurveys = (ArrayList<Survey>) visblesurveys.clone();

				notifyUpdated();
			}

		};
		
		// From API 11, execute() runs tasks one at a time; the pool lets this load run alongside
		// other AsyncTasks.
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	/**
	 * activity must be non-null here, or the call fails and is only logged. The inner null check
	 * covers an activity cleared before the runnable runs.
	 */
	public void notifyUpdated()
	{
		//Post the update to the ui thread
		try
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					//Update user visible info with survey count
					if (activity != null)
					{
						//Update survey count and dropdown text
						activity.setSurveyCount(getSize());
						activity.refreshSurveyViews();

						//Do deferred command, if present
						StartSurveyCommand pendingCommand = SyncManager.getInstance().getPendingCommand();
						if (pendingCommand != null)
						{
							// Sync commands stay pending. Other commands are cleared before they
							// start, so they launch once.
							if (pendingCommand.isRunSync())
							{
								refreshing = false;
								activity.startSync();
							}
							else
							{
								//It is time to launch the pending task
								SyncManager.getInstance().setPendingCommand((StartSurveyCommand) null);

								refreshing = false;
								activity.startSurvey(pendingCommand);
							}
						}
						else
						{
							// onSurveysRefreshed fires only when a refresh was flagged and no
							// command is pending.
							if (refreshing)
							{
								refreshing = false;
								activity.onSurveysRefreshed(true);
							}
						}
					}

					if (listener != null)
					{
						listener.onSurveysChanged();
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Cleared on the UI thread once an update has been delivered.
	 */
	public boolean refreshing;
}
