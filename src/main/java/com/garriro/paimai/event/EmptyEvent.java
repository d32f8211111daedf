package com.garriro.paimai.event;

// 空实体事件，用于事件触发
public class EmptyEvent {
}
