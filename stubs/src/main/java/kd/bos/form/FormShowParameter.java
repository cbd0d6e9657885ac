// Stand-in for the host's parameter of a form to show: form id, status, custom params, open style, close call-back.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String appId;
    private String pageId;
    private String parentFormId;
    private String parentPageId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    /** A show parameter from a map: "formId", "customParams" (a map), and any other key as a custom param. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter = new FormShowParameter();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if ("formId".equals(e.getKey())) {
                parameter.setFormId((String) e.getValue());
            } else if ("customParams".equals(e.getKey()) && e.getValue() instanceof Map) {
                for (Map.Entry<?, ?> c : ((Map<?, ?>) e.getValue()).entrySet()) {
                    parameter.setCustomParam(String.valueOf(c.getKey()), c.getValue());
                }
            } else {
                parameter.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public int getStatusValue() {
        return status == null ? OperationStatus.ADDNEW.getValue() : status.getValue();
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : new HashMap<>(customParams);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
