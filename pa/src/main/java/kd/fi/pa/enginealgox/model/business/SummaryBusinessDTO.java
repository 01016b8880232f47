/*
 * Builds, when given a config manager, the parameters a summary step needs: the model and log
 * configs, the ordinary measures of the analysis model, and three row layouts. One inserts whole
 * model rows, one updates the ordinary measures by id, and one updates status, summary id and
 * source fields on the detail table. Each get...DbOutput method pairs one layout with SQL that
 * SqlUtil builds from that same layout against the matching table, so the node's rows and the
 * statement agree. initBusiness must fill the measure list before the model update layout, which
 * is made from it.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.pa.algox.XDbOutput;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;
import kd.fi.pa.enums.MeasureTypeEnum;

/**
 * 描述: 汇总的业务参数对象<br/>
 *
 */
public class SummaryBusinessDTO extends AbstractBusinessDTO {

    /**
     * 分析模型配置信息
     */
    private AnalysisModelConfigDTO modelConfigDTO = null;

    /**
     * 日志配置信息
     */
    private LogConfigDTO logConfigDTO = null;

    /**
     * 普通指标指标名列表
     */
    private List<String> ordinaryMeasureNumberList = null;

    /**
     * 插入数据的元数据信息
     */
    private RowMeta insertModelRowMeta = null;

    /**
     * 更新数据的元数据信息
     */
    private RowMeta updateModelRowMeta = null;

    /**
     * 更新明细数据的元数据信息（状态、汇总ID及来源单据字段的更新）
     */
    private RowMeta updateModelDetailRowMeta = null;

    /**
     * With a null manager initBusiness is skipped and every field keeps its null default.
     */
    public SummaryBusinessDTO(ConfigDTOManager configDTOManager) {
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
        // Runs before initUpdateModelRowMeta, which reads this list; swapping the two would hit a
        // null list.
        ordinaryMeasureNumberList = initOrdinaryMeasureNumberList();
        insertModelRowMeta = initInsertModelRowMeta();
        updateModelRowMeta = initUpdateModelRowMeta();
        updateModelDetailRowMeta = initUpdateModelDetailRowMeta();
    }

    /**
     * 从模型中获取指标名称
     *
     * @return 指标名列表
     */
    private List<String> initOrdinaryMeasureNumberList() {
        // Keeps only measures whose measuretype string equals the ordinary code as text, in
        // measure_entry order; the capacity is the full entry count as an upper bound.
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        List<String> resultList = new ArrayList<>(measureEntry.size());
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            // 只取普通指标
            if (String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType)) {
                resultList.add(measure.getString("number"));
            }
        }
        return resultList;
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
        // Fields are the ordinary measures followed by "id"; for measures amount and qty the
        // layout is [amount, qty, id].
        List<String> fieldList = new ArrayList<>(ordinaryMeasureNumberList.size());
        fieldList.addAll(ordinaryMeasureNumberList);
        fieldList.add("id");
        return ModelUtil.getModelRowMeta(analysisModel, fieldList);
    }

    /**
     * 初始化更新明细数据库的Row Meta
     *
     * @return 更新分析模型明细的Row Meta
     */
    private RowMeta initUpdateModelDetailRowMeta() {
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        // Detail update fields are these four columns then "id", giving [operationstatus,
        // summaryid, sourceformid, sourcebillid, id]; they are resolved through
        // getModelDetailRowMeta against the detail layout rather than the model one.
        List<String> basicFields = new ArrayList<>(2);
        basicFields.add("operationstatus");
        basicFields.add("summaryid");
        basicFields.add("sourceformid");
        basicFields.add("sourcebillid");
        List<String> fieldList = new ArrayList<>(basicFields.size());
        fieldList.addAll(basicFields);
        fieldList.add("id");
        return ModelUtil.getModelDetailRowMeta(analysisModel, fieldList);
    }

    /**
     * 获取插入分析模型的Game输出节点
     *
     * @return 插入分析模型的Game输出节点
     */
    public XDbOutput getInsertModelDbOutput() {
        // Insert SQL targets the model table and uses the full-row layout, so every model column
        // is written.
        String insertModelSQL = SqlUtil.getInsertSQL(insertModelRowMeta, modelConfigDTO.getModelTableNumber());
        return new XDbOutput("fias", insertModelSQL, insertModelRowMeta);
    }

    /**
     * 获取修改分析模型的Game输出节点
     *
     * @return 修改分析模型的Game输出节点
     */
    public XDbOutput getUpdateModelDbOutput() {
        // Writes only the ordinary measure columns, matched by id, on the model table.
        String modelUpdateSQL = SqlUtil.getUpdateSQL(updateModelRowMeta, modelConfigDTO.getModelTableNumber());
        return new XDbOutput("fias", modelUpdateSQL, updateModelRowMeta);
    }

    /**
     * 获取修改明细状态等字段的Game输出节点
     *
     * @return 修改明细的Game输出节点
     */
    public XDbOutput getUpdateModelDetailDbOutput() {
        // Uses the detail table number, not the model table number, because this layout is made of
        // detail columns.
        String modelDetailUpdateSQL = SqlUtil.getUpdateSQL(updateModelDetailRowMeta, modelConfigDTO.getModelDetailTableNumber());
        return new XDbOutput("fias", modelDetailUpdateSQL, updateModelDetailRowMeta);
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public List<String> getOrdinaryMeasureNumberList() {
        return ordinaryMeasureNumberList;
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
}
