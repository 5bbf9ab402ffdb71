package kd.fi.fr.utils;

import java.util.EventObject;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fr.enums.BillStatusEnum;

/**
 * The "change applier" switch of a bill: shown while the bill can be edited, it opens the user
 * list, and the chosen user becomes the applier with the company, org and position of that user.
 */
public class FormOperateUtil {
    private static final String USER = "bos_user";

    /** Shows the switch only while the bill is a draft ("A") or not passed ("E"). */
    public static void setSwitchButtonVisible(IDataModel model, IFormView view, String key) {
        Object status = model.getValue("billstatus");
        boolean editable = BillStatusEnum.DRAFT_STATUS.getType().equals(status)
                || BillStatusEnum.UNPASS_STATUS.getType().equals(status);
        view.setVisible(editable, key);
    }

    /** Opens the list of enabled users (single choice); it closes to the plug-in with key + "close". */
    public static void clickSwitchButton(EventObject evt, IDataModel model, IFormView view, IFormPlugin plugin,
            String key) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(USER);
        param.setLookUp(true);
        param.setMultiSelect(false);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        param.setCloseCallBack(new CloseCallBack(plugin, key + "close"));
        view.showForm(param);
    }

    /**
     * Makes the chosen user the applier: company (of the user's department), org (the department)
     * and position (main job) follow, the business type is cleared, and the applier labels show
     * the user. A user without a department is refused with a tip.
     */
    public static void switchButtonclosedCallBack(ClosedCallBackEvent e, IDataModel model, IFormView view,
            String companyKey, String orgKey, String positionKey, String bizTypeKey) {
        if (!(e.getReturnData() instanceof ListSelectedRowCollection)
                || ((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
            return;
        }
        Object userId = ((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, USER);
        if (user == null) {
            return;
        }
        long deptId = UserServiceHelper.getUserMainOrgId(user.getLong("id"));
        if (deptId <= 0) {
            view.showTipNotification(ResManager.loadKDString("所选人员未设置主职位，请到“系统服务云> 基础服务>人员”处设置。",
                    "FormOperateUtil_0", "fi-fr-common"));
            return;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        model.setValue("applier", user);
        model.setValue(companyKey, company.get("id"));
        model.setValue(orgKey, deptId);
        model.setValue(positionKey, UserServiceHelper.getUserMainJob(user.getLong("id")));
        model.setValue(bizTypeKey, null);
        showApplier(view, user);
    }

    /** Name, masked phone and picture of the applier, where the form has those controls. */
    private static void showApplier(IFormView view, DynamicObject user) {
        Label name = view.getControl("applierv");
        if (name != null) {
            name.setText(user.getString("name"));
        }
        Label phone = view.getControl("telv");
        if (phone != null) {
            IDataEntityProperty prop = user.getDataEntityType().getProperties().get("phone");
            Object masked = PrivacyCenterServiceHelper.getDesensitizeValue(prop, Lang.get().toString(), "FORM", user,
                    user.getString("phone"));
            phone.setText(masked == null ? "" : String.valueOf(masked));
        }
        Image picture = view.getControl("applierpic");
        if (picture != null) {
            picture.setUrl(BaseDataHelper.getUserImage(user.getLong("id")));
        }
    }
}
