// Stand-in for the host's design-time multi-line text field.
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends TextField {
}
