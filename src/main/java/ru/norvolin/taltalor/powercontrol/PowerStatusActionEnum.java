/*
 * Power states, broadcast as ordinals, so constant order is significant.
 */
package ru.norvolin.taltalor.powercontrol;

public enum PowerStatusActionEnum {
    ENABLED, DISABLED,
    ENABLING, DISABLING,
    UNDEFINED, ERROR,
    GRACEFULLY_DISABLED, UNGRACEFULLY_DISABLED
}
