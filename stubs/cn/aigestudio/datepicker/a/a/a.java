// Stands in for the calendar manager of the AigeStudio DatePicker library (not served; names are the
// obfuscated ones the app uses): the one instance that holds the days the picker decorates, as
// "year-month-day" without leading zeros (e.g. "2024-3-5").
package cn.aigestudio.datepicker.a.a;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class a {
    private static a instance;

    private final Set<String> decorated = new HashSet<>();

    public static synchronized a a() {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    /** The days to decorate; replaces the previous ones. */
    public synchronized void a(List<String> dates) {
        decorated.clear();
        decorated.addAll(dates);
    }

    /** Whether the day ("year-month-day", no leading zeros) is decorated. */
    public synchronized boolean b(String date) {
        return decorated.contains(date);
    }
}
