package com.garriro.paimai.event;

// 登陆状态
public class LoginedEvent extends EmptyEvent {

}
