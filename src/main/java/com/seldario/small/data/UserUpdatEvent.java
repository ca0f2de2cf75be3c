package com.seldario.small.data;

/**
 * 用户信息被更新事件
 */
public class UserUpdatEvent {
}
