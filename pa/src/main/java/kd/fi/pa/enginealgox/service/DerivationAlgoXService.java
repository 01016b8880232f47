/*
 * Runs one derivation rule as an AlgoX job. Sender rows are read and passed through
 * DerivationEmptyFilterFunction. The remaining rows are then turned into result rows in one of two
 * ways: mapping-table or mapping-relationship mode co-groups them with receiver data, and custom
 * mode flat-maps them on their own. execute builds the job DTO and session, process wires the
 * datasets to their outputs, and commit runs them. Result rows are split by collectstatus: detail
 * rows go to the model detail insert output and collect rows to the model update output.
 */
package kd.fi.pa.enginealgox.service;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Output;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationCustomFlatMapFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationDetailCoGroupFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationEmptyFilterFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationOtherMapFunction;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.model.job.DerivationJobDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enums.PACollectStatusEnum;

/**
 * description： 衍生分录的分配，按逐行分配，直接插入到模型表中
 *
 */
public class DerivationAlgoXService {
    private static final Log logger = LogFactory.getLog(DerivationAlgoXService.class);

    public DerivationAlgoXService() {
    }

    /**
     * 衍生分录的分配，按逐行分配，直接插入到模型表中
     */
    public void execute(ConfigDTOManager configDTOManager, String taskUUID, String taskName) {

        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService execute begin!");
        // Wraps the config in a DerivationBusinessDTO; the overload below does the work.
        DerivationBusinessDTO derivationBusinessDTO = new DerivationBusinessDTO(configDTOManager);
        execute(derivationBusinessDTO, taskUUID, taskName);
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService execute end!");

    }

    /**
     * 衍生分录的分配，按逐行分配，直接插入到模型表中
     */
    public void execute(DerivationBusinessDTO derivationBusinessDTO, String taskUUID, String taskName) {
        // The job DTO supplies the sender, receiver and dimension ORM inputs that process and its
        // helpers read.
        DerivationJobDTO derivationJobDTO = new DerivationJobDTO(derivationBusinessDTO);
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService create DTO end!");
        JobSession jobSession = AlgoX.createSession(taskName, taskUUID);
        process(jobSession, derivationBusinessDTO, derivationJobDTO);
        // process only registers datasets and outputs; they run when the session is committed
        // here, with a one-day limit.
        jobSession.commit(1, TimeUnit.DAYS);
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService create JOB end!");
    }

    /**
     * 流程编排
     */
    private void process(JobSession jobSession, DerivationBusinessDTO derivationBusinessDTO, DerivationJobDTO derivationJobDTO) {

        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService process SESSION start!");

        // A null result means the derivation mode matched none of the handled cases. It is turned
        // into a PABusinessException here, before any output is registered.
        DataSetX resultDataSetX = pretreatmentDetailData(jobSession, derivationBusinessDTO, derivationJobDTO);

        if (resultDataSetX == null) {
            logger.error("[FI-PA] AlgoXExecute DerivationAlgoXService orchestrate algoX error!");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "orchestrate algoX error");
        }

        // The filter is built as text, "collectstatus=" followed by the DETAIL long code. The map
        // reshapes each row from the result RowMeta to the model detail RowMeta so it fits the
        // insert output. Rows whose status is neither DETAIL nor COLLECT reach no output.
        DataSetX addDetailResultDataSetX = resultDataSetX.filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.DETAIL.getLongCode()))
                .map(new BasicResultMapFunction(resultDataSetX.getRowMeta(), derivationBusinessDTO.getModelDetailRowMeta()));

        Output insertModelDbOutput = derivationBusinessDTO.getModelDetailDbOutput();
        addDetailResultDataSetX.output(insertModelDbOutput);


        // COLLECT rows are reshaped to the update-model RowMeta instead. Both branches read the
        // same result dataset.
        DataSetX updateModelDataSetX = resultDataSetX.filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.COLLECT.getLongCode()))
                .map(new BasicResultMapFunction(resultDataSetX.getRowMeta(), derivationBusinessDTO.getUpdateModelRowMeta()));

        Output updateModelDbOutput = derivationBusinessDTO.getUpdateModelDbOutput();
        updateModelDataSetX.output(updateModelDbOutput);

        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService process SESSION end!");
    }

    /**
     * Returns the dataset whose rows carry the collectstatus column that process splits, or null
     * for a mode not handled by the switch. If getDerivationTypeEnum returns null, the switch
     * throws NullPointerException before default is reached.
     */
    private DataSetX pretreatmentDetailData(JobSession jobSession, DerivationBusinessDTO derivationBusinessDTO, DerivationJobDTO derivationJobDTO) {
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = derivationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = derivationBusinessDTO.getLogConfigDTO();

        DataSetX summaryDataSetX = jobSession.fromInput(derivationJobDTO.getSenderOrmInputs());
        //过滤普通度量为空的数据
        DataSetX summaryResultDataSetX = summaryDataSetX.filter(new DerivationEmptyFilterFunction(summaryDataSetX.getRowMeta(),
                derivationBusinessDTO.getOrdinaryMeasureNumberList()));

        String derivationMode = derivationRuleConfigDTO.getDerivationMode();
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_TABLE:
            case DERIVATION_MAPPING_RELATIONSHIP:
                // Both mapping modes read receiver data. Only mapping-table mode also joins
                // dimension data onto it, inside processReceiverDataSetX.
                DataSetX otherDataSetX = processReceiverDataSetX(jobSession, derivationBusinessDTO, derivationJobDTO);
                DataSetX otherResultDataSetX = otherDataSetX
                        .map(new DerivationOtherMapFunction(otherDataSetX.getRowMeta(),
                                derivationBusinessDTO.getOtherRowMeta(),
                                derivationRuleConfigDTO.getDerivationMode(),
                                derivationRuleConfigDTO.getTargetFieldToMTargetFieldMap()));

                // Filtered sender rows and mapped receiver rows are grouped on key fields. The
                // function gets the log ids, the model dimension and measure lists, and the target
                // field maps it uses to build result rows.
                CoGroupDataSetX coGroupDataSetX = summaryResultDataSetX.coGroup(otherResultDataSetX,
                        new DerivationDetailCoGroupFunction(summaryResultDataSetX.getRowMeta(), otherResultDataSetX.getRowMeta(),
                                logConfigDTO.getExecutorLog().getLogId(), logConfigDTO.getExecutorLog().getRuleExecutionLogId(),
                                modelConfigDTO.getModelHashDimensionNumberList(), modelConfigDTO.getModelMeasureNumberList(),
                                derivationBusinessDTO.getOrdinaryMeasureNumberList(), derivationRuleConfigDTO.getTargetFieldMap(),
                                derivationRuleConfigDTO.getTargetFieldDVMap(), modelConfigDTO.getModelDetailEntityNumber(),
                                derivationRuleConfigDTO.getDerivationRule().getEntrySeqField(),
                                derivationRuleConfigDTO.getDerivationMode(), derivationBusinessDTO.getOrdCalMeaMappingMap()));

                // Each source field map entry adds one key pair: the entry key is passed as the
                // sender-side field and the value as the receiver-side field.
                for (Map.Entry<String, String> entry : derivationRuleConfigDTO.getSourceFieldMap().entrySet()) {
                    coGroupDataSetX.on(entry.getKey(), entry.getValue());
                }

                return coGroupDataSetX;
            // Custom mode never reads receiver data. Each sender row may yield several rows,
            // driven by the custom entry count and the custom dimension and entry maps.
            case DERIVATION_CUSTOM:
                return summaryResultDataSetX.flatMap(new DerivationCustomFlatMapFunction(summaryResultDataSetX.getRowMeta(),
                        logConfigDTO.getExecutorLog().getLogId(), logConfigDTO.getExecutorLog().getRuleExecutionLogId(),
                        modelConfigDTO.getModelMeasureNumberList(), modelConfigDTO.getModelHashDimensionNumberList(),
                        derivationBusinessDTO.getOrdinaryMeasureNumberList(), derivationBusinessDTO.getOrdCalMeaMappingMap(),
                        derivationRuleConfigDTO.getCustomEntryCount(), derivationRuleConfigDTO.getCustomDimMap(), derivationRuleConfigDTO.getCustomEntryMap()));
            default:
                return null;
        }
    }

    /**
     * Reads the receiver input. In mapping-table mode with a non-empty dimension input array, it
     * left-joins one dimension dataset per target field, so receiver rows are kept even when no
     * dimension row matches. In every other case the receiver dataset is returned unchanged.
     */
    private DataSetX processReceiverDataSetX(JobSession jobSession, DerivationBusinessDTO derivationBusinessDTO, DerivationJobDTO derivationJobDTO) {
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        String derivationMode = derivationRuleConfigDTO.getDerivationMode();
        DataSetX receiverDataSetX = jobSession.fromInput(derivationJobDTO.getReceiverOrmInput());
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        if (derivationTypeEnum == DerivationTypeEnum.DERIVATION_MAPPING_TABLE) {
            Map<String, String> targetFieldToMTargetFieldMap = derivationRuleConfigDTO.getTargetFieldToMTargetFieldMap();
            OrmInput[] dimensionOrmInput = derivationJobDTO.getDimensionOrmInput();
            if (dimensionOrmInput != null && dimensionOrmInput.length > 0) {
                // index pairs the map's iteration order with positions in dimensionOrmInput. The
                // array must follow the map's order and have at least one slot per entry, or the
                // lookup throws ArrayIndexOutOfBoundsException.
                int index = 0;
                Set<Map.Entry<String, String>> entrySet = targetFieldToMTargetFieldMap.entrySet();
                DataSetX tempDataSetX = receiverDataSetX;
                for (Map.Entry<String, String> targetFieldToMTargetFieldEntry : entrySet) {
                    String targetField = targetFieldToMTargetFieldEntry.getKey();
                    String mTargetField = targetFieldToMTargetFieldEntry.getValue();
                    String mTargetFieldFormat = FieldUtil.otherFormat(mTargetField);
                    String targetFieldFormat = FieldUtil.dimFormat(targetField);
                    OrmInput ormInput = dimensionOrmInput[index];
                    // A null slot skips the join for that field, but index still advances below,
                    // so later fields stay aligned with their inputs.
                    if(ormInput != null){
                        DataSetX dimDataSetX = jobSession.fromInput(ormInput);
                        // Joins chain on the previous result: with two fields, the receiver is
                        // joined to the first dimension, then that result to the second. The left
                        // key is the otherFormat of the mapped target field, and the right key is
                        // the dimFormat of the target field.
                        tempDataSetX = tempDataSetX.leftJoin(dimDataSetX).on(mTargetFieldFormat, targetFieldFormat);
                    }
                    index++;
                }
                return tempDataSetX;
            }
        }
        return receiverDataSetX;
    }
}
