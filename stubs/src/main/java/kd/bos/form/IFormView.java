// Stand-in for the host's view of an opened form: controls, their state, page cache, show parameter, what it shows.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares the calls plug-in code makes on a view: reaching controls, the model and page cache,
 * changing visibility, enablement and display, showing messages, confirms and forms, returning
 * data, closing, and running operations.
 */
public interface IFormView {
    String getPageId();

    String getEntityId();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void createControlIndex(List<Control> controls);

    IPageCache getPageCache();

    <T extends FormShowParameter> T getFormShowParameter();

    void cacheFormShowParameter();

    IFormView getParentView();

    <T> T getService(Class<T> serviceClass);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateControlMetadata(String key, Map<String, Object> config);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object returnData);

    void close();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void download(String url);

    void openUrl(String url);
}
