package ru.mail.mrgservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * Stand-in for the MRGS SDK's support dialog: a plain dialog titled with the game's support id,
 * with a text field; Send files the text as a ticket.
 */
public class MRGSMyComSupportDialog extends AlertDialog {
    private boolean fullscreen;

    public MRGSMyComSupportDialog(Activity activity, final String supportId) {
        super(activity);
        setTitle(supportId);
        final EditText text = new EditText(activity);
        text.setId(android.R.id.edit);
        setView(text);
        setButton(BUTTON_POSITIVE, "Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (text.getText().length() > 0) {
                    MRGService.instance().tickets.add(supportId + ": " + text.getText());
                }
            }
        });
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fullscreen) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
}
