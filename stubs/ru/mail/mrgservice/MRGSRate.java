package ru.mail.mrgservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;

import stubdata.StubData;

/**
 * Stand-in for the MRGS SDK's rate window: plain dialogs on the started activity showing the texts
 * set, else their defaults. Rate opens the rate URL; the feedback form sends an e-mail to the
 * "feedbackEmail" of the stand-in data file (section "mrgs").
 */
public class MRGSRate {
    private String rateUrl;
    private String alertTitle = "Do you like the game?";
    private String rateButton = "Rate";
    private String feedbackButton = "Feedback";
    private String cancelButton = "Not now";
    private String feedbackTitle = "Feedback";
    private String emailTitle = "Your e-mail";
    private String subjectTitle = "Subject";
    private String bodyTitle = "Message";
    private String sendButton = "Send";
    private boolean withSubject;

    public static MRGSRate create() {
        return new MRGSRate();
    }

    public void setRateURL(String url) { rateUrl = url; }
    public void setAlertTitle(String text) { alertTitle = text; }
    public void setAlertRateButton(String text) { rateButton = text; }
    public void setAlertFeedbackButton(String text) { feedbackButton = text; }
    public void setAlertCancelButton(String text) { cancelButton = text; }
    public void setFeedBackTitle(String text) { feedbackTitle = text; }
    public void setFeedBackEmailTitle(String text) { emailTitle = text; }
    public void setFeedBackSubjectTitle(String text) { subjectTitle = text; }
    public void setFeedBackBodyTitle(String text) { bodyTitle = text; }
    public void setFeedBackSendButton(String text) { sendButton = text; }
    public void setFeedBackSubject(boolean withSubject) { this.withSubject = withSubject; }

    public void open(boolean withFeedback) {
        final Activity activity = MRGService.instance().startedActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(alertTitle)
                .setPositiveButton(rateButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateUrl)));
                    }
                })
                .setNegativeButton(cancelButton, null);
        if (withFeedback) {
            builder.setNeutralButton(feedbackButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showFeedback();
                }
            });
        }
        builder.show();
    }

    public void showFeedback() {
        final Activity activity = MRGService.instance().startedActivity();
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText email = field(form, emailTitle);
        final EditText subject = withSubject ? field(form, subjectTitle) : null;
        final EditText body = field(form, bodyTitle);
        new AlertDialog.Builder(activity).setTitle(feedbackTitle).setView(form)
                .setPositiveButton(sendButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent mail = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("mailto:" + StubData.section("mrgs").optString("feedbackEmail")));
                        if (subject != null) {
                            mail.putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString());
                        }
                        mail.putExtra(Intent.EXTRA_TEXT, body.getText() + "\n\n" + email.getText());
                        activity.startActivity(mail);
                    }
                })
                .show();
    }

    private static EditText field(LinearLayout form, String hint) {
        EditText field = new EditText(form.getContext());
        field.setHint(hint);
        form.addView(field);
        return field;
    }
}
