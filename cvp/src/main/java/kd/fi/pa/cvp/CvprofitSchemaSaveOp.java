/*
 * Before the save transaction runs, sets the enable field of every entity being saved to "0",
 * which the class comment describes as the disabled state.
 */
package kd.fi.pa.cvp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 方案保存时重置为禁用状态
 */
public class CvprofitSchemaSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (final DynamicObject dataEntity : dataEntities) {
            // This runs on every save, so a record that was already enabled is also reset to "0".
            dataEntity.set("enable", "0");
        }
    }
}
