/*
 * Stand-in for the finance base-data module (kd.fi.bd): one version of a cash flow item
 * (gl_cashflowitem).
 */
package kd.fi.bd.business.vo;

public class CashFlowItemVO {
    private final Long id;
    private final Boolean leaf;

    public CashFlowItemVO(Long id, Boolean leaf) {
        this.id = id;
        this.leaf = leaf;
    }

    public Long getId() {
        return id;
    }

    public Boolean getLeaf() {
        return leaf;
    }
}
