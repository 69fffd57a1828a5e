/*
 * Groups preference key names by settings area and holds one default SopConfig, created when the
 * class is first loaded. The lists come from Arrays.asList, which gives fixed-size lists, so
 * adding a key means editing these declarations.
 */
package com.sellalix.soptohttp;

import java.util.Arrays;
import java.util.List;

final class PrefKeys {

	@SuppressWarnings({"ConstantConditions"})
	static final List<String> generalPrefs = Arrays.asList("prefAlphaInput", "prefTimeout", "prefConnectTimeout", "prefDisplayMode",
			"prefRememberLastChannel", "prefFixedLocalPort", "prefAppCloseMode", "prefUseNetworkIp", "prefPortIn", "prefPortOut", "prefTVDisplay");
	final static int[] intsI = null;
	final static int[] intsJ = null;
	final static int[] intsK = null;

	static final List<String> stopPrefs = Arrays.asList("prefStopOnBack", "prefScreenStop", "prefSafetyStop", "prefSafetyStopService",
			"prefSafetyStopStatus", "prefSafetyStopMain", "prefSafetyStopDelay", "prefSafetyStopSilent", "prefHDMIUnplugStop");
	static final List<String> startPrefs = Arrays.asList("prefAutoStartPlayer", "prefStartBuffer", "prefRestartPlayer", "prefRestartPlayerDelay",
			"prefBackgroundAutoStartPlayer");
	/**
	 * Slots 1 and 2 each have a prefix, two resolve options and a server IP, while slots 3 and 4
	 * have only a prefix.
	 */
	static final List<String> domainPrefs = Arrays.asList("prefReplaceIpWithDomain", "prefSopcastPrefix1", "prefAutoResolveDomain1",
			"prefManualResolveDomain1", "prefServerIp1", "prefSopcastPrefix2", "prefAutoResolveDomain2", "prefManualResolveDomain2",
			"prefServerIp2", "prefSopcastPrefix3", "prefSopcastPrefix4");
	static final List<String> alertPrefs = Arrays.asList("prefAlertLockExpired", "prefAlertUncommonConnectivity", "prefAlertSlowConnectivity", "prefAlertLowMemory");
	static final List<String> statusPrefs = Arrays.asList("prefStatusTraffic", "prefStatusSystem", "prefStatusLocalUrl",
			"prefStatusClients", "prefStatusCountToStop", "prefStatusMenu");
	static final List<String> overscanPrefs = Arrays.asList("prefOverscan", "prefOverscanLeft", "prefOverscanRight", "prefOverscanTop",
			"prefOverscanBottom");
	
	/**
	 * A single instance shared by every user of PrefKeys.
	 */
	static final SopConfig defaultConfig = new SopConfig();
}
