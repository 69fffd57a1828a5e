/*
 * Shows an about dialog with a version label and a build date, and rewires the links in its
 * feedback text so that a tap opens an email chooser. The constructor does all the setup. Each
 * later tap runs the replacement span's onClick, which builds the mail from string resources plus
 * the version and device details.
 */
package com.sellalix.soptohttp;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class AboutDialog extends Dialog {

	private static final String LOG_TAG = "AboutDialog";

	private static final String versionName = "5.42" + " Type II";
	/**
	 * Formatted once, when the class loads, in US English as day, full month name and four-digit
	 * year.
	 */
	private static final String buildDate = new SimpleDateFormat("dd MMMM yyyy", Locale.US).format(new Date(1531467357033L));

	AboutDialog(Context context) {
		super(context);
		setContentView(R.layout.about);
		setTitle("About");
		setCanceledOnTouchOutside(true);

		((TextView) findViewById(R.id.about_version)).setText(versionName);
		((TextView) findViewById(R.id.about_build_date)).setText(buildDate);

		// The cast assumes the feedback view's text is a SpannableString; any other text type
		// throws here. Each URLSpan found is swapped for a MyEmailSpan over the same start and
		// end, so the link looks the same but taps go through the custom onClick.
		final SpannableString emailText = (SpannableString) ((TextView) findViewById(R.id.about_feedback)).getText();
		final URLSpan[] urls = emailText.getSpans(0, emailText.length(), URLSpan.class);
		for (URLSpan span : urls) {
			final int start = emailText.getSpanStart(span);
			final int end = emailText.getSpanEnd(span);
			emailText.removeSpan(span);
			emailText.setSpan(new MyEmailSpan(span.getURL()), start, end, 0);
		}
	}

	private class MyEmailSpan extends URLSpan {
		MyEmailSpan(String url) {
			super(url);
		}

		@Override public void onClick(View widget) {
			// The URL given to the constructor is not read here; the recipient, subject and body
			// all come from string resources.
			final Context context = widget.getContext();
			if (context != null) {
				String email = context.getString(R.string.email);
				String subject = context.getString(R.string.feedback_subject);

				String message = context.getString(R.string.feedback_report_bug,
						versionName,
						Build.VERSION.SDK_INT,
						Build.MANUFACTURER,
						Build.MODEL);

				message += context.getString(R.string.disclaimer);

				String title = context.getString(R.string.feedback_chooser_title);

				final Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts("mailto", email, null));

				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, message);

				// The view's context need not be an Activity, and Android refuses to start an
				// activity from a non-Activity context without NEW_TASK.
				emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				try {
					context.startActivity(Intent.createChooser(emailIntent, title));
				} catch (ActivityNotFoundException e) {
					// No Email client installed
					// Display a toast notification
					Toast.makeText(context, R.string.feedback_missing_mail_client, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
