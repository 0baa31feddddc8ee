/*
 * Extends ImageBean's parcelable data with a video path, a time and an id, so such entries can
 * pass through a Parcel. writeToParcel writes the parent's fields first and then these three, and
 * the Parcel constructor reads them in the same order. A field added to one must be added to the
 * other at the same position.
 */
package com.vs98.tsclient.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoImageBean extends ImageBean {
    public String video_path;
    public long time;
    public int id;

    public VideoImageBean(int id, String path, boolean checked, int screenMode, String video_path, long time) {
        // path, checked and screenMode are stored by ImageBean.
        super(path, checked, screenMode);
        this.video_path = video_path;
        this.time = time;
        this.id = id;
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
        super.writeToParcel(dest, flags);
        // These fields are written after ImageBean's own fields, and the Parcel constructor reads
        // them in that order.
        dest.writeString(this.video_path);
        dest.writeLong(this.time);
        dest.writeInt(this.id);
    }

    //实现Creator方法
    public static final Parcelable.Creator<VideoImageBean> CREATOR = new Parcelable.Creator<VideoImageBean>() {
        @Override
        public VideoImageBean createFromParcel(Parcel in) {
            // Its own CREATOR makes unmarshalling build a VideoImageBean through the Parcel
            // constructor below.
            return new VideoImageBean(in);//调用下面的第二个构造器
        }

        @Override
        public VideoImageBean[] newArray(int size) {
            return new VideoImageBean[size];
        }
    };

    //构造器，用于创建对象的,属性赋值从Parcel中读取的
    protected VideoImageBean(Parcel in) {
        // super(in) must run first so the parent's fields are read before the three fields below.
        super(in);
        //按照成员变量声明的顺序去读，这里一定要与writeToParcel中的顺序保持一致。
        this.video_path = in.readString();//读取的是其中的一个参数string
        this.time = in.readLong();
        this.id = in.readInt();
    }
}
