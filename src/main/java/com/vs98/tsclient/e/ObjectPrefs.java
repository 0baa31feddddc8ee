package com.vs98.tsclient.e;

import android.content.Context;
import android.util.Base64;

import com.vs98.tsclient.customview.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a Serializable object (a list of them too, as ArrayList) in SharedPreferences, as Base64 text of its serialized form.
 */
public class ObjectPrefs {

    public static void putObject(String prefsName, String key, Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        MyApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
    }

    /** The stored object, or null when there is none or it can't be read back. */
    public static Object getObject(String prefsName, String key) {
        String text = MyApplication.getAppContext()
                .getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
