package com.vs98.tsclient.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of the local media grids: its file, whether it is ticked in select mode, and its
 * type. VideoImageBean extends it and reads these fields back first from a Parcel.
 */
public class ImageBean implements Parcelable {
    public String str_imagePath;
    public boolean isSelect;
    public int type;

    public ImageBean(String path, boolean checked, int type) {
        this.str_imagePath = path;
        this.isSelect = checked;
        this.type = type;
    }

    protected ImageBean(Parcel in) {
        this.str_imagePath = in.readString();
        this.isSelect = in.readByte() != 0;
        this.type = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.str_imagePath);
        dest.writeByte((byte) (this.isSelect ? 1 : 0));
        dest.writeInt(this.type);
    }

    public static final Parcelable.Creator<ImageBean> CREATOR = new Parcelable.Creator<ImageBean>() {
        @Override
        public ImageBean createFromParcel(Parcel in) {
            return new ImageBean(in);
        }

        @Override
        public ImageBean[] newArray(int size) {
            return new ImageBean[size];
        }
    };
}
