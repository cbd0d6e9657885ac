// Stand-in for the host's control appearance metadata (a plain holder of id, key, name and look).
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;

public abstract class ControlAp<T> extends AbstractMetadata {
    private LocaleString name;
    private String backColor;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
