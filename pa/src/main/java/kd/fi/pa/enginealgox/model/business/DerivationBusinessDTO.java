/*
 * Prepares, once at construction, what a derivation run needs from the shared configs. That is the
 * ordinary measures, the calculated measures fed by each, and row metadata for detail inserts,
 * summary updates and mapping rows. The output getters build database outputs from those row
 * metas, so initBusiness must have run before them. Detail inserts and summary updates each switch
 * between a plain output and a grouped output, depending on whether the model declares sharding
 * fields for that table.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.algox.XDbGroupOutput;
import kd.fi.pa.algox.XDbOutput;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;

/**
 * 衍生业务DTO：衍生移动模型的全部普通指标
 */
public class DerivationBusinessDTO extends AbstractBusinessDTO {

    private AnalysisModelConfigDTO modelConfigDTO;

    private LogConfigDTO logConfigDTO;

    private DerivationRuleConfigDTO derivationRuleConfigDTO;

    private List<String> ordinaryMeasureNumberList;

    /** ordinary measure -> the calculated measures computed from it */
    private Map<String, Set<String>> ordCalMeaMappingMap;

    private RowMeta modelDetailRowMeta;

    private RowMeta updateModelRowMeta;

    /** Mapping rows as the co-group reads them: source and target ids, sequence. */
    private RowMeta otherRowMeta;

    public DerivationBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        initBusiness();
    }

    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        modelConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);
        derivationRuleConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.DERIVATION);
        ordinaryMeasureNumberList = modelConfigDTO.getOrdinaryMeasureNumberList();
        ordCalMeaMappingMap = new HashMap<>(8);
        // Inverts calculated -> ordinary into ordinary -> calculated, keeping only calculated
        // measures whose source is an ordinary measure. The LinkedHashSet keeps them in the order
        // the source map yields them and drops duplicates. Example: {c1: m1, c2: m1, c3: x} with
        // ordinary [m1] gives {m1: [c1, c2]}.
        modelConfigDTO.getCalMeaMappingMap().forEach((cal, ord) -> {
            if (ordinaryMeasureNumberList.contains(ord)) {
                ordCalMeaMappingMap.computeIfAbsent(ord, k -> new LinkedHashSet<>()).add(cal);
            }
        });
        modelDetailRowMeta = ModelUtil.getModelDetailRowMeta(modelConfigDTO.getAnalysisModel());
        // Update columns are the ordinary measures in list order, then each one's calculated
        // measures, then id, then the summary sharding fields. Example: ordinary [m1, m2], m1 ->
        // {c1}, sharding [org] gives [m1, m2, c1, id, org].
        List<String> updateFields = new ArrayList<>(ordinaryMeasureNumberList);
        ordinaryMeasureNumberList.forEach(ord -> updateFields.addAll(ordCalMeaMappingMap.getOrDefault(ord, Set.of())));
        updateFields.add("id");
        updateFields.addAll(modelConfigDTO.getSummaryModelShardingFields());
        updateModelRowMeta = ModelUtil.getModelRowMeta(modelConfigDTO.getAnalysisModel(), updateFields);
        otherRowMeta = initOtherRowMeta();
    }

    private RowMeta initOtherRowMeta() {
        // Mapping row columns are the source mapping columns, then the target mapping columns,
        // then the sequence column when the rule names one. All are typed Long. They carry the
        // same other_ names the receiver input in DerivationJobDTO selects its fields under. The
        // LinkedHashSet keeps a column used both as source and target only once.
        Set<String> columns = new LinkedHashSet<>(derivationRuleConfigDTO.getSourceFieldMap().values());
        columns.addAll(derivationRuleConfigDTO.getTargetFieldMap().values());
        String seqField = derivationRuleConfigDTO.getDerivationRule().getEntrySeqField();
        if (StringUtils.isNotBlank(seqField)) {
            columns.add(FieldUtil.otherFormat(seqField));
        }
        return new RowMeta(columns.stream().map(c -> new Field(c, DataType.LongType)).toArray(Field[]::new));
    }

    public Output getModelDetailDbOutput() {
        // The insert covers every detail field, since modelDetailRowMeta is built from the full
        // detail field list.
        String sql = SqlUtil.getInsertSQL(modelDetailRowMeta, modelConfigDTO.getModelDetailTableNumber());
        Set<String> shardingFieldSet = modelConfigDTO.getDetailModelShardingFields();
        // With no detail sharding fields, rows go through a plain output. Otherwise a grouped
        // output gets those fields and an empty second field array.
        if (shardingFieldSet.isEmpty()) {
            return new XDbOutput("fias", sql, modelDetailRowMeta);
        }
        return new XDbGroupOutput("fias", sql, modelDetailRowMeta, shardingFieldSet.toArray(new String[0]), new String[0]);
    }

    public Output getUpdateModelDbOutput() {
        Set<String> shardingFieldSet = modelConfigDTO.getSummaryModelShardingFields();
        // The sharding fields are passed to the update SQL builder. When there are any, they also
        // go to the grouped output as both field arrays, together with the true flag and the table
        // number, which the detail insert does not pass.
        String sql = SqlUtil.getUpdateSQLExcludeFields(updateModelRowMeta, modelConfigDTO.getModelTableNumber(), shardingFieldSet);
        if (shardingFieldSet.isEmpty()) {
            return new XDbOutput("fias", sql, updateModelRowMeta);
        }
        String[] shardingFields = shardingFieldSet.toArray(new String[0]);
        return new XDbGroupOutput("fias", sql, updateModelRowMeta, shardingFields, shardingFields, true, modelConfigDTO.getModelTableNumber());
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public DerivationRuleConfigDTO getDerivationRuleConfigDTO() {
        return derivationRuleConfigDTO;
    }

    public List<String> getOrdinaryMeasureNumberList() {
        return ordinaryMeasureNumberList;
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

    public RowMeta getOtherRowMeta() {
        return otherRowMeta;
    }
}
