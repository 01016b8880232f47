package kd.fi.pa.formplugin.util;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;

public class FormPluginUtil {

    /**
     * The dimension of the model's dimension entry with that necessity code, or null.
     */
    private static DynamicObject getDimension(DynamicObject analysisModel, String necessityDim) {
        for (DynamicObject entry : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            if (necessityDim.equals(entry.getString("necessity_dim"))) {
                return entry.getDynamicObject("dimension");
            }
        }
        return null;
    }

    /**
     * The entity the dimension takes its values from (e.g. bd_period), null for none.
     */
    public static String getBaseEntityId(DynamicObject analysisModel, String necessityDim) {
        DynamicObject dimension = getDimension(analysisModel, necessityDim);
        DynamicObject source = dimension == null ? null : dimension.getDynamicObject("dimensionsource");
        return source == null ? null : source.getString("number");
    }

    /**
     * The filter of the dimension's source rows by the period type the dimension names.
     */
    public static QFilter getBaseQFilter(DynamicObject analysisModel, String necessityDim) {
        return new QFilter("periodtype", "=", getDimension(analysisModel, necessityDim).get("group_id"));
    }

    /**
     * The type of the dimension; null without a model or such a dimension.
     */
    public static DimensionTypeEnum getDimensionTypeEnumByModelAndDim(DynamicObject analysisModel, String necessityDim) {
        DynamicObject dimension = analysisModel == null ? null : getDimension(analysisModel, necessityDim);
        return dimension == null ? null : DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
    }

    /**
     * A date period dimension shows the date range and leaves the start period optional; others hide
     * the range and require the start period.
     */
    public static void processDateDim(AbstractFormPlugin plugin, DynamicObject analysisModel) {
        boolean isDateDim = DimensionTypeEnum.DATE == getDimensionTypeEnumByModelAndDim(analysisModel, DimensionNecessityEnum.PERIOD.getCode());
        IFormView view = plugin.getView();
        view.setVisible(isDateDim, "daterange");
        BasedataEdit startPeriodEdit = view.getControl("startperiod");
        startPeriodEdit.setMustInput(!isDateDim);
    }

    /**
     * Whether the model asks for the period status check before a run.
     */
    public static boolean validatePrePeriodStatus(Long analysisModelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel").getBoolean("checkperiodstatus");
    }

    /**
     * True when every org/period pair is recorded open in pa_periodstatus for the model.
     */
    public static boolean validatePeriodStatus(Long analysisModelId, Collection<Long> orgIds, Collection<Long> periodIds) {
        QFilter filter = new QFilter("analysismodel", "=", analysisModelId).and("org", "in", orgIds)
                .and("period", "in", periodIds).and("isopen", "=", Boolean.TRUE);
        Set<String> openPairs = QueryServiceHelper.query("pa_periodstatus", "org,period", filter.toArray()).stream()
                .map(row -> row.getLong("org") + "_" + row.getLong("period")).collect(Collectors.toSet());
        for (Long orgId : orgIds) {
            for (Long periodId : periodIds) {
                if (!openPairs.contains(orgId + "_" + periodId)) {
                    return false;
                }
            }
        }
        return true;
    }
}
