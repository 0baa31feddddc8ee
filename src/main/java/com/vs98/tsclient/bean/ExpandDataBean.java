/*
 * One parent node with its camera list, which starts empty rather than null, plus online, checked
 * and error-code state.
 */
package com.vs98.tsclient.bean;

import java.util.ArrayList;
import java.util.List;

public class ExpandDataBean {
    public List<ChildData> camList=new ArrayList<>();//这个是该节点下的摄像头列表
    public String name;//上一级节点的名字
    public boolean online;
    public String nodeID;
    public boolean checked;
    public int errCode;

}
