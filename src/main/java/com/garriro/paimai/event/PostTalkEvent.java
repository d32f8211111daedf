/*
 * Event carrying a Talk set at construction.
 */
package com.garriro.paimai.event;

import com.garriro.paimai.model.Talk;

public class PostTalkEvent extends EmptyEvent {
    Talk talk;
    public PostTalkEvent(Talk talk) {
        this.talk = talk;
    }
}
