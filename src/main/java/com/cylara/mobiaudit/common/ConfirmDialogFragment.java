/*
 * Shows a confirmation dialog whose texts come from the argument bundle built by newInstance, with
 * an optional checkbox that must be ticked before OK is enabled. onCreateDialog builds an
 * untitled, non-cancelable window and computes its width. onCreateView, which the fragment calls
 * after the dialog exists, inflates the content, fills in the texts and wires the buttons. Each
 * button notifies whichever listeners are set and then dismisses the dialog, so the buttons are
 * the only way to close it.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;

public class ConfirmDialogFragment extends DialogFragment {

	private static final String ARG_TITLE = "ARG_TITLE";
	private static final String ARG_MESSAGE = "ARG_MESSAGE";
	private static final String ARG_OK_BUTTON = "ARG_OK_BUTTON";
	private static final String ARG_CANCEL_BUTTON = "ARG_CANCEL_BUTTON";
    private static final String ARG_CHECKBOX_TEXT = "ARG_CHECKBOX_TEXT";
    
	/**
	 * Callback for the two buttons. Both methods receive this fragment, so one receiver can tell
	 * several dialogs apart.
	 */
	public interface ConfirmListener {
		void onConfirm(ConfirmDialogFragment dialog);
		void onCancel2(ConfirmDialogFragment dialog);
	}
	
	private Button okButton;
	/**
	 * Text colours for the enabled and disabled OK button. They are read in onCreateView before
	 * updateOkButton is first called.
	 */
	private int accentColor, grayColor;
	
	public static ConfirmDialogFragment newInstance(String title, String message, String okButton, String cancelButton) {
		
		// A null checkbox text hides the checkbox and leaves OK enabled from the start.
		return newInstance(title, message, okButton, cancelButton, null); 
	
	}
	
    /**
     * The texts go into the arguments bundle rather than into fields, so they survive the fragment
     * being recreated. Any of them may be null.
     */
    public static ConfirmDialogFragment newInstance(String title, String message, String okButton, String cancelButton, String checkboxText) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_OK_BUTTON, okButton);
        args.putString(ARG_CANCEL_BUTTON, cancelButton);
        args.putString(ARG_CHECKBOX_TEXT, checkboxText);
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs okButton and both colours, which are only set in onCreateView. It switches OK between
     * the accent colour (enabled) and gray (disabled).
     */
    private void updateOkButton(boolean state){
    	okButton.setEnabled(state);
    	okButton.setTextColor(state ? accentColor : grayColor);
    }
    
    /**
     * A listener set here is held only in this field, so a recreated fragment starts without it
     * and onCreate falls back to the activity.
     */
    private ConfirmListener listener;

    public void setListener(ConfirmListener listener) {
    	this.listener = listener;
    }

    private ConfirmListener targetListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity and the target fragment are looked up only when no listener was set. When
        // both implement the interface, both are notified on each click.
        if (listener == null) {
        	if (getActivity() instanceof ConfirmListener) {
        		listener = (ConfirmListener) getActivity();
        	}
        	if (getTargetFragment() != null && getTargetFragment() instanceof ConfirmListener) {
        		targetListener = (ConfirmListener) getTargetFragment();
        	}	
        }
        
    }

    /**
     * Written in onCreateDialog and read both when the dialog is shown and in onCreateView, which
     * runs after the dialog is created.
     */
    private int dialogWidth;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BaseApplication.getInstance().applyLocaleSetting();

		AppCompatDialog dialog = new AppCompatDialog(getActivity(),R.style.MyDialogNoTitleStyle);

			// The width is the smaller of the fixed dimension and 90% of the activity window's
			// width. With a 600 px dimension, a 1000 px window keeps 600, while a 500 px window
			// gives 450.
			int width = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_confirm);
			if (
				(int)(getActivity().getWindow().getDecorView().getWidth()*0.9) > width
			) {

				// the fixed width fits into 90% of the screen: keep it

			} else {

				width = (int)(getActivity().getWindow().getDecorView().getWidth()*0.9);

			}

			// Set once the dialog is shown: installing the window decor resets a floating window's size.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface shownDialog) {
					dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
				}
			});

			this.dialogWidth = width;


		// The lookup may find nothing, hence the null check; the layout's own dialog_title view
		// shows the title instead.
		View widget = dialog.findViewById(R.id.title);
	    if( widget != null ) widget.setVisibility( View.GONE );
		dialog.setCancelable(false);
		return dialog;
	}
	
    
	@Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

		// Also marks the fragment non-cancelable, so back presses and outside taps do not dismiss
		// it.
		this.setCancelable(false);
    	
        accentColor = getResources().getColor(R.color.color_accent);
        grayColor = getResources().getColor(R.color.color_maj_gray_button);

    	String title;
        String message; 
        String okbutton;
        String cancelButton;
        String checkboxText;
    	
    	title = getArguments().getString(ARG_TITLE);
        message = getArguments().getString(ARG_MESSAGE);
    	okbutton = getArguments().getString(ARG_OK_BUTTON);
    	cancelButton= getArguments().getString(ARG_CANCEL_BUTTON);
        checkboxText = getArguments().getString(ARG_CHECKBOX_TEXT);

        View V = inflater.inflate(R.layout.confirm_dialog, container, false);
        okButton = (Button) V.findViewById(R.id.buttonOk);
        Button cancelButton_ = (Button)V.findViewById(R.id.buttonCancel);
        CheckBox cb = (CheckBox)V.findViewById(R.id.checkBox);
        TextView titleTextView = (TextView)V.findViewById(R.id.dialog_title);
        TextView messageTextView = (TextView)V.findViewById(R.id.message);
        titleTextView.setText(title);
        if (message != null) {
        	message = message.replace("\n", "<br/>");
        }
        messageTextView.setText(Html.fromHtml(message));
        okButton.setText(okbutton);
        if (cancelButton != null) cancelButton_.setText(cancelButton);
        else cancelButton_.setVisibility(View.GONE);

        // Unticking the box disables OK again, so confirming requires the box to be ticked at the
        // moment of the click.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateOkButton(isChecked);
			}
        });
        
        okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Listeners run before dismiss, while the dialog is still showing.
                if (listener != null) listener.onConfirm(ConfirmDialogFragment.this);
                if (targetListener != null) targetListener.onConfirm(ConfirmDialogFragment.this);
				ConfirmDialogFragment.this.dismiss();
			}
        });
        cancelButton_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (listener != null) listener.onCancel2(ConfirmDialogFragment.this);
                if (targetListener != null) targetListener.onCancel2(ConfirmDialogFragment.this);
				ConfirmDialogFragment.this.dismiss();
			}
        });


    	// Without checkbox text, OK starts enabled. With it, OK starts disabled and gray until the
    	// box is ticked.
    	if (checkboxText == null) {
    		updateOkButton(true);
    		cb.setVisibility(View.GONE);
    	} else {
    		updateOkButton(false);
    		cb.setText(checkboxText);
    	}
        if (cancelButton == null) cancelButton_.setVisibility(View.GONE);

        // Holds the title to the computed dialog width, so a long title wraps inside the dialog.
        titleTextView.setWidth(dialogWidth);

    	return V;
    }


}
