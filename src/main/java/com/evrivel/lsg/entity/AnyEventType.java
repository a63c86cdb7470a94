package com.evrivel.lsg.entity;

//任意事件类型
public class AnyEventType {

}
