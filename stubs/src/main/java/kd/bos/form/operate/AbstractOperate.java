/*
 * Stand-in for the host platform: an operation of a form, by key.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds an operation's key and name, plus one option object created for each instance.
 */
public abstract class AbstractOperate {
    private String operateKey;
    private LocaleString operateName;
    private final OperateOption option = new OperateOption();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }

    public OperateOption getOption() {
        return option;
    }
}
