/*
 * Builds one cancelable support dialog in the constructor and shows it whenever showDialog is
 * called, so repeated calls reuse the same dialog object. The send button hands an email draft to
 * the system app chooser; the draft is addressed to the support address from string resources and
 * carries a preset subject. The cancel button only closes the dialog. Only classes in the same
 * package can construct it, and they need a context that can start activities.
 */
package com.talritro.ageapp.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.talritro.ageapp.R;

public class EmailSupportDialog {

    /**
     * Assigned in the constructor, so it is never null once an instance exists.
     */
    private AlertDialog dialog;

    EmailSupportDialog(Context context) {
        dialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog)
                .setTitle(R.string.emailDialogTitle)
                .setMessage(R.string.emailDialogMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.emailDialogSend, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);

                        emailIntent.setType("plain/text");
                        // EXTRA_EMAIL takes an array of recipients, so the single support address
                        // is wrapped in a one-element array.
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.supportEmail)});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.supportEmailSubject));

                        // The chooser lets the user pick among the installed apps that handle the
                        // send intent.
                        context.startActivity(Intent.createChooser(emailIntent, ""));
                    }
                })
                .setNegativeButton(R.string.emailDialogCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling sends nothing; the dialog is simply closed.
                        dialog.cancel();
                    }
                }).create();
    }

    public void showDialog() {
        dialog.show();
    }
}
