/*
 * Event holding the id of the tapped bottom tab in a public field.
 */
package com.garriro.paimai.event;

public class BottomTabClickEvent extends EmptyEvent {
    public int tabId;

    public BottomTabClickEvent(int tabId) {
        this.tabId = tabId;
    }
}
