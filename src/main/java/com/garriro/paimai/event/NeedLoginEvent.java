package com.garriro.paimai.event;

// 跳到登陆页
public class NeedLoginEvent extends EmptyEvent {
}
