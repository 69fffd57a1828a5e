/*
 * Turns a SAX stream of preference elements into edits on four SharedPreferences editors. Each
 * element's attributes name a key, a type, an optional value and a target file. startElement
 * records them, characters appends text content, and endElement writes or removes the key in the
 * chosen editor. startDocument empties the temp file and endDocument applies all four editors, so
 * nothing is stored unless the document ends.
 */
package com.sellalix.soptohttp;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

@SuppressLint("CommitPrefEdits")
public class PrefsXmlHandler extends DefaultHandler {

	private static final String TAG = "ab";
	private final SharedPreferences.Editor tempEditor;
	private final SharedPreferences.Editor userEditor;
	private final SharedPreferences.Editor serviceEditor;
	private final SharedPreferences.Editor appEditor;
	/**
	 * Defaults to the app editor; each element that has attributes chooses again.
	 */
	private SharedPreferences.Editor currentEditor = null;
	private String currentType, currentValue, currentKey;
	
	PrefsXmlHandler(SharedPreferences tempPrefs, SharedPreferences userPrefs, SharedPreferences servicePrefs, SharedPreferences appPrefs) {
		super();
		tempEditor = tempPrefs.edit();
		userEditor = userPrefs.edit();
		serviceEditor = servicePrefs.edit();
		appEditor = appPrefs.edit();
		currentEditor = appEditor;
	}
	

	
	@Override
	public void characters(char[] ch, int start, int length) {		
		// SAX may deliver one text node in several calls, so the pieces are appended.
		currentValue += new String(ch, start, length);
	}

	@Override
	public void endDocument() {
		userEditor.apply();
		tempEditor.apply();
		appEditor.apply();
		serviceEditor.apply();
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		if (TextUtils.isEmpty(currentKey)) return;
		
		// Edition may remove shared prefs by not defining them : delete key in that case
		if(TextUtils.isEmpty(currentValue)) {
			currentEditor.remove(currentKey);
			currentKey = null;    // applied once: the end of the root element does not apply it again
			return;
		}		
		
		// Without a type nothing is written.
		if (TextUtils.isEmpty(currentType)) return;
		
		if(currentType.equals("STRING")) {
			currentEditor.putString(currentKey, currentValue.trim());
			
		} else if(currentType.equals("INTEGER")) {
			// May throw NumberFormatException...
			currentEditor.putInt(currentKey, Integer.parseInt(currentValue.trim()));
			
		} else if(currentType.equals("LONG")) {
			// May throw NumberFormatException...
			currentEditor.putLong(currentKey, Long.parseLong(currentValue.trim()));
			
		} else if(currentType.equals("BOOLEAN")) {
			// Only the exact text true, after trimming, is stored as true; anything else is stored
			// as false.
			currentEditor.putBoolean(currentKey, currentValue.trim().equals("true"));
			
		} else if(currentType.equals("STRINGSET")) {
			// Example: "a, b, c" becomes the set {a, b, c}, while items separated by a comma with
			// no space stay joined.
			String[] vals = currentValue.trim().split(", ");
			Set<String> set = new HashSet<>();
			set.addAll(Arrays.asList(vals));
			currentEditor.putStringSet(currentKey, set);
		}
		currentKey = null;

	}

	/**
	 * When the editor is applied, clear takes effect before that editor's puts, so the temp file
	 * ends up holding only the keys this document sets.
	 */
	@Override
	public void startDocument() {
		// Reset temp SharedPrefs
		tempEditor.clear();
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {
		currentKey = null;
		currentType = null;
		currentValue = "";
		if (atts != null) {
			currentKey = atts.getValue("prefName");
			currentType = atts.getValue("prefType");
			// A prefValue attribute replaces the empty start value, and any text content is still
			// appended after it.
			if (atts.getValue("prefValue") != null)
				currentValue = atts.getValue("prefValue");

			String prefEditor = atts.getValue("prefEditor");
			if (!TextUtils.isEmpty(prefEditor)) {					
				// Unknown names fall through to the app editor.
				switch (prefEditor) {
					case "temp":
					case "pref_sellalix_temp":
						currentEditor = tempEditor;
						break;
					case "pref_sellalix_user":
						currentEditor = userEditor;
						break;
					case "pref_sellalix_service":
						currentEditor = serviceEditor;
						break;
					case "pref_sellalix_app":
					default:
						currentEditor = appEditor;
						break;
				}
			} else {
				currentEditor = appEditor;
			}
		} 
	}
}
