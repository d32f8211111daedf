/*
 * Wraps one Msg as an EmptyEvent so it can travel to event bus subscribers.
 */
package com.garriro.paimai.event;

import com.garriro.paimai.model.Msg;

// 删除消息
public class DelMsgEvent extends EmptyEvent {
    Msg msg;

    public DelMsgEvent(Msg msg) {
        this.msg = msg;
    }

    public Msg getMsg() {
        return msg;
    }
}
