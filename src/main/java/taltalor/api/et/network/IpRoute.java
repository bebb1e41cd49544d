package taltalor.api.et.network;

/**
 * One entry of the platform's routing table.
 */
public interface IpRoute
{
}
