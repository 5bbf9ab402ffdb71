/*
 * Stand-in for the host platform: shows the list of a bill or base data entity.
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** Lookup, title, rights and F7 style change nothing in the stand-in's lists. */
    public void setLookUp(boolean lookUp) {
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setHasRight(boolean hasRight) {
    }

    public void setF7Style(int f7Style) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString() + " list of " + billFormId + (multiSelect ? "" : " (single)") + " "
                + listFilterParameter.getQFilters();
    }
}
