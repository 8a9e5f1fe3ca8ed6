/*
 * Shows sync errors in a dialog, with one row per key of a map from key to error list, and a
 * "more" link on rows whose errors carry an exception. newInstance stores the error map and title
 * in static fields rather than in fragment arguments, so every instance reads whatever values were
 * passed last. onCreateDialog builds the rows, hides the first row's separator, and sizes the
 * window to a share of the activity's width.
 */
package com.cylara.mobiaudit;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.ErrorMessageClickListener;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.sync.SyncError;

import java.util.ArrayList;
import java.util.HashMap;

public class ErrorDialogFragment extends androidx.fragment.app.DialogFragment {

    private View.OnClickListener moreClickListener;
    public static HashMap<String, ArrayList<SyncError>> errorsByKey;
    public static String dialogTitle = "";

    /**
     * Returns a fresh fragment but overwrites the shared static map and title used by every
     * instance.
     */
    static ErrorDialogFragment newInstance(HashMap<String, ArrayList<SyncError>> _errorsByKey, String _dialogTitle) {
        ErrorDialogFragment f = new ErrorDialogFragment();
        errorsByKey = _errorsByKey;
        dialogTitle = _dialogTitle;
        return f;
    }

    private String getMyString(String resKey) {
        return LocalizationManager.getInstance().lookup(resKey);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        BaseApplication.getInstance().applyLocaleSetting();

        final AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);
        dialog.setContentView(R.layout.errors_dialog);

        TextView dTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        dTitle.setText(dialogTitle);

        dialog.setCancelable(true);
        View noTitle = dialog.findViewById(R.id.title);
        if (noTitle != null) noTitle.setVisibility(View.GONE);

        BaseApplication.getInstance().applyLocaleSetting();

        moreClickListener = new ErrorMessageClickListener(getActivity());

        ViewGroup content = (ViewGroup) dialog.findViewById(R.id.errorDialogContent);
        // A null map gives an empty dialog with only the title and the dismiss button.
        String[] keys = errorsByKey == null ? new String[0] : errorsByKey.keySet().toArray(new String[0]);
        boolean sep = true;
        for (String s : keys) {
            boolean first = true;
            String errText = "";
            Exception e = null;
            // The messages are joined with HTML line breaks and rendered through Html.fromHtml.
            // The exception kept is the one from the last error in the list, even when that one is
            // null. For errors [a with ex1, b without], e ends up null and no "more" link is
            // shown.
            for (SyncError err : errorsByKey.get(s)) {
                errText += (first ? "" : "<br/>") + err.toString();
                e = err.getException();
                first = false;
            }

            View v = dialog.getLayoutInflater().inflate(R.layout.error_dialog_item, content, false);
            TextView tv = (TextView) v.findViewById(R.id.error_text);
            tv.setText(Html.fromHtml(errText));
            TextView more = (TextView) v.findViewById(R.id.more);
            // The link is also hidden for the two authentication-failure messages, compared by
            // exact string.
            if (e == null
                    || "ERROR_AUTHENTIVATION_FAILURE".equals(e.getMessage())
                    || "ERROR_AUTHENTIVATION_FAILURE_BLOCKED".equals(e.getMessage())) {
                more.setVisibility(View.GONE);
            } else {
                more.setVisibility(View.VISIBLE);
                more.setText(getMyString("ma_error_more"));
                // The exception travels as the view's tag, and one listener instance serves every
                // row.
                more.setTag(e);
                more.setOnClickListener(moreClickListener);
            }
            // Only the first row hides its separator, so separators appear only between rows.
            if (sep) {
                sep = false;
                View sepView = v.findViewById(R.id.sep);
                sepView.setVisibility(View.GONE);
            }
            content.addView(v);
        }

        Button btn = (Button) dialog.findViewById(R.id.errorDialogDismiss);
        btn.setText(getMyString("R.string.button_dismiss"));
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ErrorDialogFragment.this.dismiss();
            }
        });

        // Dialog width is 90% of the screen, capped at the maximum width
        int tooWide = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
        int realWidth = (int) (0.9 * (double) getActivity().getWindow().getDecorView().getWidth());
        // With a decor width of 1000 px the dialog gets 900 px, unless the maximum-width dimension
        // is smaller, in which case that maximum is used.
        int dialogSize = realWidth > tooWide ? tooWide : realWidth;
        dialog.getWindow().setLayout(dialogSize, LinearLayout.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

}
