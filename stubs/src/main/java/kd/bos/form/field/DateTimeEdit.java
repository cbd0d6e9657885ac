// Stand-in for the host's date-time field editor.
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}
