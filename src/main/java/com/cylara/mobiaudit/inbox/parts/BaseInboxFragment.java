package com.cylara.mobiaudit.inbox.parts;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.RateUsManager;
import com.cylara.mobiaudit.common.MessageDialogFragment;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.StorageFiles;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.sync.SurveyChecker;
import com.cylara.mobiaudit.sync.SurveyUploader;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Common base of the inbox levels (projects, sample points, scripts, instances and the survey
 * inbox). It knows its level from the ARG_LEVEL argument, opens and starts surveys, and handles the
 * row buttons that the adapters wire to it (accept, submit, location); each button's tag holds its
 * survey. Surveys start with request code 5648, which comes back to this fragment.
 */
public abstract class BaseInboxFragment extends ListFragment implements View.OnClickListener {

	public static final String ARG_LEVEL = "ARG_LEVEL";

	protected static final int REQUEST_SURVEY = 5648;

	private ListAdapter observedAdapter;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}
	};

	private String getMyString(String key) {
		return LocalizationManager.getInstance().lookup(key);
	}

	private void showMessage(String title, String message) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		MessageDialogFragment f = MessageDialogFragment.newInstance();
		f.setTitle(title);
		f.setMessage(message);
		f.setOkText(getMyString("R.string.button_ok"));
		f.show(activity.getSupportFragmentManager(), "message_error");
	}

	/**
	 * Depth of this fragment in the inbox, 0 for the first level.
	 */
	public int getLevel() {
		Bundle args = getArguments();
		return args != null ? args.getInt(ARG_LEVEL, 0) : 0;
	}

	public ListAdapterBase getInboxAdapter() {
		return (ListAdapterBase) getListAdapter();
	}

	public void setInboxAdapter(ListAdapterBase adapter) {
		setListAdapter(adapter);
	}

	public ListView getInboxListView() {
		return getListView();
	}

	/**
	 * Called from onCreateView once the adapter is set: the level's menu is shown, changes of the
	 * adapter's data reach onDataChanged, and pulling the list down starts a sync.
	 */
	public void initView(View root) {
		setHasOptionsMenu(true);
		final DeferredRefreshLayout refreshLayout = (DeferredRefreshLayout) root.findViewById(R.id.inbox_refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The sync dialog shows the progress from here on.
				refreshLayout.setRefreshing(false);
				((MobiAudit) getActivity()).startSync();
			}
		});
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataObserver);
		}
		observedAdapter = getListAdapter();
		if (observedAdapter != null) {
			observedAdapter.registerDataSetObserver(dataObserver);
		}
	}

	public void initViews(View root) {
		initView(root);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onDataLoaded();
	}

	@Override
	public void onDestroyView() {
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataObserver);
			observedAdapter = null;
		}
		super.onDestroyView();
	}

	/**
	 * Hook: the adapter's data changed.
	 */
	public void onDataChanged() {
	}

	/**
	 * Hook: the list is shown with its first data.
	 */
	public void onDataLoaded() {
	}

	/**
	 * Called by the adapters when their list became empty, also while detached.
	 */
	public void onListEmpty() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			((MobiAudit) activity).setInboxEmpty(true);
		}
	}

	/**
	 * Shows the start dialog for the survey, where the user starts it or enters practice mode.
	 */
	public void openSurvey(Survey survey) {
		openSurvey(survey, false);
	}

	/**
	 * With skipDialog the survey starts at once, outside practice mode.
	 */
	public void openSurvey(Survey survey, boolean skipDialog) {
		if (skipDialog) {
			startSurvey(survey, false);
			return;
		}
		StartSurveyDialog dialog = new StartSurveyDialog();
		dialog.setSurvey(survey);
		dialog.setHost(this);
		dialog.show(getActivity().getSupportFragmentManager(), "START_SURVEY");
	}

	public void startSurvey(Survey survey, boolean practice) {
		startSurvey(survey, practice, null);
	}

	/**
	 * Opens the survey in SurveyActivity; param is handed over as its extra parameter.
	 */
	public void startSurvey(Survey survey, boolean practice, String param) {
		if (practice) {
			survey = practiceCopy(survey);
		}
		Intent intent = new Intent(getActivity(), SurveyActivity.class);
		intent.putExtra("EXTRAKEY_SURVEY_ID", survey.getId());
		intent.putExtra("EXTRAKEY_PROFILE_ID", survey.getProfile().getId());
		intent.putExtra("EXTRAKEY_PROTO_ID", survey.protoId);
		intent.putExtra("EXTRAKEY_PRACTICE", practice);
		intent.putExtra("EXTRAKEY_PRARAM", param);
		startActivityForResult(intent, REQUEST_SURVEY);
	}

	/**
	 * Practice runs on a copy of the survey under its own id, with no answers; the survey screen
	 * removes the copy and its files when the practice ends, so the real survey stays untouched.
	 */
	private Survey practiceCopy(Survey survey) {
		Survey copy = new Gson().fromJson(new Gson().toJson(survey), Survey.class);
		copy.setId("practice-" + survey.getId());
		copy.setProfile(survey.getProfile());
		copy.setPractice(true);
		copy.setWork(null);
		copy.setParsedXML("");
		InboxManager.getInstance().getInbox(survey.getProfile().getId()).surveys.add(copy);
		StorageFiles.writeSurvey(survey.getProfile().getId(), copy.getId(), "");
		return copy;
	}

	/**
	 * Row buttons: accept, submit and location. Surveys still grayed (not yet downloaded) are left
	 * alone.
	 */
	@Override
	public void onClick(View v) {
		if (!(v.getTag() instanceof Survey)) {
			return;
		}
		Survey survey = (Survey) v.getTag();
		if (survey.grayed || survey.getProfile() == null) {
			return;
		}
		if (v.getId() == R.id.surveyAccept) {
			acceptSurvey(survey);
		} else if (v.getId() == R.id.surveySubmit) {
			submitSurvey(survey);
		} else if (v.getId() == R.id.buttonLocation) {
			showLocation(survey);
		}
	}

	private void refreshInbox(boolean reload) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			((MobiAudit) activity).refreshInbox(reload);
		}
	}

	/**
	 * Accepts the survey on the server; once accepted it no longer asks for acceptance.
	 */
	private void acceptSurvey(Survey survey) {
		new SurveyUploader().upload(survey, new SurveyUploader.UploadCallback() {
			@Override
			public void onFailure() {
				showMessage(getMyString("R.string.title_error"), getMyString("R.string.sync_unable_to_connect_to_server"));
			}

			@Override
			public void onSuccess(Survey accepted) {
				accepted.acceptanceRequired = "0";
				InboxManager.getInstance().saveInbox(accepted.getProfile().getId());
				refreshInbox(false);
			}
		});
	}

	/**
	 * Sends the completed survey; a sent survey leaves the inbox, one that was not sent shows an
	 * error and can be submitted again.
	 */
	private void submitSurvey(Survey survey) {
		survey.submitting = true;
		refreshInbox(false);
		ArrayList<Survey> surveys = new ArrayList<Survey>();
		surveys.add(survey);
		new SurveyChecker().checkSurveys(surveys, new SurveyChecker.CheckCallback() {
			@Override
			public void onChecked(ArrayList<Survey> deleted, ArrayList<Survey> skipped) {
				if (deleted.size() > 0) {
					InboxManager.getInstance().removeSurveys(deleted);
					for (Survey sent : deleted) {
						InboxManager.getInstance().saveInbox(sent.getProfile().getId());
					}
				}
				for (Survey notSent : skipped) {
					notSent.submitting = false;
				}
				refreshInbox(deleted.size() > 0);
				if (deleted.size() > 0 && getActivity() != null) {
					new RateUsManager(getActivity()).onSubmitSucceeded();
				}
				if (skipped.size() > 0) {
					showMessage(getMyString("R.string.title_error"), getMyString("R.string.sync_unable_to_connect_to_server"));
				}
			}
		});
	}

	/**
	 * Shows the survey's place in a maps app: its coordinates when known, else its address.
	 */
	private void showLocation(Survey survey) {
		LatLng position = survey.getLatLng();
		String query = position != null ? position.latitude + "," + position.longitude
				: survey.getAddress() + ", " + survey.getCity();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query)));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
