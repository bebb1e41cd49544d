/*
 * The platform's VLAN tagging settings: a switch for tagging, a VLAN ID and an 802.1p priority
 * class, each readable and writable.
 */
package taltalor.api.et.network;

public interface VlanSettings
{
	/**
	 * The IEEE 802.1p priority classes, lowest first.
	 */
	enum Priority
	{
		BACKGROUND, BEST_EFFORT, EXCELLENT_EFFORT, CRITICAL_APPLICATIONS,
		VIDEO, VOICE, INTERNETWORK_CONTROL, NETWORK_CONTROL
	}

	boolean isEnabled();

	void setEnabled(boolean enabled);

	short getVlanId();

	void setVlanId(short value);

	Priority getPriority();

	void setPriority(Priority value);
}
