/*
 * Stand-in for the host platform: the submit operation.
 */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
}
