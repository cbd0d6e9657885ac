// Stand-in for the host's language enumeration.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
