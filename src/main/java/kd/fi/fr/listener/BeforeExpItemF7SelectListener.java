package kd.fi.fr.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Lookup (F7) of the expense item (er_expenseitemedit) of a bill: enabled items visible to the
 * bill's company and, once a business type is chosen, those of that type or of none. Without a
 * company the lookup does not open.
 */
public class BeforeExpItemF7SelectListener implements BeforeF7SelectListener {
    private static final String EXPENSE_ITEM = "er_expenseitemedit";
    private final IFormView view;
    private final String companyKey;
    private final String bizTypeKey;

    /** entityName and orgKey name the bill and its department; the lists are scoped by the company. */
    public BeforeExpItemF7SelectListener(IFormView view, String entityName, String companyKey, String orgKey,
            String bizTypeKey) {
        this.view = view;
        this.companyKey = companyKey;
        this.bizTypeKey = bizTypeKey;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Long companyId = BeforeBusItemF7SelectListener.companyId(view, companyKey);
        if (companyId == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择核算组织。", "BeforeExpItemF7SelectListener_0",
                    "fi-fr-common"));
            e.setCancel(true);
            return;
        }
        e.getCustomQFilters().add(new QFilter("enable", "=", "1"));
        e.getCustomQFilters().add(BaseDataServiceHelper.getBaseDataFilter(EXPENSE_ITEM, companyId));
        Object bizType = view.getModel().getValue(bizTypeKey);
        if (bizType instanceof DynamicObject) {
            Object bizTypeId = ((DynamicObject) bizType).getPkValue();
            e.getCustomQFilters().add(new QFilter("bizitem", "is null").or(new QFilter("bizitem", "=", bizTypeId)));
        }
    }
}
