/*
 * Collects, once at construction, the settings a calculation step needs from the analysis model
 * held by the config manager. These are the period dimension's number, source entity and period
 * type, the measures whose type is calculation together with their referenced measure and
 * dimension attribute, and row layouts for inserting into and updating the model table. The
 * constructor runs initBusiness only when a manager is given. initBusiness fetches the model and
 * log configs first because every later init method reads modelConfigDTO, and it builds the update
 * layout after calMeaNumberList because that layout is made from the list. getUpdateModelDbOutput
 * turns the update layout into update SQL for the model table and wraps both in one output node.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.MeasureTypeEnum;

/**
 * 描述: 因为计算字段与普通字段的计算方式不同，在计算流能里面需要特殊处理
 * 因此在此保存计算字段相关的数据，以便于在计算节点中直接引用<br/>
 *
 */
public class CalculateBusinessDTO extends AbstractBusinessDTO {

    /**
     * 分析模型配置信息
     */
    private AnalysisModelConfigDTO modelConfigDTO = null;

    /**
     * 日志配置信息
     */
    private LogConfigDTO logConfigDTO = null;

    /**
     * 期间
     */
    private String periodNumber;

    /**
     * 期间参数引用实体
     */
    private String periodSourceNumber;

    /**
     * Period type of the model's period dimension, read from its group_id; stays null when the
     * model has no period dimension.
     */
    private Long periodTypeId;
    /**
     * 计算字段指标名
     */
    private List<String> calMeaNumberList = null;

    /**
     *  计算字段指标中引用指标的字段
     */
    private List<String> calMeaAttrNumberList = null;

    /**
     * 计算字段指标名映射关系
     */
    private Map<String, String> calMeaMappingMap = null;

    /**
     * 计算字段引用指标维度属性映射关系
     */
    private Map<String, String> calAttrMappingMap = null;

    /**
     * 插入数据库的元数据
     */
    private RowMeta insertModelRowMeta = null;

    /**
     * 更新数据库的元数据
     */
    private RowMeta updateModelRowMeta = null;

    /**
     * The manager is handed to the superclass first so that getConfigDTOManager works inside
     * initBusiness; with a null manager nothing is initialised and every field keeps its null
     * default.
     */
    public CalculateBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        if (configDTOManager != null) {
            initBusiness();
        }
    }

    /**
     * Public and final, so calling it again rebuilds every field from the manager's current
     * configs, in this fixed order.
     */
    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        modelConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);
        periodNumber = initPeriodNumber();
        periodSourceNumber = initPeriodSourceNumber();
        periodTypeId = initPeriodTypeId();
        // Must run before initUpdateModelRowMeta, which reads calMeaNumberList and would fail on
        // the still-null field if the order were swapped.
        calMeaNumberList = initCalMeaNumberList();
        calMeaAttrNumberList = initCalMeaAttrNumberList();
        calMeaMappingMap = initCalMeaMappingMap();
        calAttrMappingMap = initCalAttrMappingMap();
        insertModelRowMeta = initInsertModelRowMeta();
        updateModelRowMeta = initUpdateModelRowMeta();
    }


    /**
     * 从模型中获取用户指定的期间维度
     * 
     * @return 期间值
     */
    private String initPeriodNumber() {
        // Scans dimension_entry in order and returns the number of the first dimension whose
        // necessity_dim equals the period code; later period entries are ignored and null is
        // returned when none matches. The two methods below repeat the same scan, so all three
        // read the same entry.
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject entry : dimensionEntry) {
            String necessity = entry.getString("necessity_dim");
            // Calling equals on the enum code keeps a null necessity_dim from throwing; such an
            // entry simply does not match.
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                DynamicObject dimension = entry.getDynamicObject("dimension");
                return dimension.getString("number");
            }
        }
        return null;
    }

    /**
     * 从模型中获取用户指定的期间维度的来源实体
     *
     * @return 期间维度的来源实体编码
     */
    private String initPeriodSourceNumber() {
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject entry : dimensionEntry) {
            String necessity = entry.getString("necessity_dim");
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                DynamicObject dimension = entry.getDynamicObject("dimension");
                // The dotted key reads the number through the dimension's source reference rather
                // than from the dimension itself.
                return dimension.getString("dimensionsource.number");
            }
        }
        return null;
    }

    /**
     * 从模型中获取用户指定的期间维度的期间类型
     * 
     * @return 期间类型ID
     */
    private Long initPeriodTypeId() {
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject entry : dimensionEntry) {
            String necessity = entry.getString("necessity_dim");
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                DynamicObject dimension = entry.getDynamicObject("dimension");
                // The Long from getLong is boxed into the Long return type; the method returns
                // null only when no period entry exists.
                return dimension.getLong("group_id");
            }
        }
        return null;
    }

    /**
     * 从模型中获取计算字段指标名称
     * 
     * @return 计算字段指标名列表
     */
    private List<String> initCalMeaNumberList() {
        // The calculation code is turned into a string before comparing, because measuretype is
        // read as a string. The list keeps measure_entry order, and its capacity is the full entry
        // count as an upper bound.
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        List<String> resultList = new ArrayList<>(measureEntry.size());
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)) {
                resultList.add(measure.getString("number"));
            }
        }
        return resultList;
    }

    /**
     * 从模型中获取计算字段引用指标维度属性名称
     * 
     * @return 计算字段引用指标维度属性列表
     */
    private List<String> initCalMeaAttrNumberList() {
        // Uses the same filter and order as initCalMeaNumberList, so element i here is the
        // dimension attribute of calculation measure i in that list.
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        List<String> resultList = new ArrayList<>(measureEntry.size());
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)) {
                resultList.add(measure.getString("dimensionattrnb"));
            }
        }
        return resultList;
    }

    /**
     * 初始化计算字段的映射关系
     *
     * @return 计算字段名 -> 引用指标名
     */
    private Map<String, String> initCalMeaMappingMap() {
        // Maps each calculation measure's number to the number reached through its measure
        // reference; if two entries share a number, the later one wins.
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        Map<String, String> resultMap = new HashMap<>();
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)) {
                resultMap.put(measure.getString("number"), measure.getString("measure.number"));
            }
        }
        return resultMap;
    }

    /**
     * 初始化计算字段引用的期间维度属性（季度或年度）
     *
     * @return 计算字段名 -> 期间维度属性名
     */
    private Map<String, String> initCalAttrMappingMap() {
        // Classifies each calculation measure by its dimension attribute. Quarter is tested first,
        // so an attribute containing both substrings maps to periodquarter; for example
        // "x_periodyear" maps to periodyear, and an attribute with neither substring adds no entry
        // for that measure.
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        Map<String, String> resultMap = new HashMap<>();
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)) {
                String number = measure.getString("number");
                String dimAttrNumber = measure.getString("dimensionattrnb");
                if (dimAttrNumber.contains("periodquarter")) {
                    resultMap.put(number, "periodquarter");
                } else if (dimAttrNumber.contains("periodyear")) {
                    resultMap.put(number, "periodyear");
                }
            }
        }
        return resultMap;
    }

    /**
     * 初始化插入数据库的Row Meta
     * 
     * @return 插入分析模型的Row Meta
     */
    private RowMeta initInsertModelRowMeta() {
        // Insert layout covers the model's whole row as ModelUtil builds it, not only the
        // calculated columns.
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        return ModelUtil.getModelRowMeta(analysisModel);
    }

    /**
     * 初始化更新数据库的Row Meta
     * 
     * @return 初始化更新分析模型的Row Meta
     */
    private RowMeta initUpdateModelRowMeta() {
        // Update fields are the calculation measures followed by "id", hence capacity size plus
        // one; for measures m1 and m2 the list is [m1, m2, id].
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        List<String> fieldList = new ArrayList<>(calMeaNumberList.size() + 1);
        fieldList.addAll(calMeaNumberList);
        fieldList.add("id");
        return ModelUtil.getModelRowMeta(analysisModel, fieldList);
    }

    /**
     * 获取修改分析模型的Game输出节点
     * 
     * @return 修改分析模型的Game输出节点
     */
    public XDbOutput getUpdateModelDbOutput() {
        // The SQL and the output node are built from the same updateModelRowMeta, so each row's
        // columns line up with the statement's columns.
        String modelUpdateSQL = SqlUtil.getUpdateSQL(updateModelRowMeta, modelConfigDTO.getModelTableNumber());
        // 将最终计算的数据保存到分析模型内
        return new XDbOutput("fias", modelUpdateSQL, updateModelRowMeta);
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public String getPeriodSourceNumber() {
        return periodSourceNumber;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    /**
     * Returns the field itself, not a copy, so changes made by a caller are seen by this object
     * and by later callers.
     */
    public List<String> getCalMeaNumberList() {
        return calMeaNumberList;
    }

    public List<String> getCalMeaAttrNumberList() {
        return calMeaAttrNumberList;
    }

    public Map<String, String> getCalMeaMappingMap() {
        return calMeaMappingMap;
    }

    public Map<String, String> getCalAttrMappingMap() {
        return calAttrMappingMap;
    }

    public RowMeta getInsertModelRowMeta() {
        return insertModelRowMeta;
    }

    public RowMeta getUpdateModelRowMeta() {
        return updateModelRowMeta;
    }
}
