/*
 * Stand-in for the host platform: the id of a bill row in a BOTP link.
 */
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long billId;

    public BFRowId(Long billId) {
        this.billId = billId;
    }

    public Long getBillId() {
        return billId;
    }
}
