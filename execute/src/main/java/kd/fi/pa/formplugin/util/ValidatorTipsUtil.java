/*
 * Builds a tip for an analysis model whose detail entity is missing from the metadata cache. The
 * detail entity name is derived from the model's table number. An empty string means the entity
 * exists and there is nothing to tell.
 */
package kd.fi.pa.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;

public class ValidatorTipsUtil {

    /**
     * A tip when the model was published without a detail entity (an old version), else empty.
     */
    public static String isModelNewVersion(Long analysisModelId) {
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        String detailEntity = PACommonConstans.buildDetailEntityName(analysisModel.getString("tablenumber"));
        if (EntityMetadataCache.exists(detailEntity)) {
            return "";
        }
        // The model's number fills the %s of the localised text, so the user sees which model to
        // publish again.
        return String.format(ResManager.loadKDString("分析模型【%s】不是新版本，没有明细数据表，请重新发布分析模型。", "ValidatorTipsUtil_0", "fi-pa-formplugin"),
                analysisModel.getString("number"));
    }
}
