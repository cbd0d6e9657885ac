// Stand-in for the host's multi-language value held by a multilang field of a data entity.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }
}
