/*
 * Shows a single text field in a dialog and reports the entered text back to the hosting activity.
 * newInstance stores the title, message, button labels and initial value in the arguments bundle.
 * onCreateDialog reads them, restores any text saved by onSaveInstanceState, builds the
 * AlertDialog and sets its width once it is shown. Button clicks are passed on only when the
 * activity implements InputDialogListener, and the confirm call includes this fragment's tag so
 * the activity can tell its dialogs apart.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;

public class InputDialogFragment extends DialogFragment {
    /**
     * Created in onCreateDialog and read by the positive button and onSaveInstanceState, so both
     * rely on onCreateDialog having run first.
     */
    EditText inputField;
    /**
     * Read only in onCreateDialog, so it must be set before the dialog is built. It is not kept in
     * the arguments bundle, so a fragment the system recreates starts again with false.
     */
    public boolean decimalInput = false;//when set, the field takes decimal numbers instead of text
    public static InputDialogFragment newInstance(String title, String message, String yes, String no, String value) {
        InputDialogFragment frag = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("yes", yes);
        args.putString("no", no);
        args.putString("value", value);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BaseApplication.getInstance().applyLocaleSetting();

        //get arguments
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String yes = getArguments().getString("yes");
        String no = getArguments().getString("no");
        String value = getArguments().getString("value");

        //read saveInstanceState
        if (savedInstanceState != null){
            // Text saved before recreation wins over the initial value from the arguments. A
            // missing saved value keeps the initial one.
            String inputvalue = savedInstanceState.getString("value");
            if(inputvalue != null){
                value = inputvalue;
            }
        }

        //create dialog
        inputField = new EditText(getActivity());
        // Decimal mode gives a number keyboard that accepts a decimal point. Otherwise the field
        // takes free text with the first letter of each sentence capitalized.
        inputField.setInputType(decimalInput ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        inputField.setSingleLine(false);
        inputField.setText(value);
        inputField.requestFocus();

        final int padding = getResources().getDimensionPixelSize(R.dimen.dialog_text_box_margin);

        //calculate a suitable dialog width
        final int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_text_box_max_width);
        // Example: a decor view 1000 px wide gives 800 px, which the next line caps at
        // dialog_text_box_max_width.
        int calculatedTextDesiredWidth = (int) ((double)getActivity().getWindow().getDecorView().getWidth() * 0.8);//80% of the window width
        final int finalDialogWidth = calculatedTextDesiredWidth > maxWidth ? maxWidth : calculatedTextDesiredWidth;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        dialogBuilder.setTitle(title);
        // The message is parsed as HTML, so markup in it is rendered rather than shown as text.
        dialogBuilder.setMessage(Html.fromHtml(message));
        dialogBuilder.setNegativeButton(no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentActivity activity = getActivity();
                // If the activity does not implement the listener, the button only closes the
                // dialog.
                if (activity instanceof InputDialogListener) {
                    ((InputDialogListener) activity).onCancel3();
                }
            }
        });
        dialogBuilder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentActivity activity = getActivity();
                if (activity instanceof InputDialogListener) {
                    String value = inputField.getText().toString();
                    ((InputDialogListener) activity).onConfirm(value, getTag());//activity can check by tag if it's the one that created the dialog
                }
            }
        });

        dialogBuilder.setView(
                inputField,
                padding,
                padding,
                padding,
                padding);
        // Back press or touching outside closes the dialog without calling onCancel3, since only
        // the negative button calls it.
        dialogBuilder.setCancelable(true);
        final Dialog dialog = dialogBuilder.create();
        // The layout is set once the dialog is shown, so this width replaces the default one.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                Window window = dialog.getWindow();
                window.setLayout(finalDialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under "value", the key onCreateDialog reads back when the dialog is recreated.
        outState.putString("value", inputField.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Implemented by the host activity to receive results. onConfirm gets the text as typed, and
     * onCancel3 is called only from the negative button.
     */
    public interface InputDialogListener {
        void onConfirm(String value, String originalTag);
        void onCancel3();
    }
}
