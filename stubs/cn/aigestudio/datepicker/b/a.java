// Stands in for the picking mode enum of the AigeStudio DatePicker library (not served; the name is
// the obfuscated one the app uses): SINGLE reports each tapped day.
package cn.aigestudio.datepicker.b;

public enum a {
    SINGLE
}
