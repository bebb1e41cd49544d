/*
 * A read-only snapshot, made from one klishttpd answer by fromMap, that records whether USB
 * routing runs.
 */
package taltalor.et.network;

import taltalor.api.et.network.UsbRoutingSettings;
import taltalor.util.json.JsonMap;

public class EtUsbRoutingSettings implements UsbRoutingSettings
{
	private boolean enabled;

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public String toString()
	{
		return String.format("U{%s}", isEnabled() ? "started" : "stopped");
	}

	/**
	 * Reads ROUTING of "show android routing status": "started" or "stopped".
	 */
	public static EtUsbRoutingSettings fromMap(JsonMap map)
	{
		EtUsbRoutingSettings settings = new EtUsbRoutingSettings();
		// The match is exact and case-sensitive, so any other value, "Started" included, counts as
		// stopped.
		settings.enabled = map.getAsString("ROUTING").equals("started");
		return settings;
	}
}
