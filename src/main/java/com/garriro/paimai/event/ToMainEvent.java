package com.garriro.paimai.event;

// 跳到首页
public class ToMainEvent extends EmptyEvent {
}
