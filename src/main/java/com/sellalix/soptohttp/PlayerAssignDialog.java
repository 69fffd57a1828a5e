/*
 * Builds, entirely in its constructor, a dialog for choosing or clearing a default video player
 * app. Matching activities come from a package-manager query and are shown in a grid through the
 * inner adapter. Tapping a row saves that row's package and closes the dialog, the reset button
 * deletes the saved package and closes it, and cancel only closes it. The title and the reset
 * button reflect the choice that is stored when the dialog is built.
 */
package com.sellalix.soptohttp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Lists every activity that can view a video from a local HTTP address. The chosen package is
 * stored as "prefVideoPlayerPackage" in "pref_sellalix_user".
 */
class PlayerAssignDialog extends Dialog {
	private static final String logTag = "q";

	private final Context context;

	PlayerAssignDialog(Context context) {
		super(context);

		this.context = context;
		// requestWindowFeature has to come before setContentView, which is why it runs this early;
		// Android throws if a feature is requested after content is added.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		final SharedPreferences prefs = context.getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE);

		setContentView(R.layout.player_assign_dialog);

		final GridView playersView = (GridView) findViewById(R.id.players_view);
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// any activity able to play a local HTTP video stream
		intent.setDataAndType(Uri.parse("http://localhost:3912/111"), "video/*");

		final PackageManager packageManager = this.context.getPackageManager();
		// The list may be empty, which gives an empty grid. An app with several matching
		// activities appears once per activity, each time with the same package.
		final List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
		playersView.setAdapter(new PlayerAdapter(context, infos));
		playersView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same list the adapter draws from, so the tapped row and the
				// saved package always match.
				final String packageName = infos.get(position).activityInfo.applicationInfo.packageName;
				final SharedPreferences.Editor editor = prefs.edit();
				// A missing package name removes the key instead of storing an empty string, so
				// readers see either a name or nothing.
				if (!TextUtils.isEmpty(packageName)) {
					editor.putString("prefVideoPlayerPackage", packageName);
				} else {
					editor.remove("prefVideoPlayerPackage");
				}
				// apply writes in the background, so closing the dialog does not wait for the
				// disk.
				editor.apply();
				cancel();
			}
		});

		final Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});

		final Button reset = (Button) findViewById(R.id.remove_assignment);
		reset.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				final SharedPreferences.Editor editor = prefs.edit();
				editor.remove("prefVideoPlayerPackage");
				editor.apply();
				cancel();
			}
		});

		String dialogName = context.getString(R.string.set_default_video_player);

		// Read once here, so a later change does not update this dialog. For example, a stored
		// "org.example.player" makes the title the string resource followed by "
		// [org.example.player]".
		final String videoPlayerPackage = prefs.getString("prefVideoPlayerPackage", null);
		final boolean established = videoPlayerPackage != null && !videoPlayerPackage.isEmpty();
		if (established) {
			dialogName += " [" + videoPlayerPackage + "]";
			reset.setEnabled(true);
		} else {
			reset.setEnabled(false);
		}

		setTitle(dialogName);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Serves rows straight from the ResolveInfo list: getCount and getItem index it directly, and
	 * every row reports 0 as its ID.
	 */
	private final class PlayerAdapter extends ArrayAdapter {
		private final PackageManager packageManager;
		private final List<ResolveInfo> infos;
		private LayoutInflater inflater;

		PlayerAdapter(final Context context, final List<ResolveInfo> infos) {
			super(context, R.layout.player_assign_item, infos);

			this.packageManager = context.getPackageManager();
			this.infos = infos;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private ResolveInfo getResolveInfo(final int position) {
			return infos.get(position);
		}

		@Override
		public final int getCount() {
			return infos.size();
		}

		@Override
		public final Object getItem(final int position) {
			return getResolveInfo(position);
		}

		@Override
		public final long getItemId(final int position) {
			return 0;
		}

		@Override
		public final View getView(final int position, View convertView, final ViewGroup parent) {
			// A recycled convertView is refilled in place. Only a missing one is inflated, without
			// attaching it to parent.
			if (convertView == null) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.player_assign_item, parent, false);
			}

			final ResolveInfo appInfo = getResolveInfo(position);
			if (appInfo != null) {
				final TextView playerName = (TextView) convertView.findViewById(R.id.player_name);
				// Label and icon are loaded from the package manager each time a row is bound;
				// nothing is cached.
				playerName.setText(appInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString());

				final TextView playerPackage = (TextView) convertView.findViewById(R.id.player_package);
				playerPackage.setText(appInfo.activityInfo.applicationInfo.packageName);

				final ImageView playerIcon = (ImageView) convertView.findViewById(R.id.player_icon);
				playerIcon.setImageDrawable(appInfo.activityInfo.applicationInfo.loadIcon(packageManager));
			}

			return convertView;
		}
	}
}
