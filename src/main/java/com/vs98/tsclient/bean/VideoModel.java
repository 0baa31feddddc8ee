/*
 * Inherits id, date, FilePath, time and type from Pcture and adds VideoPath as a second public
 * path field.
 */
package com.vs98.tsclient.bean;

/**
 * 视频的实体类，在图片实体的基础上增加视频路径。
 */
public class VideoModel extends Pcture {
    public String VideoPath;
}
