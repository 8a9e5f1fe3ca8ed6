package com.cylara.mobiaudit.sync;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.common.ConfirmDialogFragment;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.json.DateTypeAdapter;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Blocks until the user keeps the local version, keeps the server version or skips. The choice is
 * handed back through BaseApplication.setCurrentSurveyId and a notifyAll on the application
 * context.
 */
public class VersionConflictDialog extends DialogFragment implements View.OnClickListener,
    ConfirmDialogFragment.ConfirmListener {

  private static final String BUNDLEKEY_SURVEY_LOCAL = "BUNDLEKEY_SURVEY_LOCAL";
  private static final String BUNDLEKEY_SURVEY_REMOTE = "BUNDLEKEY_SURVEY_REMOTE";

  /**
   * Local survey
   */
  Survey localSurvey;

  /**
   * Remote survey
   */
  Survey remoteSurvey;

  /**
   * Hide the skip option from the dialog.
   */
  private boolean skipHidden;

  /**
   * The option clicked by the user.
   */
  @Nullable
  private Integer selectedOption;

  /**
   * Formatter for converting stored data.
   */
  SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

  /**
   * Formatter for parsing dates in UTC.
   */
  SimpleDateFormat utcParseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

  private int dialogWidth;

  /**
   * Make a new instance of this dialog.
   *
   * @param local  the mobile survey
   * @param server the server survey
   * @return dialog instance
   */
  public static VersionConflictDialog newInstance(Survey local, Survey server) {
    VersionConflictDialog f = new VersionConflictDialog();
    f.localSurvey = local;
    f.remoteSurvey = server;
    return f;
  }

  /**
   * Compare my local saved time to the remote (server) saved time. NOTE: Because we are comparing
   * two different datasets which 'appeared' in UTC we have to convert them to local time before
   * doing the comparison.
   *
   * @param mine  Local survey last saved date
   * @param other Server survey last saved date
   * @return true if local should be chosen as newest
   */
  private boolean isLocalNewer(String mine, String other) {
    // Both strings use displayFormat ("yyyy-MM-dd HH:mm", default zone), so the comparison is
    // minute-grained. The empty string from a failed formatSavedTime also lands in these catch
    // blocks.
    Date _mine;
    try {
      // convert to local time:
      _mine = displayFormat.parse(mine);
    } catch (ParseException e) {
      // The local time is checked first, so when both times are unparseable the result is false.
      return false; // invalid date
    }
    Date _other;
    try {
      // convert to local time also:
      _other = displayFormat.parse(other);
    } catch (ParseException e) {
      return true; // no saved date (invalid) on server -> mine is newer
    }
    // Equal minutes are not "newer": a tie marks the server version as the newer one.
    int compareResult = _mine.compareTo(_other);
    if (compareResult > 0) { // mine is later in time
      return true;
    }
    return false;
  }

  /**
   * Reformat the stored time for display: This is stored in UTC.
   *
   * @param savedTime UTC saved time as string
   * @return the formatted local time.
   */
  private String formatSavedTime(String savedTime) {
    // A "T"-separated value has the T replaced and everything from the last ':' cut off, e.g.
    // "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm". replace() keeps the length, so the index
    // taken from savedTime is valid for format.
    String format = savedTime;
    if (savedTime.indexOf("T") > 0) {
      // Make sure we don't include the seconds part:
      format = savedTime.replace('T', ' ');
      format = format.substring(0, savedTime.lastIndexOf(':'));
    }
    Date d;
    try {
      // The input is parsed as UTC, and displayFormat formats it in the device's default zone. The
      // result is therefore local time.
      utcParseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      d = utcParseFormat.parse(format);
    } catch (ParseException e) {
      e.printStackTrace();
      // An empty string makes isLocalNewer treat that side as unparseable.
      return "";
    }
    if (d == null) {
      return "";
    }
    return displayFormat.format(d);
  }

  private String getMyString(String key) {
    return LocalizationManager.getInstance().lookup(key);
  }

  private void setupLayoutStrings(View rootView) {

    TextView HeadingTV = ((TextView) rootView.findViewById(R.id.textView1));
    HeadingTV.setText(getMyString("R.string.ma_version_conflict"));
    TextView versionConflictTV = ((TextView) rootView.findViewById(R.id.TextView01));
    versionConflictTV.setText(getMyString("R.string.message_version_conflict"));

  }

  /**
   * Save the option selected by the user.
   *
   * @param buttonId the button selected in the dialog.
   */
  public void selectOption(int buttonId) {
    Context context = BaseApplication.getAppContext();
    // getCheckedRadioButtonId() returns -1 when nothing is checked.
    if (buttonId < 0) {
      Toast.makeText(getActivity(), getMyString("message_select_option"), Toast.LENGTH_SHORT).show();
      return;
    }
    // Threads waiting on the application context's monitor are woken only after the chosen id has
    // been stored.
    synchronized (context) {
      BaseApplication.setCurrentSurveyId(buttonId);
      context.notifyAll();
    }
    dismiss();
  }

  @Override
  public void onConfirm(ConfirmDialogFragment dialog) {
    // Only results from the confirmation shown by onClick are acted on, matched by tag.
    // selectedOption holds the choice made before that dialog opened.
    if(CONFIRM_VERSION_CONFLICT.equals(dialog.getTag())) {
      if(selectedOption != null) {
        selectOption(selectedOption);
      }
    }
  }


  private static final String CONFIRM_VERSION_CONFLICT = "TAG_CONFIRM_VERSION_CONFLICT";

  @Override
  public void onCancel2(ConfirmDialogFragment dialog) {

  }

  /**
   * Tell the dialog to not provide the 'skip this survey' option.
   */
  public void hideSkipOption() {
    skipHidden = true;
  }

  @Override
  public void onClick(View view) {
    RadioGroup group = getDialog().findViewById(R.id.radioVersionConflict);
    selectedOption = group.getCheckedRadioButtonId();

    // Skip takes effect at once. Local and server first require confirmation through
    // ConfirmDialogFragment.
    if (selectedOption == R.id.buttonSkip || selectedOption < 0) {
      selectOption(selectedOption);
      return;
    }

    if(selectedOption == R.id.buttonLocal || selectedOption == R.id.buttonServer) {
      String msg = getMyString(selectedOption == R.id.buttonLocal ? "ma_message_conflict_confirm_local" : "ma_message_conflict_confirm_server")
          .replace("%surveyId%", localSurvey.getId())
          .replace("%surveyName%", localSurvey.getEscapedName());
      ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(getMyString("R.string.title_warning"), msg,
          getMyString("R.string.button_confirm"), getMyString("R.string.button_cancel"), getMyString("ma_message_conflict_confirm_checkbox"));

      // The result comes back to onConfirm, where it is matched by the CONFIRM_VERSION_CONFLICT
      // tag.
      dialog.setTargetFragment(this, 444);
      dialog.show(getFragmentManager(), CONFIRM_VERSION_CONFLICT);
    }
  }

  /**
   * Called as the dialog is being created: This is where we remove the Title and set the window
   * size.
   *
   * @see DialogFragment#onCreateDialog(Bundle)
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Applies the locale before any text is looked up.
    BaseApplication.getInstance().applyLocaleSetting();
    AppCompatDialog dialog = new AppCompatDialog(getActivity(),
        R.style.MyDialogNoTitleStyle);

    // The width is the smaller of the max-width dimension and 90% of the decor width. With a 1000
    // px decor and a 600 px dimension it is 600; with a 500 px decor it is 450.
    int defaultWindowSize = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
    int screenWidth = getActivity().getWindow().getDecorView().getWidth();
    int newWindowsWidth = (int) (0.90 * screenWidth);

    if(newWindowsWidth <= defaultWindowSize) {
      defaultWindowSize = newWindowsWidth;
    }

    // Set once the dialog is shown: installing the window decor resets a floating window's size.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface shownDialog) {
        dialog.getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
      }
    });
    // onCreateDialog runs before onCreateView, which uses this width for the heading.
    dialogWidth = defaultWindowSize;

    View title = dialog.findViewById(R.id.title);
    if (title != null) {
      title.setVisibility(View.GONE);
    }
    return dialog;
  }

  /**
   * Builds the dialog's content: Restore its state if there was a previous instance saved.
   *
   * @see DialogFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Not cancelable, so back or an outside tap cannot close the dialog without a choice.
    setCancelable(false);

    // newInstance sets the surveys as plain fields, not arguments. After recreation they exist
    // only in the saved state written by onSaveInstanceState.
    if (savedInstanceState != null) {
      // Restore last state for resume purposes:
      GsonBuilder gb = new GsonBuilder();
      gb.registerTypeAdapter(Date.class, new DateTypeAdapter());
      Gson gson = gb.create();
      localSurvey = gson.fromJson(savedInstanceState.getString(BUNDLEKEY_SURVEY_LOCAL), Survey.class);
      remoteSurvey = gson.fromJson(savedInstanceState.getString(BUNDLEKEY_SURVEY_REMOTE), Survey.class);
    }

    View v = inflater.inflate(R.layout.version_conflict, container, false);
    setupLayoutStrings(v);

    RadioButton localREB = v.findViewById(R.id.buttonLocal);
    RadioButton remoteREB = v.findViewById(R.id.buttonServer);
    RadioButton skipREB = v.findViewById(R.id.buttonSkip);
    TextView textView = v.findViewById(R.id.versionConflictInfo);

    Button selectButton = v.findViewById(R.id.buttonOk);
    selectButton.setText(getMyString("button_select"));
    selectButton.setOnClickListener(this);

    String surveyStr = getMyString("survey");
    String locationStr = getMyString("location");

    textView.setText(Html.fromHtml(String.format("%s <br/>" +
            "<font color='#999999' size='14sp'>%s</font><br/><br/>" +
            "%s<br/>" +
            "<font color='#999999' size='14sp'>%s</font>",
        surveyStr,
        StringUtils.decodePayload(localSurvey.getName()),
        locationStr,
        StringUtils.decodePayload(localSurvey.getLocation()))));

    String t1 = formatSavedTime(localSurvey.lastSaved);
    String t2 = formatSavedTime(remoteSurvey.lastSaved);
    boolean isMineNewer = isLocalNewer(t1, t2);
    String earlier = "";
    String later = "";
    // The "newer" label is shown on only one of the two options, and the other gets an empty
    // string.
    if (isMineNewer) {
      later = getMyString("R.string.version_conflict_newer");
    } else {
      earlier = getMyString("R.string.version_conflict_newer");
    }

    String local = getMyString("R.string.version_conflict_keep_local_version");
    String server = getMyString("R.string.version_conflict_keep_server_version");
    String lastSaved = getMyString("R.string.version_conflict_last_saved");

    localREB.setText(Html.fromHtml(String.format("%s<br/> " +
          "<font color='#9F9F9F' size='14sp'>%s %s </font>" +
          "<font color='#1793B9' size='14sp'> %s</font>",
        local,
        lastSaved,
        t1,
        later)));

    remoteREB.setText(Html.fromHtml(String.format("%s <br/> " +
          "<font color='#9F9F9F' size='14sp'>%s %s </font>" +
          "<font color='#1793B9' size='14sp'> %s</font>",
        server,
        lastSaved,
        t2,
        earlier)));

    String schipText = getMyString("R.string.version_conflict_skip");
    skipREB.setText(Html.fromHtml(schipText));
    if (skipHidden) {
      skipREB.setVisibility(View.GONE);
    }


    TextView HeadingTV = ((TextView) v.findViewById(R.id.textView1));
    HeadingTV.setWidth(dialogWidth);

    return v;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Gson gson = new Gson();
    outState.putString(BUNDLEKEY_SURVEY_LOCAL, gson.toJson(localSurvey));
    outState.putString(BUNDLEKEY_SURVEY_REMOTE, gson.toJson(remoteSurvey));
    super.onSaveInstanceState(outState);
  }
}
