/*
 * Holds a VLAN's enabled flag, priority and id in memory, starting as off, BACKGROUND priority and
 * id 0, and rejects ids outside 0 to 4095.
 */
package taltalor.et.network;

import taltalor.api.et.network.VlanSettings;

public class EtVlanSettings implements VlanSettings
{
	private Boolean enabled = false;
	private Priority priority = Priority.BACKGROUND;
	private Integer id = 0;
	
	@Override
	public boolean isEnabled()
	{
		return enabled;
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		
	}
	
	@Override
	public short getVlanId()
	{
		return id.shortValue();
	}
	
	@Override
	public void setVlanId(short value)
	{
		// Ids span the 12-bit range 0 to 4095. For example, 4096 or -1 throws RuntimeException and
		// the previous id stays.
		if (value < 0 || value > 4095)
		{
			throw new RuntimeException("VLAN id value is out of range");
		}
		this.id = (int) value;
	}
	
	@Override
	public Priority getPriority()
	{
		return priority;
	}

	@Override
	public void setPriority(Priority value)
	{
		priority = value;
	}

	@Override
	public String toString()
	{
		return String.format("V{%s,%s,%d}", (isEnabled()) ? "on" : "off", getPriority(), getVlanId());
	}

}
