/*
 * Stand-in for the host platform: the operation that copies the selected entry rows.
 */
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class CopyEntryRow extends FormOperate {
}
