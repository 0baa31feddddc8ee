/*
 * Plain record of a picture: id, int date, file path, boxed time and type.
 */
package com.vs98.tsclient.bean;

public class Pcture {
    public int id;
    public int date;
    public String FilePath;
    public Long time;
    public int type;
}
