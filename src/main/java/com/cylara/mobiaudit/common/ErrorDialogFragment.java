/*
 * Wraps the Google Play services error dialog for an error code in a DialogFragment. setErrorArgs
 * must be called before the fragment is shown: it replaces the arguments with the error and
 * request codes, which onCreateDialog reads back.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.BaseApplication;

public final class ErrorDialogFragment extends DialogFragment {

    public void setErrorArgs(int errCode, int requestCode) {
        Bundle args = new Bundle();
        args.putInt("errorCode", errCode);
        args.putInt("requestCode", requestCode);
        setArguments(args);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	BaseApplication.getInstance().applyLocaleSetting();
        final int errorCode = getArguments().getInt("errorCode");
        int requestCode = getArguments().getInt("requestCode");
        return com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), requestCode);
    }

    /**
     * An exception from starting an activity through this fragment is printed and swallowed
     * instead of reaching the caller.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
