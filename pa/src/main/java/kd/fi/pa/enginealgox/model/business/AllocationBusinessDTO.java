/*
 * Loads the model, log and allocation configs from a config manager and derives from them the row
 * metas and database outputs used to write allocation results. A constructor given a non-null
 * manager runs initBusiness, which reads the three configs and inverts the calculated-measure
 * mapping. It then builds the full detail row meta and a narrower update row meta from the model.
 * getModelDetailDbOutput inserts rows into the detail table, while getUpdateModelDbOutput updates
 * the summary model table. Both outputs switch to a grouped output when sharding fields exist. The
 * getters return the stored fields as they are, so they stay null until initBusiness has run.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.algox.XDbGroupOutput;
import kd.fi.pa.algox.XDbOutput;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;

/**
 * 分摊业务DTO.
 *
 */
public class AllocationBusinessDTO extends AbstractBusinessDTO {

    /**
     * Supplies the analysis model, the table numbers, the sharding fields and the
     * calculated-measure mapping that the other members read.
     */
    private AnalysisModelConfigDTO modelConfigDTO = null;

    private LogConfigDTO logConfigDTO = null;

    private AllocationRuleConfigDTO allocationRuleConfigDTO = null;

    private RowMeta modelDetailRowMeta = null;

    /**
     * Keys are ordinary measures being allocated, and each value holds the calculated measures
     * mapped to that key.
     */
    private Map<String, Set<String>> ordCalMeaMappingMap;

    /**
     * Holds only the columns an allocation update writes, not the full model meta.
     */
    private RowMeta updateModelRowMeta = null;

    /**
     * With a null manager, initBusiness is not run and every config and row meta stays null.
     */
    public AllocationBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);

        if (configDTOManager != null) {
            initBusiness();
        }
    }

    /**
     * Order matters: ordCalMeaMappingMap must be built before initUpdateModelRowMeta, which reads
     * it.
     */
    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        this.modelConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);
        this.allocationRuleConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.ALLOCATION);
        // The allocated list is copied into a set so each membership test in the inversion is a
        // hash lookup. Repeated names in the list collapse to one.
        this.ordCalMeaMappingMap = this.initOrdCalMeaMappingMap(new HashSet<>(this.allocationRuleConfigDTO.getAllocationMeasureNumberList()),
                this.modelConfigDTO.getCalMeaMappingMap());
        this.modelDetailRowMeta = this.initModelDetailRowMeta();
        this.updateModelRowMeta = this.initUpdateModelRowMeta();
    }

    /**
     * Inverts the calculated→ordinary mapping into ordinary→set of calculated measures, keeping
     * only ordinary measures being allocated. For example, {c1→a, c2→a, c3→b} with allocated {a}
     * gives {a: {c1, c2}}. A null mapping gives an empty map.
     */
    private Map<String, Set<String>> initOrdCalMeaMappingMap(Set<String> allocationMeasureNumberSet,
                                                             Map<String, String> calMeaMappingMap) {
        Map<String, Set<String>> ordCalMeaMappingMap = new HashMap<>(8);

        if (calMeaMappingMap != null) {
            for (Map.Entry<String, String> entry : calMeaMappingMap.entrySet()) {
                String calMeasureNumber = entry.getKey();
                String ordMeasureNumber = entry.getValue();
                if (allocationMeasureNumberSet.contains(ordMeasureNumber)) {
                    // The set is created on the first calculated measure seen for an ordinary
                    // measure, so later ones join the same set and a repeated calculated name is
                    // stored once.
                    Set<String> calMeasureSet = ordCalMeaMappingMap.computeIfAbsent(ordMeasureNumber, k -> new HashSet<>(8));
                    calMeasureSet.add(calMeasureNumber);
                }
            }
        }
        return ordCalMeaMappingMap;
    }

    private RowMeta initModelDetailRowMeta() {
        final DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();

        return ModelUtil.getModelDetailRowMeta(analysisModel);
    }


    /**
     * Update columns are the allocated measures, the calculated measures mapped to them, id, and
     * the summary sharding fields. The list capacity is only a sizing hint.
     */
    private RowMeta initUpdateModelRowMeta() {
        final DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();

        // 初始化字段list，直接生成row meta
        final List<String> fieldList = new ArrayList<>(this.modelConfigDTO.getModelMeasureNumberList().size());
        // Ordinary measures come first, followed by their calculated measures in allocation-list
        // order. An allocated measure with no mapped calculated measure adds nothing more.
        fieldList.addAll(this.allocationRuleConfigDTO.getAllocationMeasureNumberList());
        for (String ordMeasureNumber : this.allocationRuleConfigDTO.getAllocationMeasureNumberList()) {
            Set<String> calMeasureSet = this.ordCalMeaMappingMap.get(ordMeasureNumber);
            if (calMeasureSet != null) {
                fieldList.addAll(calMeasureSet);
            }
        }

        // The id column is included so each updated row can be matched to its stored summary row.
        fieldList.add("id");
        // The sharding fields are part of the meta, yet getUpdateModelDbOutput builds its SQL
        // excluding them, so they are carried along but never written.
        fieldList.addAll(this.modelConfigDTO.getSummaryModelShardingFields());

        return ModelUtil.getModelRowMeta(analysisModel, fieldList);
    }

    /**
     * 获取创建明细表的db output
     * @return 创建明细表的db output
     */
    public Output getModelDetailDbOutput() {
        // The insert covers every column of the detail row meta, so the rows given to this output
        // must use that same layout.
        final String insertAllocationModelSQL =
                SqlUtil.getInsertSQL(this.modelDetailRowMeta, this.modelConfigDTO.getModelDetailTableNumber());
        final Set<String> shardingFieldSet = this.modelConfigDTO.getDetailModelShardingFields();
        // Without detail sharding fields the insert uses a plain output. Otherwise rows are
        // grouped by those fields.
        if (shardingFieldSet.isEmpty()) {
            return new XDbOutput("fias", insertAllocationModelSQL, this.modelDetailRowMeta);
        } else {
            // The array order is the set's iteration order.
            final String[] shardingFields = shardingFieldSet.toArray(new String[0]);
            // Unlike the update output, this passes an empty array as the second field list.
            return new XDbGroupOutput("fias", insertAllocationModelSQL, this.modelDetailRowMeta, shardingFields,
                    new String[0]);
        }
    }

    public Output getUpdateModelDbOutput() {
        // 分片字段不参与更新
        final Set<String> shardingFieldSet = this.modelConfigDTO.getSummaryModelShardingFields();
        final String modelUpdateSQL =
                SqlUtil.getUpdateSQLExcludeFields(this.updateModelRowMeta, this.modelConfigDTO.getModelTableNumber(),
                        shardingFieldSet);
        if (!shardingFieldSet.isEmpty()) {
            final String[] shardingFields = shardingFieldSet.toArray(new String[0]);
            // The sharding fields are passed in both field-list positions, followed by true and
            // the model table number. The detail insert passes neither of these last two values.
            return new XDbGroupOutput("fias", modelUpdateSQL, this.updateModelRowMeta, shardingFields, shardingFields,
                    true, this.modelConfigDTO.getModelTableNumber());
        } else {
            return new XDbOutput("fias", modelUpdateSQL, this.updateModelRowMeta);
        }
    }

    /**
     * Returns null when the DTO was built with a null manager.
     */
    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public AllocationRuleConfigDTO getAllocationRuleConfigDTO() {
        return allocationRuleConfigDTO;
    }

    public Map<String, Set<String>> getOrdCalMeaMappingMap() {
        return ordCalMeaMappingMap;
    }

    public RowMeta getModelDetailRowMeta() {
        return modelDetailRowMeta;
    }

    public RowMeta getUpdateModelRowMeta() {
        return updateModelRowMeta;
    }
}
