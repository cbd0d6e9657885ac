// Replacement for the base library's key-property configuration of a supervision work item.
package kd.pmgt.pmbs.business.model.pmbs;

import java.io.Serializable;

/**
 * Key-property configuration of a supervision work item. It travels as JSON in the work row
 * (keypropconfigjson), is returned by the configuration dialog as a list row key, and is kept in
 * the store by SupervisionPropDBHelper, which gives it its id.
 */
public class SupervisePropModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String propDesc;

    public SupervisePropModel() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Readable description of the configuration, shown in the work row (keypropconfig). */
    public String getPropDesc() {
        return propDesc;
    }

    public void setPropDesc(String propDesc) {
        this.propDesc = propDesc;
    }
}
