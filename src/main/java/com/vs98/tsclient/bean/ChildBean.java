/*
 * Parcelable holder of one child name, so it can be passed in an Intent or Bundle. The parcel
 * carries only childName, written and read back as one string.
 */
package com.vs98.tsclient.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ChildBean implements Parcelable {
    public String childName;//该网关下面的摄像头名称

    public ChildBean() {
    }

    public ChildBean(String childName) {
        this.childName = childName;
    }

    @Override
    public String toString() {
        return "ChildBean{" +
                "childName='" + childName + '\'' +
                '}';
    }

    //将实现Parcelable接口，支持parcelable协议，可以放置到INtent中。
    @Override
    public int describeContents() {
        // No file descriptors are written, so 0 is returned.
        return 0;
    }

    //重写writeToParcel方法，将数据写入到外部提供的Parcel中。
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //按照成员变量声明的顺序进行写入Parcel中
        dest.writeString(this.childName);
    }

    //实现Creator方法
    public static final Creator<ChildBean> CREATOR = new Creator<ChildBean>() {
        @Override
        public ChildBean createFromParcel(Parcel in) {
            // Android looks up this static CREATOR field by name to rebuild objects from a Parcel.
            return new ChildBean(in);//调用下面的第二个构造器
        }

        @Override
        public ChildBean[] newArray(int size) {
            // The array slots start out null; the framework fills them.
            return new ChildBean[size];
        }
    };

    //构造器，用于创建对象的,属性赋值从Parcel中读取的
    protected ChildBean(Parcel in) {
        //按照成员变量声明的顺序去读，这里一定要与writeToParcel中的顺序保持一致。
        this.childName = in.readString();//读取的是其中的一个参数string
    }
}
