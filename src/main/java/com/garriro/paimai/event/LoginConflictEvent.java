package com.garriro.paimai.event;

// 登陆冲突
public class LoginConflictEvent extends EmptyEvent {

}
