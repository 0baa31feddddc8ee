/*
 * Event codes; the single constant REFRESHPOPDATA signals that the drawer page data should be
 * refreshed.
 */
package com.vs98.tsclient.bean;

public enum EventEnum {
    REFRESHPOPDATA, //更新抽屉页面数据
}
