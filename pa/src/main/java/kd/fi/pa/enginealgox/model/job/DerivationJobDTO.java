/*
 * Builds the ORM inputs of a derivation job from a derivation business object. These are id-sliced
 * reads of the run's collected summary rows, a read of the rule's mapping entity, and
 * per-target-field reads of dimension numbers and ids. The derivation mode decides which inputs
 * exist: custom mode has no receiver input, and only mapping-table mode has dimension inputs.
 * Mapping and dimension columns are aliased through FieldUtil, so their names match row metas such
 * as DerivationBusinessDTO's mapping row meta.
 */
package kd.fi.pa.enginealgox.model.job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.PACollectStatusEnum;

/**
 * 衍生作业的输入：发送方（本次执行的汇总数据）、接收方（规则的映射实体）、目标维度（编码转id）
 */
public class DerivationJobDTO {

    private static final String ALGO_KEY = DerivationJobDTO.class.getName();

    private final OrmInput[] senderOrmInputs;

    private final OrmInput receiverOrmInput;

    private final OrmInput[] dimensionOrmInput;

    public DerivationJobDTO(DerivationBusinessDTO businessDTO) {
        AnalysisModelConfigDTO modelConfigDTO = businessDTO.getModelConfigDTO();
        DerivationRuleConfigDTO ruleConfigDTO = businessDTO.getDerivationRuleConfigDTO();
        DerivationTypeEnum mode = DerivationTypeEnum.getDerivationTypeEnum(ruleConfigDTO.getDerivationMode());
        this.senderOrmInputs = buildSenderOrmInputs(modelConfigDTO, businessDTO.getLogConfigDTO().getParamMap());
        // Custom mode leaves the receiver null, so callers must check it before use.
        this.receiverOrmInput = mode == DerivationTypeEnum.DERIVATION_CUSTOM ? null : buildReceiverOrmInput(ruleConfigDTO);
        // Modes other than mapping-table get an empty array rather than null.
        this.dimensionOrmInput = mode == DerivationTypeEnum.DERIVATION_MAPPING_TABLE
                ? buildDimensionOrmInput(modelConfigDTO.getAnalysisModel(), ruleConfigDTO.getTargetFieldToMTargetFieldMap())
                : new OrmInput[0];
    }

    /** Summary rows of the run: org, period (or date range) and the business rule's accounts. */
    private static OrmInput[] buildSenderOrmInputs(AnalysisModelConfigDTO modelConfigDTO, Map<String, Object> paramMap) {
        // Only rows in collected status are read. Org is added only when the condition has one.
        QFilter filter = new QFilter("collectstatus", "=", PACollectStatusEnum.COLLECT.getLongCode());
        if (paramMap.get("org_field") != null) {
            filter = filter.and(modelConfigDTO.getOrgDimNumber(), "=", paramMap.get("org_field"));
        }
        String periodDim = modelConfigDTO.getPeriodDimNumber();
        Date startDate = (Date) paramMap.get("range_startdate");
        Date endDate = (Date) paramMap.get("range_enddate");
        // A fixed period wins over the date range. Without one, the range is start inclusive and
        // end exclusive, and either bound may be missing. Example: no period, start S and no end
        // gives only period >= S.
        if (paramMap.get("period") != null) {
            filter = filter.and(periodDim, "=", paramMap.get("period"));
        } else {
            if (startDate != null) {
                filter = filter.and(periodDim, ">=", startDate);
            }
            if (endDate != null) {
                filter = filter.and(periodDim, "<", endDate);
            }
        }
        Collection<?> accounts = (Collection<?>) paramMap.get("account");
        // Accounts narrow the rows only when the model has an account dimension and the executor
        // log has supplied a non-empty set. The account key exists only after parseExecutorLog.
        if (modelConfigDTO.getAccountDimNumber() != null && accounts != null && !accounts.isEmpty()) {
            filter = filter.and(modelConfigDTO.getAccountDimNumber(), "in", new ArrayList<>(accounts));
        }
        String fields = String.join(",", ModelUtil.getModelFieldList(modelConfigDTO.getAnalysisModel()));
        // The one filter becomes one filter per id slice, each with the same field list. Every
        // summary row then falls into exactly one input.
        QFilter[] filters = ModelUtil.parallelQFilters(modelConfigDTO.getOrmInputParallelism(), new QFilter[] {filter});
        OrmInput[] inputs = new OrmInput[filters.length];
        for (int i = 0; i < filters.length; i++) {
            inputs[i] = new OrmInput(ALGO_KEY, modelConfigDTO.getModelEntityNumber(), fields, filters[i].toArray());
        }
        return inputs;
    }

    /** Every row of the mapping entity: source and target fields and the sequence, as other_ columns. */
    private static OrmInput buildReceiverOrmInput(DerivationRuleConfigDTO ruleConfigDTO) {
        DerivationRule rule = ruleConfigDTO.getDerivationRule();
        Set<String> fields = new LinkedHashSet<>();
        // Source fields come from the raw entry and target fields from the config map. The set
        // keeps a field used both as source and target only once.
        for (DynamicObject row : rule.getSourceEntry()) {
            fields.add(row.getString("mapsourcefield"));
        }
        fields.addAll(ruleConfigDTO.getTargetFieldToMTargetFieldMap().values());
        if (StringUtils.isNotBlank(rule.getEntrySeqField())) {
            fields.add(rule.getEntrySeqField());
        }
        List<String> selects = new ArrayList<>(fields.size());
        // Each field is selected under its other_ alias. Example: "a.b" is read as "other_a_b",
        // matching the column names of DerivationBusinessDTO's mapping row meta.
        fields.forEach(f -> selects.add(f + " " + FieldUtil.otherFormat(f)));
        // No filter, so the whole mapping entity is read.
        return new OrmInput(ALGO_KEY, rule.getMappingEntity(), String.join(",", selects), new QFilter[0]);
    }

    /** Per target field (in map order) the number and id of its dimension's source entity; null for other types. */
    private static OrmInput[] buildDimensionOrmInput(DynamicObject analysisModel, Map<String, String> targetFieldToMTargetFieldMap) {
        // Slots follow the target map's key order. A target field with no matching base-data
        // dimension leaves its slot null, so the array can hold nulls.
        OrmInput[] inputs = new OrmInput[targetFieldToMTargetFieldMap.size()];
        int index = 0;
        for (String targetField : targetFieldToMTargetFieldMap.keySet()) {
            for (DynamicObject entry : analysisModel.getDynamicObjectCollection("dimension_entry")) {
                DynamicObject dimension = entry.getDynamicObject("dimension");
                String source = dimension.getString("dimensionsource.number");
                // A dimension matches by number, needs a source entity and must be of base-data
                // type. If several entries match, the last one wins.
                if (targetField.equals(dimension.getString("number")) && StringUtils.isNotBlank(source)
                        && DimensionTypeEnum.DATABASE == DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"))) {
                    // Example: target field "a.b" reads "number dim_a_b,id dim_a_b_id" from the
                    // dimension's source entity.
                    inputs[index] = new OrmInput(ALGO_KEY, source, "number " + FieldUtil.dimFormat(targetField)
                            + ",id " + FieldUtil.dimIdFormat(targetField), new QFilter[0]);
                }
            }
            // The index advances for every target field, matched or not, which keeps slots aligned
            // with the map order.
            index++;
        }
        return inputs;
    }

    public OrmInput[] getSenderOrmInputs() {
        return senderOrmInputs;
    }

    public OrmInput getReceiverOrmInput() {
        return receiverOrmInput;
    }

    public OrmInput[] getDimensionOrmInput() {
        return dimensionOrmInput;
    }
}
