package kd.fi.fr.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fr.utils.BaseDataHelper;

/**
 * Lookup (F7) of the business type (er_bizitem) of a bill: enabled types usable on the bill's
 * entity (billentity empty or listing it) and visible to the bill's company. Without a company
 * the lookup does not open.
 */
public class BeforeBusItemF7SelectListener implements BeforeF7SelectListener {
    private static final String BIZ_ITEM = "er_bizitem";
    private final IFormView view;
    private final String entityName;
    private final String companyKey;

    /** orgKey names the bill's department; the lists are scoped by the company only. */
    public BeforeBusItemF7SelectListener(IFormView view, String entityName, String companyKey, String orgKey) {
        this.view = view;
        this.entityName = entityName;
        this.companyKey = companyKey;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Long companyId = companyId(view, companyKey);
        if (companyId == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择核算组织。", "BeforeBusItemF7SelectListener_0",
                    "fi-fr-common"));
            e.setCancel(true);
            return;
        }
        e.getCustomQFilters().add(new QFilter("enable", "=", "1"));
        e.getCustomQFilters().add(BaseDataHelper.billEntityFilter(entityName));
        e.getCustomQFilters().add(BaseDataServiceHelper.getBaseDataFilter(BIZ_ITEM, companyId));
    }

    /** The id of the header org field, or null when it is empty. */
    static Long companyId(IFormView view, String companyKey) {
        Object company = view.getModel().getValue(companyKey);
        return company instanceof DynamicObject ? (Long) ((DynamicObject) company).getPkValue() : null;
    }
}
