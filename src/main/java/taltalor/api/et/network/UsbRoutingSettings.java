package taltalor.api.et.network;

public interface UsbRoutingSettings
{
	/**
	 * Whether the platform routes the Android device's USB network.
	 */
	boolean isEnabled();
}
