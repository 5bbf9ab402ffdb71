/*
 * Rebuilds the accounting and cash-flow assist-item sub-entries of each tally row so that they
 * match the account or cash-flow item currently on the row. The assist values are carried over
 * from a saved source bill. The source bill is read first into per-row maps, keyed by row position
 * and then by assist type number. Each current row is then cleared and refilled from the types its
 * account or cash-flow item declares. Each row's summary text is set again afterwards.
 */
package kd.fi.fr.formplugin;

import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fr.utils.AsstactTypeUtil;

/**
 * 手工记账单据插件
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener  {

    /**
     * 重建分录辅助项
     * @param sourceId 源单ID
     * @param model 当前单据数据模型
     */
    private void rebuildSubEntryAssgrp(Long sourceId,  IDataModel model) {
        // The source bill is loaded by ID with the same entity type as the current model, so it
        // has the same tally entry and sub-entry layout.
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceId, this.getModel().getDataEntityType().getName());

        DynamicObjectCollection sourceTallyEntries = sourceBill.getDynamicObjectCollection("tallyentryentity");
        //辅助项id重写值
        Map<String, Map<String, Long>> assTypeValueIdMap = new HashMap<>(16);
        //辅助项编码重写值
        Map<String, Map<String, String>> assTypeValueNumMap = new HashMap<>(16);
        //辅助项文本值重写值
        Map<String, Map<String, String>> assTypeTxtValMap = new HashMap<>(16);

        //辅助项（for 管理现金流量）id重写值
        Map<String, Map<String, Long>> mainAssTypeValueIdMap = new HashMap<>(16);
        //辅助项（for 管理现金流量）编码重写值
        Map<String, Map<String, String>> mainAssTypeValueNumberMap = new HashMap<>(16);
        //辅助项（for 管理现金流量）文本值重写值
        Map<String, Map<String, String>> mainAssTypeTxtValMap = new HashMap<>(16);

        //1、取源单中的数据，做为重写数据
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            // Fresh maps are created for every source row, even one with no assist items, so the
            // lookups in the second loop never return null for an index inside the source size.
            Map<String, Long> valueIdMap = new HashMap<>(8);
            Map<String, String> valueNumberMap = new HashMap<>(8);
            Map<String, String> txtValMap = new HashMap<>(8);

            Map<String, Long> mainValueIdMap = new HashMap<>(8);
            Map<String, String> mainValueNumberMap = new HashMap<>(8);
            Map<String, String> mainTxtValMap = new HashMap<>(8);

            DynamicObject tallyRow = (DynamicObject) sourceTallyEntries.get(i);

            // 取旧单据中的科目辅助项
            DynamicObjectCollection assgrpEntries = tallyRow.getDynamicObjectCollection("asstactentry");
            // A null or empty sub-entry leaves this row's maps empty, so every rebuilt value for
            // that row becomes null.
            if (assgrpEntries != null && !assgrpEntries.isEmpty()) {
                for (int j = 0; j < assgrpEntries.size(); j++) {
                    DynamicObject row = (DynamicObject) assgrpEntries.get(j);
                    // The assist type number is the join key with the rebuilt rows. If a number
                    // occurs twice in one row, the later row's values overwrite the earlier ones.
                    String assgrpNumber = row.getString("fieldname.number");
                    valueIdMap.put(assgrpNumber, row.getLong("value_id"));
                    valueNumberMap.put(assgrpNumber, row.getString("number"));
                    txtValMap.put(assgrpNumber, row.getString("txtval"));
                }
            }
            // Outer keys are the row index as text. For example, the third source row is stored
            // under "2" and read back under the same key below.
            assTypeValueIdMap.put(i + "", valueIdMap);
            assTypeValueNumMap.put(i + "", valueNumberMap);
            assTypeTxtValMap.put(i + "", txtValMap);

            //取旧单据中的现金流量辅助项
            DynamicObjectCollection mainSubEntry = tallyRow.getDynamicObjectCollection("mainasstactentry");
            if (mainSubEntry != null && !mainSubEntry.isEmpty()) {
                for (int j = 0; j < mainSubEntry.size(); j++) {
                    DynamicObject row = (DynamicObject) mainSubEntry.get(j);
                    String assgrpNumber = row.getString("mainfieldname.number");
                    mainValueIdMap.put(assgrpNumber, row.getLong("mainvalue_id"));
                    mainValueNumberMap.put(assgrpNumber, row.getString("mainnumber"));
                    mainTxtValMap.put(assgrpNumber, row.getString("maintxtval"));
                }
            }
            mainAssTypeValueIdMap.put(i + "", mainValueIdMap);
            mainAssTypeValueNumberMap.put(i + "", mainValueNumberMap);
            mainAssTypeTxtValMap.put(i + "", mainTxtValMap);
        }

        //按源单数据重建当前单据辅助项
        DynamicObjectCollection currTallyEntries = model.getEntryEntity("tallyentryentity");
        // Rows are paired by position, so current row i gets the values of source row i. The
        // current entry must have at least as many rows as the source.
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            //重写旧辅助项值数据
            Map<String, Long> valueIdMap = assTypeValueIdMap.get(i + "");
            Map<String, String> valueNumberMap = assTypeValueNumMap.get(i + "");
            Map<String, String> txtValMap = assTypeTxtValMap.get(i + "");

            //清空原辅助项描述，重建数据
            model.setValue("assgrpdesc", null, i);
            // The description was cleared just above, before the account check. A row without an
            // account therefore ends with an empty description, but its old assist sub-entries are
            // left untouched.
            DynamicObject tallyRow = (DynamicObject) currTallyEntries.get(i);
            DynamicObject accountObj = tallyRow.getDynamicObject("account");
            // Only rows with an account are rebuilt. The set of assist types comes from the
            // account, not from the source row, so types the account no longer has are dropped.
            if (accountObj != null) {
                long accountId = accountObj.getLong("id");

                //科目辅助项
                DynamicObjectCollection rowAssgrps = getAssgrpTypeIdsFromAccount(accountId);
                //获取当前行的辅助项
                DynamicObjectCollection subEntries = tallyRow.getDynamicObjectCollection("asstactentry");
                // Clearing first stops old rows from mixing with the rebuilt ones. Sequence
                // numbers restart at 1.
                subEntries.clear();
                int seq = 1;
                //根据会计科目重建辅助项
                for (DynamicObject rowAssgrp : rowAssgrps) {
                    // A row is added and numbered even when its type object is null. Such a row
                    // keeps only its seq, and later rows still get the next number.
                    DynamicObject newRow = subEntries.addNew();
                    newRow.set("seq", seq++);
                    DynamicObject assgrp = rowAssgrp.getDynamicObject("asstactitem");
                    if (assgrp != null) {
                        String assgrpNumber = assgrp.getString("number");
                        String valueType = assgrp.getString("valuetype");
                        newRow.set("fieldname", assgrp);
                        newRow.set("isrequire", rowAssgrp.getBoolean("isrequire"));
                        // Types with value type "3" carry a text value. All other types carry an
                        // ID and a number instead. A type missing from the source row gets null.
                        if ("3".equals(valueType)) {
                            newRow.set("txtval", txtValMap.get(assgrpNumber));
                        } else {
                            newRow.set("value_id", valueIdMap.get(assgrpNumber));
                            newRow.set("number", valueNumberMap.get(assgrpNumber));
                        }
                    }
                }
                // The summary is built from the freshly rebuilt sub-entries, so it reflects
                // carried-over values, not the old description.
                String desc = AsstactTypeUtil.getDesc(subEntries);
                model.setValue("assgrpdesc", desc, i);
            }


            //管理现金流量辅助项
            Map<String, Long> mainValueIdMap = mainAssTypeValueIdMap.get(i + "");
            Map<String, String> mainValueNumberMap = mainAssTypeValueNumberMap.get(i + "");
            Map<String, String> mainTxtValMap = mainAssTypeTxtValMap.get(i + "");

            //清空原现金流量辅助项描述，重建数据
            model.setValue("maincfassgrp", null, i);
            // The cash-flow pass follows the same steps, using the row's cash-flow item and the
            // main-prefixed fields. A row without a cash-flow item keeps its old cash-flow
            // sub-entries, but its description stays cleared.
            DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
            if (maincfitem != null) {
                long maincfitemId = maincfitem.getLong("id");

                //现金流量辅助项
                DynamicObjectCollection rowMainCfs = getAssgrpTypeIdsFromMainCfItem(maincfitemId);
                //取当前行现金流量辅助项类型集合
                DynamicObjectCollection subEntries = tallyRow.getDynamicObjectCollection("mainasstactentry");
                // Cleared before refilling, like the account sub-entries, so only the types from
                // the cash-flow item remain.
                subEntries.clear();
                int seq = 1;
                //根据现金流量重建辅助项
                for (DynamicObject rowMainCf : rowMainCfs) {
                    DynamicObject newRow = subEntries.addNew();
                    newRow.set("seq", seq++);
                    DynamicObject asstypeid = rowMainCf.getDynamicObject("asstypeid");
                    if (asstypeid != null) {
                        String assgrpNumber = asstypeid.getString("number");
                        String valueType = asstypeid.getString("valuetype");
                        newRow.set("mainfieldname", asstypeid);
                        newRow.set("mainisrequire", rowMainCf.getBoolean("isrequire"));
                        // The same value-type rule applies here. Type "3" restores the text value,
                        // and other types restore the ID and number taken from this row's
                        // cash-flow maps.
                        if ("3".equals(valueType)) {
                            newRow.set("maintxtval", mainTxtValMap.get(assgrpNumber));
                        } else {
                            newRow.set("mainvalue_id", mainValueIdMap.get(assgrpNumber));
                            newRow.set("mainnumber", mainValueNumberMap.get(assgrpNumber));
                        }
                    }
                }
                // This uses the cash-flow variant of the description builder on the rebuilt
                // cash-flow rows, and writes the result to the row's cash-flow summary field.
                String desc = AsstactTypeUtil.getDescMain(subEntries);
                model.setValue("maincfassgrp", desc, i);
            }
        }
    }

}
