/*
 * Loads one analysis model record by id and turns it into the names, dimension lists, measure
 * lists and sharding fields that other code reads through the getters. The constructor runs
 * initConfig only for a non-null id, and initConfig runs its four steps in a fixed order. The
 * basic step must come first because the later steps read the loaded model and the entity numbers
 * it sets. The dimension step must come before the sharding step because sharding is filtered by
 * the org, period and account dimension numbers. With a null id, names and lists stay null,
 * sharding sets stay empty and parallelism stays 4.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;
import kd.fi.pa.utils.ShardingUtil;

/**
 * @description: 分析模型配置
 */
public class AnalysisModelConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = 1830493933685202977L;

    /**
     * A null id means nothing is loaded, and every derived field keeps its initial value.
     */
    private final Long analysisModelId;

    /**
     * 模型对象
     */
    private DynamicObject analysisModel = null;

    /**
     * 模型单据标识
     */
    private String modelEntityNumber = null;

    /**
     * 模型表标识
     */
    private String modelTableNumber = null;

    /**
     * 明细模型单据标识
     */
    private String modelDetailEntityNumber = null;

    /**
     * 明细模型表标识
     */
    private String modelDetailTableNumber = null;

    /**
     * 模型维度标识列表
     */
    private List<String> modelDimensionNumberList = null;

    /**
     * 模型哈希维度标识列表
     */
    private List<String> modelHashDimensionNumberList = null;

    /**
     * 组织维度标识
     */
    private String orgDimNumber;

    /**
     * 期间维度标识
     */
    private String periodDimNumber;

    /**
     * 科目维度标识
     */
    private String accountDimNumber;

    /**
     * 模型指标列表
     */
    private List<String> modelMeasureNumberList = null;

    /**
     * 普通指标标识列表
     */
    private List<String> ordinaryMeasureNumberList = null;

    /**
     * 计算指标标识列表
     */
    private List<String> calculateMeasureNumberList = null;

    /**
     * 计算指标与源指标映射
     */
    private Map<String, String> calMeaMappingMap = null;

    /**
     * 计算指标与日期属性映射
     */
    private Map<String, String> calAttrMappingMap = null;

    /**
     * ORM输入并行度
     */
    private int ormInputParallelism = 4;

    /**
     * 模型明细分片字段
     */
    private Set<String> detailModelShardingFields = new HashSet<>(1);

    /**
     * 模型汇总分片字段
     */
    private Set<String> summaryModelShardingFields = new HashSet<>(1);

    /**
     * Loading happens here, so a built object is already filled. No other code shown calls
     * initConfig again.
     */
    public AnalysisModelConfigDTO(Long analysisModelId) {
        this.analysisModelId = analysisModelId;
        if (analysisModelId != null) {
            initConfig();
        }
    }

    /**
     * Declared final, so subclasses cannot change the step order that the constructor depends on.
     */
    @Override
    public final void initConfig() {
        initModelBasic();
        initModelDimension();
        initModelMeasure();
        initModelShardingFields();
    }

    /**
     * All four names come from the same "tablenumber" value on the cached "pa_analysismodel"
     * record. The summary names feed the sharding step, as do the detail names.
     */
    private void initModelBasic() {
        this.analysisModel = BusinessDataServiceHelper.loadSingleFromCache(this.analysisModelId, "pa_analysismodel");
        this.modelEntityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        this.modelTableNumber = PACommonConstans.buildTableName(analysisModel.getString("tablenumber"));
        this.modelDetailEntityNumber = PACommonConstans.buildDetailEntityName(analysisModel.getString("tablenumber"));
        this.modelDetailTableNumber = PACommonConstans.buildDetailTableName(analysisModel.getString("tablenumber"));
    }

    /**
     * Every entry's dimension number is appended in entry order, whatever its necessity code. The
     * org, period and account fields are set only by a matching code, and if two entries share a
     * code the later one wins. A field with no matching entry stays null.
     */
    private void initModelDimension() {
        DynamicObjectCollection dimensionEntry = this.analysisModel.getDynamicObjectCollection("dimension_entry");
        this.modelDimensionNumberList = new ArrayList<>();
        for (DynamicObject entry : dimensionEntry) {
            DynamicObject dim = entry.getDynamicObject("dimension");
            String dimNumber = dim.getString("number");
            String necessity = entry.getString("necessity_dim");
            if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                this.orgDimNumber = dimNumber;
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                this.periodDimNumber = dimNumber;
            } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                this.accountDimNumber = dimNumber;
            }
            this.modelDimensionNumberList.add(dimNumber);
        }
        // The hash dimension list is worked out by the utility from the whole model, not from the
        // loop above, so it may differ from modelDimensionNumberList.
        this.modelHashDimensionNumberList = AnalysisModelHashUtil.queryModelHashDimension(this.analysisModel);
    }


    /**
     * The capacity of 8 is only an initial size, and the lists grow as needed. Rebuilding the
     * lists and maps on each call keeps a second run from adding duplicates.
     */
    private void initModelMeasure() {
        this.modelMeasureNumberList = new ArrayList<>(8);
        this.ordinaryMeasureNumberList = new ArrayList<>(8);
        this.calculateMeasureNumberList = new ArrayList<>(8);
        this.calMeaMappingMap = new HashMap<>(8);
        this.calAttrMappingMap = new HashMap<>(8);

        DynamicObjectCollection measureEntry = this.analysisModel.getDynamicObjectCollection("measure_entry");
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            String measureNumber = measure.getString("number");
            // The stored type is a string, so each enum code is turned into a string before
            // comparing. A measure of any other type goes only into modelMeasureNumberList.
            if (String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType)) {
                this.ordinaryMeasureNumberList.add(measureNumber);
            } else if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)) {
                String dimAttrNumber = measure.getString("dimensionattrnb");
                this.calculateMeasureNumberList.add(measureNumber);
                // Maps the calculated measure number to the value at path "measure.number" on the
                // measure object.
                this.calMeaMappingMap.put(measureNumber, measure.getString("measure.number"));
                // Quarter is tested first, so an attribute text containing both "periodquarter"
                // and "periodyear" maps to "periodquarter". Text containing neither adds no entry,
                // so calAttrMappingMap can have fewer keys than calculateMeasureNumberList.
                if (dimAttrNumber.contains("periodquarter")) {
                    this.calAttrMappingMap.put(measureNumber, "periodquarter");
                } else if (dimAttrNumber.contains("periodyear")) {
                    this.calAttrMappingMap.put(measureNumber, "periodyear");
                }
            }
            this.modelMeasureNumberList.add(measureNumber);
        }
    }

    /**
     * Replaces the initial empty sets with the utility's results, then keeps only the fields that
     * equal the org, period or account dimension number. For example, if the fields are {org,
     * customer, period} and the model's org and period dimensions are "org" and "period", the
     * result is {org, period}. A missing dimension puts null in the support list, which
     * Arrays.asList allows.
     */
    private void initModelShardingFields() {
        this.detailModelShardingFields = ShardingUtil.getShardingFields(modelDetailEntityNumber);
        this.summaryModelShardingFields = ShardingUtil.getShardingFields(modelEntityNumber);
        //暂支持的三个维度 科目、组织、期间
        List<String> supportShardingFields = Arrays.asList(orgDimNumber, periodDimNumber, accountDimNumber);
        // This filters the set returned by ShardingUtil in place, so that set must allow removal.
        this.detailModelShardingFields.removeIf(field -> !supportShardingFields.contains(field));
        this.summaryModelShardingFields.removeIf(field -> !supportShardingFields.contains(field));
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public String getModelEntityNumber() {
        return modelEntityNumber;
    }

    public String getModelTableNumber() {
        return modelTableNumber;
    }

    public String getModelDetailEntityNumber() {
        return modelDetailEntityNumber;
    }

    public String getModelDetailTableNumber() {
        return modelDetailTableNumber;
    }

    public List<String> getModelDimensionNumberList() {
        return modelDimensionNumberList;
    }

    public List<String> getModelHashDimensionNumberList() {
        return modelHashDimensionNumberList;
    }

    public String getOrgDimNumber() {
        return orgDimNumber;
    }

    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    public String getAccountDimNumber() {
        return accountDimNumber;
    }

    public List<String> getModelMeasureNumberList() {
        return modelMeasureNumberList;
    }

    public List<String> getOrdinaryMeasureNumberList() {
        return ordinaryMeasureNumberList;
    }

    public List<String> getCalculateMeasureNumberList() {
        return calculateMeasureNumberList;
    }

    public Map<String, String> getCalMeaMappingMap() {
        return calMeaMappingMap;
    }

    public Map<String, String> getCalAttrMappingMap() {
        return calAttrMappingMap;
    }

    /**
     * Always 4, because no shown code assigns this field after it is declared.
     */
    public int getOrmInputParallelism() {
        return ormInputParallelism;
    }

    /**
     * Returns the internal set itself, so a caller that changes it changes this object's state.
     */
    public Set<String> getDetailModelShardingFields() {
        return detailModelShardingFields;
    }

    public Set<String> getSummaryModelShardingFields() {
        return summaryModelShardingFields;
    }

    /**
     * Leaves out the hash dimensions, the org, period and account numbers, the split measure
     * lists, both mappings, the parallelism and the sharding sets.
     */
    @Override
    public String toString() {
        return "AnalysisModelConfigDTO{" +
                "analysisModelId=" + analysisModelId +
                ", analysisModel=" + analysisModel +
                ", modelEntityNumber='" + modelEntityNumber + '\'' +
                ", modelTableNumber='" + modelTableNumber + '\'' +
                ", modelDetailEntityNumber='" + modelDetailEntityNumber + '\'' +
                ", modelDetailTableNumber='" + modelDetailTableNumber + '\'' +
                ", modelDimensionNumberList=" + modelDimensionNumberList +
                ", modelMeasureNumberList=" + modelMeasureNumberList +
                '}';
    }
}
