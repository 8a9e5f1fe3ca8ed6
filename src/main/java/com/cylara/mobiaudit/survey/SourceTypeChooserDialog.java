/*
 * Two-row dialog fragment offering a new or an existing source. Both rows share one click listener
 * supplied by the caller, which tells them apart by the view ids choose1Layout and choose2Layout.
 * setItemClickListener and setShowIcons must be called before showing, because onCreateView reads
 * both while inflating. Row texts and the title come from LocalizationManager.
 */
package com.cylara.mobiaudit.survey;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class SourceTypeChooserDialog extends DialogFragment {

    private boolean showIcons;
    View.OnClickListener itemClickListener;

    /**
     * Only when icons are enabled: a record icon goes on the first row and a files icon on the
     * second.
     */
    private void applyIcons(View v) {

        if (this.showIcons) {
            ImageView i;
            i = ((ImageView) v.findViewById(R.id.choose1Image));
            i.setImageDrawable(this.getResources().getDrawable(R.drawable.record_audio));

            i = ((ImageView) v.findViewById(R.id.choose2Image));
            i.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_files));
        }

    }

    private String getMyString(String key) {
        return LocalizationManager.getInstance().lookup(key);
    }

    private void setupLayoutStrings(View v) {
        TextView tv;

        tv = (TextView) v.findViewById(R.id.choose1Text);
        tv.setText(this.getMyString("source_type_new"));

        tv = (TextView) v.findViewById(R.id.choose2Text);
        tv.setText(this.getMyString("source_type_existing"));
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setShowIcons(boolean showIcons) {
        this.showIcons = showIcons;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The app's locale is applied before the dialog and its texts are built.
        BaseApplication.getInstance().applyLocaleSetting();

        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogStyle);

        View title = dialog.findViewById(R.id.title);
        if(title!=null) {
            title.setVisibility(View.GONE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        BaseApplication.getInstance().applyLocaleSetting();

        setCancelable(true);
        // The layout supplies the two row containers, their texts and their image views.
        View v = inflater.inflate(R.layout.source_type_chooser, container, false);

        ((LinearLayout)v.findViewById(R.id.choose1Layout)).setOnClickListener(itemClickListener);
        ((LinearLayout)v.findViewById(R.id.choose2Layout)).setOnClickListener(itemClickListener);

        this.setupLayoutStrings(v);

        this.applyIcons(v);

        // DialogFragment creates its dialog before onCreateView, so the title can be set here.
        Dialog dialog = getDialog();
        dialog.setTitle(this.getMyString("title_source_type"));

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

}
