/*
 * Integer codes for three kinds of action, numbered 0 to 2.
 */
package com.garriro.paimai.event;

public interface ActionType {
    int Type_OpFollow = 0;

    int Type_toUserCenter = 1;

    int Type_loadData = 2;
}
