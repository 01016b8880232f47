/*
 * Prepares the parameters of the summary-calculation flow: the model and log configs, row layouts
 * for inserting model rows, updating all model measures, updating dimhash and updating status and
 * summary id on detail rows, the period dimension's type and source entity, and whether both model
 * tables carry a dimhash field. Both update layouts append the config's sharding fields. The
 * matching output methods build SQL that leaves those fields out, and when any sharding field
 * exists they return a grouped output keyed on them instead of a plain one. getUpdateDimHashSql
 * returns only SQL text, for either the model or the detail table, and leaves building the output
 * node to the caller.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.pa.algox.XDbGroupOutput;
import kd.fi.pa.algox.XDbOutput;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * 描述: 汇总计算流程中需要用到的业务参数对象<br/>
 *
 */
public class SummaryCalculateBusinessDTO extends AbstractBusinessDTO {

    /**
     * 分析模型配置信息
     */
    private AnalysisModelConfigDTO modelConfigDTO = null;

    /**
     * 日志配置信息
     */
    private LogConfigDTO logConfigDTO = null;

    /**
     * 插入数据库的元数据信息
     */
    private RowMeta insertModelRowMeta = null;

    /**
     * 更新数据库的元数据信息
     */
    private RowMeta updateModelRowMeta = null;

    /**
     * 更新头维度hash的元数据信息
     */
    private RowMeta updateDimHashRowMeta = null;

    /**
     * 更新明细数据的元数据信息
     */
    private RowMeta updateModelDetailRowMeta = null;

    /**
     * 期间类型
     */
    private Long periodTypeId = null;

    /**
     * 期间的来源实体
     */
    private String periodSourceNumber = null;

    /**
     * 模型及其明细是否都有dimhash的字段
     */
    private boolean modelContainsDimHash = false;

    /**
     * With a null manager initBusiness is skipped, the RowMeta and period fields stay null and
     * modelContainsDimHash stays false.
     */
    public SummaryCalculateBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        if (configDTOManager != null) {
            initBusiness();
        }
    }

    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        modelConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);
        insertModelRowMeta = initInsertModelRowMeta();
        updateModelRowMeta = initUpdateModelRowMeta();
        updateDimHashRowMeta = initUpdateDimHashRowMeta();
        updateModelDetailRowMeta = initUpdateModelDetailRowMeta();
        // Sets periodTypeId and periodSourceNumber directly instead of returning a value; both
        // remain null when no period dimension exists.
        initModelPeriod();
        // True only when both the detail entity and the model entity contain dimhash; the detail
        // check runs first, and the model check is skipped when it fails.
        modelContainsDimHash = AnalysisModelHashUtil.isModelContainsDimHash(modelConfigDTO.getModelDetailEntityNumber())
            && AnalysisModelHashUtil.isModelContainsDimHash(modelConfigDTO.getModelEntityNumber());
    }

    /**
     * 初始化插入数据库的Row Meta
     *
     * @return 插入分析模型的Row Meta
     */
    private RowMeta initInsertModelRowMeta() {
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        return ModelUtil.getModelRowMeta(analysisModel);
    }

    /**
     * 初始化更新数据库的Row Meta
     *
     * @return 初始化更新分析模型的Row Meta
     */
    private RowMeta initUpdateModelRowMeta() {
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        // Takes every measure of the model from the config, not only ordinary ones, then "id",
        // then the sharding fields; for measures m1 and m2 and sharding field s the layout is [m1,
        // m2, id, s]. The capacity ignores the extra fields, and the list simply grows.
        List<String> fieldList = new ArrayList<>(modelConfigDTO.getModelMeasureNumberList().size());
        fieldList.addAll(modelConfigDTO.getModelMeasureNumberList());
        fieldList.add("id");
        // 加上分片字段，更新时按分片字段分组输出
        fieldList.addAll(modelConfigDTO.getSummaryModelShardingFields());
        return ModelUtil.getModelRowMeta(analysisModel, fieldList);
    }

    /**
     * A fixed layout of a string dimhash and a long id that does not depend on the model, which is
     * why getUpdateDimHashSql can use it for both the model and the detail table.
     */
    private RowMeta initUpdateDimHashRowMeta() {
        return new RowMeta(new String[] {"dimhash", "id"}, new DataType[] {DataType.StringType, DataType.LongType});
    }

    /**
     * 初始化更新明细数据库的Row Meta
     *
     * @return 更新分析模型明细的Row Meta
     */
    private RowMeta initUpdateModelDetailRowMeta() {
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        // Detail update fields are operationstatus, summaryid, id, then the detail sharding
        // fields, resolved against the detail layout.
        List<String> basicFields = new ArrayList<>(2);
        basicFields.add("operationstatus");
        basicFields.add("summaryid");
        List<String> fieldList = new ArrayList<>(basicFields.size());
        fieldList.addAll(basicFields);
        fieldList.add("id");
        // 加上分片字段，更新时按分片字段分组输出
        fieldList.addAll(modelConfigDTO.getDetailModelShardingFields());
        return ModelUtil.getModelDetailRowMeta(analysisModel, fieldList);
    }

    private void initModelPeriod() {
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        // Stops at the first entry whose necessity_dim equals the period code, so later period
        // entries never overwrite the two fields.
        for (DynamicObject entry : dimensionEntry) {
            String necessity = entry.getString("necessity_dim");
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                DynamicObject dimension = entry.getDynamicObject("dimension");
                periodTypeId = dimension.getLong("group_id");
                periodSourceNumber = dimension.getString("dimensionsource.number");
                break;
            }
        }
    }

    /**
     * 获取插入数据的节点
     *
     * @return 插入数据的节点
     */
    public Output getInsertModelDbOutput() {
        // Insert SQL targets the model table with the full-row layout and always uses a plain
        // output node.
        String insertModelSQL = SqlUtil.getInsertSQL(insertModelRowMeta, modelConfigDTO.getModelTableNumber());
        return new XDbOutput("fias", insertModelSQL, insertModelRowMeta);
    }

    /**
     * 更新数据的节点
     *
     * @return 更新数据的节点
     */
    public Output getUpdateModelDbOutput() {
        // The sharding set is used twice: it is excluded from the SQL's columns, and it is the
        // grouping key of the output node. With an empty set the same SQL goes to a plain
        // XDbOutput.
        Set<String> shardingFieldSet = modelConfigDTO.getSummaryModelShardingFields();
        String modelUpdateSQL = SqlUtil.getUpdateSQLExcludeFields(updateModelRowMeta, modelConfigDTO.getModelTableNumber(), shardingFieldSet);
        if (!shardingFieldSet.isEmpty()) {
            String[] shardingFields = shardingFieldSet.toArray(new String[0]);
            // The same sharding array is passed for both field arguments, and the model table
            // number is passed along with them.
            return new XDbGroupOutput("fias", modelUpdateSQL, updateModelRowMeta, shardingFields, shardingFields, true, modelConfigDTO.getModelTableNumber());
        }
        return new XDbOutput("fias", modelUpdateSQL, updateModelRowMeta);
    }

    /**
     * 获取更新dimhash的SQL
     *
     * @param isDetail 是否更新明细表
     * @return 更新SQL
     */
    public String getUpdateDimHashSql(boolean isDetail) {
        // isDetail true targets the detail table and false targets the model table; the SET and
        // key columns come from the fixed dimhash layout in both cases.
        return SqlUtil.getUpdateSQL(updateDimHashRowMeta, isDetail ? modelConfigDTO.getModelDetailTableNumber() : modelConfigDTO.getModelTableNumber());
    }

    /**
     * 更新明细数据的节点
     *
     * @return 更新数据的节点
     */
    public Output getUpdateModelDetailDbOutput() {
        // Mirrors getUpdateModelDbOutput, but uses the detail sharding fields, the detail layout
        // and the detail table number.
        Set<String> shardingFieldSet = modelConfigDTO.getDetailModelShardingFields();
        String modelDetailUpdateSQL = SqlUtil.getUpdateSQLExcludeFields(updateModelDetailRowMeta, modelConfigDTO.getModelDetailTableNumber(), shardingFieldSet);
        if (!shardingFieldSet.isEmpty()) {
            String[] shardingFields = shardingFieldSet.toArray(new String[0]);
            return new XDbGroupOutput("fias", modelDetailUpdateSQL, updateModelDetailRowMeta, shardingFields, shardingFields, true, modelConfigDTO.getModelDetailTableNumber());
        }
        return new XDbOutput("fias", modelDetailUpdateSQL, updateModelDetailRowMeta);
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public RowMeta getInsertModelRowMeta() {
        return insertModelRowMeta;
    }

    public RowMeta getUpdateModelRowMeta() {
        return updateModelRowMeta;
    }

    public RowMeta getUpdateModelDetailRowMeta() {
        return updateModelDetailRowMeta;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public String getPeriodSourceNumber() {
        return periodSourceNumber;
    }

    /**
     * Fixed during initBusiness; it is not rechecked if either entity changes later.
     */
    public boolean isModelContainsDimHash() {
        return modelContainsDimHash;
    }
}
