// Stands in for the colour theme of the AigeStudio DatePicker library (not served; names are the
// obfuscated ones the app uses): the colours the picker draws with; the app's a.d.b gives them.
package cn.aigestudio.datepicker.a.d;

public abstract class a {
    /** Background of the title row (month and the previous/next arrows). */
    public abstract int c();

    /** Weekday names and festival names. */
    public abstract int j();

    /** Highlight of the day cell under the finger. */
    public abstract int k();
}
