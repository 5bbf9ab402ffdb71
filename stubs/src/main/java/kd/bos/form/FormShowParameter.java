/*
 * Stand-in for the host platform: what form to show and how.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String appId;
    private String parentPageId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * This stub has no setter, so the parent page id is always null here, unlike the platform's
     * FormShowParameter, which offers setParentPageId.
     */
    public String getParentPageId() {
        return parentPageId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<>();
        customParams.forEach((k, v) -> shown.put(k, v instanceof String && ((String) v).length() > 60
                ? ((String) v).substring(0, 20) + "...(" + ((String) v).length() + " chars)" : v));
        return formId + " " + openStyle + (customParams.isEmpty() ? "" : " " + shown)
                + (closeCallBack == null ? "" : " -> " + closeCallBack.getActionId());
    }
}
