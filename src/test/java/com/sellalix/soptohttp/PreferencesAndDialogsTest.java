/*
 * Exercises the settings screens, the main screen's menu items and the start-up prompts through
 * Robolectric. Helpers open PreferencesActivity either as its header list or directly on one page
 * via EXTRA_SHOW_FRAGMENT, whose first fragment is returned. They idle the main looper after each
 * launch so posted work has run. Settings are written and checked in the named SharedPreferences
 * files, mostly the user and app files. launchMain starts MainActivity from the launcher intent
 * before the launch counter, update and not-supported checks are examined. Some tests change
 * shared host state, such as package manager entries, the package service field,
 * Build.SUPPORTED_ABIS or connectivity, before launching.
 */
package com.sellalix.soptohttp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Preferences, about, documentation and privacy, default player, share, rate and update prompts
 * and the not-supported dialog, through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesAndDialogsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs every task queued on the main looper, including work posted by activity setup or
	 * clicks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Builds the main screen from the package's launch intent and drains the looper, so any dialog
	 * it posts is already showing.
	 */
	private MainActivity launchMain() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		idle();
		return main;
	}

	private PreferencesActivity openHeaders() {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Takes the first fragment in the manager's list as the page; the cast fails if another
	 * fragment comes first.
	 */
	private PreferenceFragment openPage(Class<? extends PreferenceFragment> page) {
		Intent intent = new Intent(app, PreferencesActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName());
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		idle();
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	/**
	 * Copies the adapter's items in display order; each must be a Header or the cast throws.
	 */
	private static List<PreferenceActivity.Header> headers(PreferencesActivity activity) {
		ListAdapter adapter = activity.getListAdapter();
		List<PreferenceActivity.Header> list = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			list.add((PreferenceActivity.Header) adapter.getItem(i));
		}
		return list;
	}

	/** One header per page, each page one the activity accepts; the TV page hidden while the TV display is off. */
	@Test
	public void headersListThePagesWithoutTvPageWhenTvDisplayOff() {
		PreferencesActivity activity = openHeaders();
		List<PreferenceActivity.Header> headers = headers(activity);
		List<String> fragments = new ArrayList<>();
		for (PreferenceActivity.Header header : headers) {
			// isValidFragment is protected, so it is called by reflection; every header's fragment
			// must pass it.
			assertTrue(header.fragment, ReflectionHelpers.callInstanceMethod(activity, "isValidFragment",
					ClassParameter.from(String.class, header.fragment)));
			// With prefTVDisplay never set, no header may carry the TV display id.
			assertTrue(header.id != R.id.pref_header_tv_display);
			fragments.add(header.fragment);
		}
		// This list also fixes the header order, so adding or moving a page changes it.
		assertEquals(Arrays.asList(PrefGeneralFragment.class.getName(), PrefSafetyStopFragment.class.getName(),
				PrefPlayerStartFragment.class.getName(), PrefServersFragment.class.getName(), PrefAlertsFragment.class.getName(),
				PrefStatusItemsFragment.class.getName()), fragments);
	}

	/** The TV display switched on in the General page shows the TV header and applies the overscan padding. */
	@Test
	public void tvDisplaySwitchedOnShowsTvHeaderAndAppliesOverscan() {
		((CheckBoxPreference) openPage(PrefGeneralFragment.class).findPreference("prefTVDisplay")).setChecked(true);

		// A new header list reads the switched setting: seven headers, the TV one last at index 6.
		List<PreferenceActivity.Header> headers = headers(openHeaders());
		assertEquals(7, headers.size());
		assertEquals(R.id.pref_header_tv_display, headers.get(6).id);

		((CheckBoxPreference) openPage(PrefOverscanCompFragment.class).findPreference("prefOverscan")).setChecked(true);
		View decor = launchMain().getWindow().getDecorView();
		// Left and right padding must be 48 and top and bottom 27.
		assertEquals(Arrays.asList(48, 27, 48, 27), Arrays.asList(decor.getPaddingLeft(), decor.getPaddingTop(),
				decor.getPaddingRight(), decor.getPaddingBottom()));
	}

	/** Value checks: a timeout below 5 and a safety-stop delay below 30 are refused. */
	@Test
	public void timeoutBelowFiveAndSafetyDelayBelowThirtyRefused() {
		Preference timeout = openPage(PrefGeneralFragment.class).findPreference("prefTimeout");
		// The listener receives the new value as a string: 4 is rejected and 5 accepted.
		assertFalse(timeout.getOnPreferenceChangeListener().onPreferenceChange(timeout, "4"));
		assertTrue(timeout.getOnPreferenceChangeListener().onPreferenceChange(timeout, "5"));

		Preference delay = openPage(PrefSafetyStopFragment.class).findPreference("prefSafetyStopDelay");
		// Likewise 29 is rejected and 30 accepted for the safety-stop delay.
		assertFalse(delay.getOnPreferenceChangeListener().onPreferenceChange(delay, "29"));
		assertTrue(delay.getOnPreferenceChangeListener().onPreferenceChange(delay, "30"));
	}

	/** Opening a page keeps the stored safety-stop choices and shows and saves a stored prefix default. */
	@Test
	public void pagesKeepStoredChoicesAndTakeStoredPrefixDefault() {
		prefs("pref_sellalix_user").edit().putBoolean("prefSafetyStopService", false).putBoolean("prefSafetyStopMain", false)
				.putString("prefSopcastPrefix1Default", "sop://127.0.0.1:3912/").commit();

		// Both the checkbox and the stored value stay false, so opening the page does not
		// overwrite stored choices with defaults.
		assertFalse(((CheckBoxPreference) openPage(PrefSafetyStopFragment.class).findPreference("prefSafetyStopMain")).isChecked());
		assertFalse(prefs("pref_sellalix_user").getBoolean("prefSafetyStopMain", true));

		// The stored default appears in the field and is also saved under the prefix key itself.
		assertEquals("sop://127.0.0.1:3912/", ((EditTextPreference) openPage(PrefServersFragment.class).findPreference("prefSopcastPrefix1")).getText());
		assertEquals("sop://127.0.0.1:3912/", prefs("pref_sellalix_user").getString("prefSopcastPrefix1", null));
	}

	/** Resets: the page's menu item clears that page's keys only; reset all clears every page's keys. */
	@Test
	public void resetPageAndResetAll() {
		SharedPreferences user = prefs("pref_sellalix_user");
		// apply updates the in-memory values at once, so the pages see them without waiting for
		// the disk write.
		user.edit().putString("prefTimeout", "12").putString("prefSafetyStopDelay", "90")
				.putString("prefVideoPlayerPackage", "com.example.player").apply();

		Activity general = openPage(PrefGeneralFragment.class).getActivity();
		// The reset item must be handled by the page's activity.
		assertTrue(shadowOf(general).clickMenuItem(R.id.reset_preferences));
		for (String key : PrefKeys.generalPrefs) {
			assertFalse(key, user.contains(key));
		}
		// The safety-stop delay belongs to another page and survives the general reset.
		assertEquals("90", user.getString("prefSafetyStopDelay", null));
		assertTrue(general.isFinishing());

		PreferencesActivity headers = openHeaders();
		// Seven key lists, one per page including overscan, all of which reset all must clear.
		List<List<String>> pages = Arrays.asList(PrefKeys.generalPrefs, PrefKeys.stopPrefs, PrefKeys.startPrefs,
				PrefKeys.domainPrefs, PrefKeys.alertPrefs, PrefKeys.statusPrefs, PrefKeys.overscanPrefs);
		for (List<String> page : pages) {
			for (String key : page) {
				// Every key gets the string 1 whatever its real type, since only presence is
				// checked afterwards.
				user.edit().putString(key, "1").apply();
			}
		}
		assertTrue(shadowOf(headers).clickMenuItem(R.id.reset_all_preferences));
		for (List<String> page : pages) {
			for (String key : page) {
				assertFalse(key, user.contains(key));
			}
		}
		// The default player key is in none of these lists, so reset all keeps it.
		assertEquals("com.example.player", user.getString("prefVideoPlayerPackage", null));
		assertTrue(headers.isFinishing());
	}

	/** The about dialog shows the version, and its feedback link opens a mail to the feedback address. */
	@Test
	public void aboutShowsVersionAndFeedbackLinkMails() {
		MainActivity main = launchMain();
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_about));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("5.42 Type II", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

		TextView feedback = (TextView) about.findViewById(R.id.about_feedback);
		Spanned text = (Spanned) feedback.getText();
		// The feedback text must hold exactly one link.
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals(1, links.length);
		// Clicking the span starts a chooser that wraps a SENDTO mail intent.
		links[0].onClick(feedback);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getScheme());
		// The recipient is the email string resource, and the body must contain the version text.
		assertEquals(app.getString(R.string.email), mail.getData().getSchemeSpecificPart());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("5.42 Type II"));
	}

	/** Documentation opens the documentation site (a toast when offline); privacy loads the bundled page. */
	@Test
	public void documentationAndPrivacyPages() throws Exception {
		MainActivity main = launchMain();
		shadowOf(main).clickMenuItem(R.id.menu_documentation);
		Intent docs = shadowOf(app).getNextStartedActivity();
		// The documentation intent opens WebviewActivity, whose web view must load a page under
		// the documentation site.
		WebView docsView = (WebView) Robolectric.buildActivity(WebviewActivity.class, docs).setup().get().findViewById(R.id.webview);
		assertTrue(shadowOf(docsView).getLastLoadedUrl().startsWith("http://www.vendor.example/soptohttp/documentation/"));

		// With no active network, the same menu item shows the no-connectivity toast and starts
		// nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(main).clickMenuItem(R.id.menu_documentation);
		idle();
		assertEquals(app.getString(R.string.no_connectivity), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		shadowOf(main).clickMenuItem(R.id.menu_privacy);
		Activity privacy = Robolectric.buildActivity(WebviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertFalse(privacy.isFinishing());
		assertEquals(app.getString(R.string.privacy), privacy.getTitle().toString());
		assertEquals("file:///android_asset/privacy.html", shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());
		// open throws if privacy.html is not among the assets, so this confirms the page is
		// bundled.
		app.getAssets().open("privacy.html").close();
	}

	/** The default player dialog lists a video player, stores the tapped one and removes it again. */
	@Test
	public void defaultPlayerDialogStoresAndRemovesPackage() {
		ComponentName player = new ComponentName("com.example.player", "com.example.player.Play");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		try {
			// addDataType declares a checked exception, so it is turned into a test failure.
			filter.addDataType("video/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		// Registers an activity that views http video, which is the kind of app the dialog is
		// expected to list.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);
		SharedPreferences user = prefs("pref_sellalix_user");

		MainActivity main = launchMain();
		shadowOf(main).clickMenuItem(R.id.menu_set_default_video_player);
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) dialog.findViewById(R.id.players_view);
		assertEquals(1, grid.getAdapter().getCount());
		View row = grid.getAdapter().getView(0, null, grid);
		assertEquals("com.example.player", ((TextView) row.findViewById(R.id.player_package)).getText().toString());
		// Nothing is stored yet, so the remove button starts disabled.
		assertFalse(dialog.findViewById(R.id.remove_assignment).isEnabled());
		// Tapping the row stores its package and closes the dialog.
		grid.performItemClick(row, 0, 0);
		assertEquals("com.example.player", user.getString("prefVideoPlayerPackage", null));
		assertFalse(dialog.isShowing());

		shadowOf(main).clickMenuItem(R.id.menu_set_default_video_player);
		Button remove = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.remove_assignment);
		// With a player stored, reopening the dialog enables remove, and clicking it deletes the
		// key.
		assertTrue(remove.isEnabled());
		remove.performClick();
		assertFalse(user.contains("prefVideoPlayerPackage"));
	}

	/** When an app takes text shares, the share item carries the share URL. */
	@Test
	public void shareItemCarriesShareUrl() {
		ComponentName sender = new ComponentName("com.example.share", "com.example.share.Send");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(sender);
		// Registers an activity that takes text/plain sends, so the share provider has a target.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(sender, filter);
		// Host's part: Android's package service takes the share history's package-monitor
		// registration; Robolectric's stand-in for it throws on that call, so it is taken here.
		PackageManager pm = app.getPackageManager();
		// Keeps the package service the manager already holds, so the proxy can forward every
		// other call to it.
		Object packageService = ReflectionHelpers.getField(pm, "mPM");
		Class<?> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.content.pm.IPackageManager");
		// The proxy answers registerPackageMonitorCallback with null and forwards all other calls.
		// It unwraps InvocationTargetException so callers see the exception the service threw.
		ReflectionHelpers.setField(pm, "mPM", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getName().equals("registerPackageMonitorCallback")) {
				return null;
			}
			try {
				return method.invoke(packageService, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));

		MainActivity main = launchMain();
		ShareActionProvider provider = (ShareActionProvider) shadowOf(main).getOptionsMenu().findItem(R.id.menu_item_share).getActionProvider();
		assertNotNull(provider);
		// ActivityChooserModel is hidden, so reflection fetches the model for the default share
		// history file, which holds the intent the provider was given.
		Object model = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(ShareActionProvider.class.getClassLoader(),
				"android.widget.ActivityChooserModel"), "get", ClassParameter.from(Context.class, main),
				ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Expected text is the share string formatted with the store page for this package.
		assertEquals(app.getString(R.string.menu_share, "https://play.google.com/store/apps/details?id=" + app.getPackageName()),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Launches are counted once a day; the seventh with a played stream prompts for a rating. */
	@Test
	public void ratePromptOnSeventhLaunchWithPlayedStream() {
		SharedPreferences appPrefs = prefs("pref_sellalix_app");
		// Starting from 5 with a stream played, two launches on the same day count once, giving 6
		// and no prompt.
		appPrefs.edit().putLong("prefLaunchCount", 5).putBoolean("prefLastStreamPlayed", true).apply();
		launchMain();
		launchMain();
		assertEquals(6, appPrefs.getLong("prefLaunchCount", 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// a day passes
		appPrefs.edit().putLong("prefLastLaunchDay", appPrefs.getLong("prefLastLaunchDay", 0) - 24 * 3600 * 1000 - 60000).apply();
		launchMain();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		// The title is the rate string formatted with the app name.
		assertEquals(app.getString(R.string.rate_title, "Sop to Http"), shadowOf(rate).getTitle().toString());
		assertEquals(7, appPrefs.getLong("prefLaunchCount", 0));
	}

	/** A newer version in the remote configuration shows the update dialog. */
	@Test
	public void updateDialogWhenConfigVersionNewer() {
		// The stored update version is read at launch; the later option is left unset here.
		prefs("pref_sellalix_temp").edit().putInt("prefShowUpdateDialogVer", 543).apply();
		MainActivity main = launchMain();
		DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
		assertTrue(fragment instanceof UpdateDialogFragment);
		AlertDialog update = (AlertDialog) fragment.getDialog();
		assertTrue(update.isShowing());
		assertEquals(app.getString(R.string.update_title, "Sop to Http"), shadowOf(update).getTitle().toString());
		// The neutral button is the later button, visible when the later option is not switched
		// off.
		Button later = update.getButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(View.VISIBLE, later.getVisibility());
		assertEquals(app.getString(R.string.update_later), later.getText().toString());
	}

	/** With "later" off the update dialog has no later button and stays after back. */
	@Test
	public void updateDialogWithoutLaterStaysAfterBack() {
		// prefUpdateCancelEnabled false hides the later button and makes the dialog ignore back.
		prefs("pref_sellalix_temp").edit().putInt("prefShowUpdateDialogVer", 543).putBoolean("prefUpdateCancelEnabled", false).apply();
		MainActivity main = launchMain();
		AlertDialog update = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getDialog();
		assertEquals(View.GONE, update.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		// Back goes to the dialog itself; after idling it must still be showing.
		update.onBackPressed();
		idle();
		assertTrue(update.isShowing());
	}

	/** Without an Arm ABI the not-supported dialog shows; "don't show again" keeps it away. */
	@Test
	public void notSupportedDialogDontShowAgain() {
		String[] abis = Build.SUPPORTED_ABIS;
		// Replaces the static ABI list with entries the check must not accept; the expected
		// message lists x86_64,x86.
		ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"x86_64", "", "x86"});
		try {
			launchMain();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(app.getString(R.string.not_supported_message, "x86_64,x86"), shadowOf(dialog).getMessage().toString());
			// The negative button stores prefDontShowNotSupportedDialog as true.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			assertTrue(prefs("pref_sellalix_app").getBoolean("prefDontShowNotSupportedDialog", false));

			// Forgets earlier dialogs, so a null latest dialog proves the second launch showed
			// none.
			ShadowDialog.reset();
			ShadowAlertDialog.reset();
			launchMain();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			// Restores the real ABI list even when an assertion fails, since the static field
			// outlives this test.
			ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
		}
	}
}
