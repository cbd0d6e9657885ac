// Stand-in for the host's multi-line text field property.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
}
