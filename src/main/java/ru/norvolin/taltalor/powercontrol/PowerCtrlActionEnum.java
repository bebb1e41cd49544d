/*
 * Power control requests; senders put the ordinal in the control extra.
 */
package ru.norvolin.taltalor.powercontrol;

public enum PowerCtrlActionEnum {
	GET_POWER, SET_POWER_ENABLE, SET_POWER_DISABLE
}
