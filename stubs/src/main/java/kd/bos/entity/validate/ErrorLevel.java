// Stand-in for the host's level of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
