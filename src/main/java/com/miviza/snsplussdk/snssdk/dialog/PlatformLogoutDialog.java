/*
 * Asks the player to confirm a logout. Yes hands over to the hosting TransparencyActivity's
 * requestLogout, and No goes to the shared SdkDomain as a logout failure.
 */
package com.miviza.snsplussdk.snssdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.miviza.snsplussdk.snssdk.TransparencyActivity;
import com.miviza.snsplussdk.snssdk.bean.SdkDomain;

/**
 * 注销框: yes sends the logout request, no reports "user cancle".
 */
public class PlatformLogoutDialog extends DialogFragment {

    public static PlatformLogoutDialog newInstance(String msg) {
        PlatformLogoutDialog dialog = new PlatformLogoutDialog();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no message passed, the default question is shown.
        String msg = getArguments().getString("msg");
        return new AlertDialog.Builder(getActivity())
                .setMessage(msg != null ? msg : "Log out?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TransparencyActivity) getActivity()).requestLogout();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Goes straight to SdkDomain's logout-failure handler with the text "user
                        // cancle"; the dialog itself makes no request.
                        SdkDomain.getInstance().handleLogoutFail("user cancle");
                    }
                })
                .create();
    }
}
