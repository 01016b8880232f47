/*
 * Runs an incremental summary of an analysis model on the AlgoX engine. Unused detail rows for the
 * current organization and period are summed into summary rows: new summaries are inserted,
 * existing ones are updated, and the detail rows that were consumed are written back. Before the
 * dataflow is defined, empty dimhash values are filled with direct batch SQL. The detail dimhashes
 * are then scanned to pick a mode. In one mode, summary rows are tagged with a fresh import batch
 * id. In the other, a Bloom filter and bit sets are kept in thread-locals, and later steps read
 * them to prune summary rows and to settle some details at once. When calculated measures exist
 * over bd_period, summaries across the expanded period range are merged and regrouped by period
 * year. Nothing runs in the engine until the session is committed.
 */
package kd.fi.pa.enginealgox.service;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.calculate.CalculateSumGroupReduceFunction;
import kd.fi.pa.enginealgox.func.summary.DimhashFilterFunction;
import kd.fi.pa.enginealgox.func.summary.ImmediateSumCalDetailFlatMapFunction;
import kd.fi.pa.enginealgox.func.summary.SummarySumCoCroupFunction;
import kd.fi.pa.enginealgox.model.business.SummaryCalculateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.utils.AnalysisModelHashUtil;
import kd.fi.pa.utils.ShardingUtil;

public class SummaryCalculateAlgoXService {

    private static final Log logger = LogFactory.getLog(SummaryCalculateAlgoXService.class);

    /**
     * Used as the algo key of every OrmInput this class builds.
     */
    private static final String ALGO_KEY = SummaryCalculateAlgoXService.class.getName();

    /**
     * Bloom filter holding every valid detail dimhash of the current run. It is published only
     * when summary rows are not tagged, and is read to drop summary rows that cannot match any
     * detail.
     */
    private static final ThreadLocal<BloomFilter<String>> detailBloomFilterTL = new ThreadLocal<>();

    /**
     * Bit positions that were reached by a second detail row in this run. Published together with
     * the Bloom filter.
     */
    private static final ThreadLocal<BitSet> detailDuplicateBitSetTL = new ThreadLocal<>();

    /**
     * Bit positions of summary rows that the detail Bloom filter reports as possibly present.
     * Filled only in the untagged mode.
     */
    private static final ThreadLocal<BitSet> summaryBitSetTL = new ThreadLocal<>();


    public void execute(ConfigDTOManager configDTOManager, String taskUUID, String taskName) {
        logger.info("[FI-PA] AlgoXExecute SummaryCalculateAlgoXService execute begin!");
        execute(new SummaryCalculateBusinessDTO(configDTOManager), taskUUID, taskName);
        logger.info("[FI-PA] AlgoXExecute SummaryCalculateAlgoXService execute end!");

    }

    /**
     * Every dataset and output is defined on the session first. The commit call is given a limit
     * of one day.
     */
    private void execute(SummaryCalculateBusinessDTO summaryCalculateDTO, String taskUUID, String taskName) {
        // 创建引擎会话，JobSession可以类比SparkSession
        JobSession jobSession = AlgoX.createSession(taskName, taskUUID);

        // Defines the whole graph, including all of its database outputs, before the commit below.
        summaryCalculateProcess(jobSession, summaryCalculateDTO);

        // 有图引擎的数据需要一个提交动作，才会让上面定义的图执行起来
        jobSession.commit(1, TimeUnit.DAYS);
    }

    private void summaryCalculateProcess(JobSession jobSession, SummaryCalculateBusinessDTO summaryCalculateDTO) {
        // Operation status is unused, plus the organization and the single current period with no
        // expansion. The same filter is reused by the dimhash fill, by the tagging scan and by the
        // detail OrmInputs, so all three see the same rows.
        QFilter modelDetailFilter = buildModelDetailQFilter(summaryCalculateDTO);
        // 填充明细的dimhash,如果维度为空,需要警告
        fillModelDimHash(summaryCalculateDTO, modelDetailFilter, true);

        // 填充汇总的dimhash
        if (checkMustCalculate(summaryCalculateDTO)) {
            // 需要计算指标的特殊处理
            fillModelDimHash(summaryCalculateDTO, buildOrgPeriodQFilter(summaryCalculateDTO, true, false), false);
        } else {
            // Without calculated measures, only the organization and the current period are
            // filled. The calculated branch above expands the period range, and its third argument
            // false keeps the current period inside that range.
            fillModelDimHash(summaryCalculateDTO, buildOrgPeriodQFilter(summaryCalculateDTO, false, false), false);
        }

        try {
            // Returns the new import batch id when summary rows were tagged. Otherwise it returns
            // an empty string, and in that case the thread-local filters may have been filled for
            // the steps below.
            String summaryTagId = tagIncrementSummaryData(summaryCalculateDTO, modelDetailFilter);
            //dbstatus 1为insert,2为update
            DataSetX incrementSummaryDataSetX = summaryIncrementData(jobSession, summaryCalculateDTO, modelDetailFilter, summaryTagId);

            // 需要计算指标的特殊处理，需要判断汇总表当期是否存在数据
            if (checkMustCalculate(summaryCalculateDTO) && hadPreviousSummaryData(summaryCalculateDTO, summaryTagId)) {
                // 查询展开期间内已存在的汇总数据
                OrmInput[] previousSummaryOrmInputs = buildModelSummaryOrmInput(summaryCalculateDTO, summaryTagId, true);
                DataSetX previousSummaryDataSetX = jobSession.fromInput(previousSummaryOrmInputs);
                // Present only in the untagged mode. In the tagged mode the importbatch condition
                // already narrows the previous summaries.
                BloomFilter<String> detailBloomFilter = detailBloomFilterTL.get();
                if (detailBloomFilter != null) {
                    previousSummaryDataSetX =
                            previousSummaryDataSetX.filter(new DimhashFilterFunction(previousSummaryDataSetX.getRowMeta(), detailBloomFilter));
                }
                // Gives the previous rows a dbstatus column holding PREVIOUS_FLAG, so both inputs
                // of the union in calculateIncrementSummaryData carry that field.
                previousSummaryDataSetX =
                        previousSummaryDataSetX.addFields(new Field[] {new Field(BusinessAlgoXConstant.FIELD_DB_STATUS, DataType.LongType)}, new Object[] {BusinessAlgoXConstant.PREVIOUS_FLAG});
                incrementSummaryDataSetX =
                        calculateIncrementSummaryData(jobSession, summaryCalculateDTO, incrementSummaryDataSetX, previousSummaryDataSetX);
            }
            // Keeps only rows whose collectstatus is 1, then routes them by dbstatus to the insert
            // or the update output.
            outputIncrementSummaryData(summaryCalculateDTO, incrementSummaryDataSetX);
        } finally {
            // The three thread-locals must be cleared here. A later run on the same thread that
            // takes the tagged path never sets them, so summaryIncrementData would otherwise read
            // stale filters left over from this run.
            detailBloomFilterTL.remove();
            detailDuplicateBitSetTL.remove();
            summaryBitSetTL.remove();
        }
    }

    /**
     * 当期是否存在摘要数据
     *
     * @param summaryCalculateDTO
     * @param summaryTagId
     * @return
     */
    private boolean hadPreviousSummaryData(SummaryCalculateBusinessDTO summaryCalculateDTO, String summaryTagId) {
        // 未打标记的情况，默认已存在摘要
        if (StringUtils.isEmpty(summaryTagId)) {
            // An empty tag means no tagging took place. In that case the previous summaries are
            // loaded anyway, filtered only by the Bloom filter when one exists.
            return true;
        }
        String summaryEntityNumber = summaryCalculateDTO.getModelConfigDTO().getModelEntityNumber();
        // The two-argument overload expands the period range and drops the current period. The
        // count therefore covers only rows in the other periods of that range that carry this
        // run's tag.
        QFilter orgPeriodQFilter = buildOrgPeriodQFilter(summaryCalculateDTO, true);
        orgPeriodQFilter.and("importbatch", "=", summaryTagId);
        // 查询此矩阵明细汇总后的摘要
        return ORM.create().count("countSummaryModel", summaryEntityNumber, new QFilter[] {orgPeriodQFilter}) > 0;
    }

    private void fillModelDimHash(SummaryCalculateBusinessDTO summaryCalculateDTO, QFilter modelFilter, boolean isDetail) {
        // Models without a dimhash column skip the filling step. They also skip tagging and the
        // bit-set pruning later on.
        if (!summaryCalculateDTO.isModelContainsDimHash()) {
            // 无维度hash值直接返回
            return;
        }
        long startTime = System.currentTimeMillis();
        String entityName = null;
        // The SQL statement comes from the DTO and targets either the detail table or the summary
        // table. Each parameter row is the new hash first, then the row id.
        String updateSql = summaryCalculateDTO.getUpdateDimHashSql(isDetail);
        if (isDetail) {
            entityName = summaryCalculateDTO.getModelConfigDTO().getModelDetailEntityNumber();
        } else {
            entityName = summaryCalculateDTO.getModelConfigDTO().getModelEntityNumber();
        }
        // Example: 12,000 rows with an empty hash give two batches of 5,000 inside the loop,
        // followed by 2,000 rows in the tail batch after it.
        int batchSize = 5000;
        List<Object[]> params = new ArrayList<>(batchSize);
        List<String> modelHashDimensionNumberList = summaryCalculateDTO.getModelConfigDTO().getModelHashDimensionNumberList();
        // A single space marks a row whose hash has not been computed yet. Only those rows are
        // read and rewritten.
        QFilter dimhashEmptyFilter = new QFilter("dimhash", "=", " ");
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryEmptyDimHash", entityName, "id," + String.join(",", modelHashDimensionNumberList),
            new QFilter[] {modelFilter, dimhashEmptyFilter}, null)) {
            for (Row row : ds) {
                // 批量更新对应id的维度hash
                params.add(new Object[] {AnalysisModelHashUtil.calculateDimHash(row, modelHashDimensionNumberList), row.getLong("id")});
                // executeBatchDB clears the list after running it. The size therefore drops back
                // to zero, and the next batch collects into the same list.
                if (params.size() == batchSize) {
                    // 对于没有维度数据的，打印warn日志
                    logger.warn("[FI-PA] model {} data's dimhash is empty, warning", entityName);
                    executeBatchDB(updateSql, params);
                }
            }
        }
        // Writes the last partial batch, which may hold anywhere from 1 to 4,999 rows.
        if (params.size() > 0) {
            // 更新剩余不满一批的记录
            logger.warn("[FI-PA] model {} data's dimhash is empty, warning", entityName);
            executeBatchDB(updateSql, params);
        }
        long costTime = System.currentTimeMillis() - startTime;
        // Timing is logged only when the step takes more than one second. The same rule applies to
        // the other timed steps in this class.
        if (costTime > 1000L) {
            logger.info("[FI-PA] fill model {} dimhash cost {}ms", entityName, costTime);
        }
    }

    /**
     * Reads every period of the DTO's period type, split into parallel OrmInputs. The id column is
     * renamed periodid so it can be joined against the model's period dimension.
     */
    private OrmInput[] buildPeriodInputs(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        Long periodTypeId = summaryCalculateDTO.getPeriodTypeId();
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        int parallel = summaryCalculateDTO.getModelConfigDTO().getOrmInputParallelism();
        QFilter[] parallelQFilters = ModelUtil.parallelQFilters(parallel, new QFilter[] {periodTypeFilter});
        // 期间OrmInput
        List<OrmInput> ormInputList = new ArrayList<>(parallelQFilters.length);
        for (QFilter qFilter : parallelQFilters) {
            ormInputList.add(new OrmInput(ALGO_KEY, "bd_period", "id periodid,periodnumber,periodyear,periodquarter", qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[0]);
    }

    /**
     * Replaces each element equal to the current field and keeps the order. Example: [org, period,
     * account] with period replaced by periodyear gives [org, periodyear, account].
     */
    private String[] processGroupFields(List<String> groupFields, String currentGroupField, String replaceGroupField) {
        return groupFields.stream().map(s -> {
            if(s.equals(currentGroupField)){
                return replaceGroupField;
            }
            return s;
        }).toArray(String[]::new);
    }

    /**
     * 标记增量数据
     * 需要处理是否需要标记的逻辑,标记根据明细的dimhash对所有摘要维度都为明细匹配数据的摘要数据
     * 这里需要考虑性能问题
     * 这里需要考虑过滤不需要的数据
     *
     * @param dto
     * @param modelDetailFilter 处理之后的传入
     */
    private String tagIncrementSummaryData(SummaryCalculateBusinessDTO dto, QFilter modelDetailFilter) {
        if (!dto.isModelContainsDimHash()) {
            // 不存在维度hash字段的情况，不做增量汇总的处理
            return "";
        }
        // 判断是否需要标记摘要数据
        Pair<Boolean, Set<String>> analysisResult = shouldTagIncrementSummaryData(dto, modelDetailFilter);
        // False when the summary entity is sharded or the details exceed the size limit. The
        // summary bit set is then built instead, and an empty tag is returned.
        if (!analysisResult.getKey()) {
            // 不进行打标记，明细过多或为分片实体
            // 填充摘要的bitSet，进行黑名单判断
            buildIncrementSummaryDataBitSet(dto);
            return "";
        }
        // Only the first 100,000 detail hashes were collected, and this path is taken only when
        // the count stayed within that limit.
        return tagIncrementSummaryDataByDimhash(dto, analysisResult.getValue());
    }

    /**
     * 是否需要标记增量数据,条件有限制明细过多,分片实体
     * 此方法也计算并维护了明细的黑白名单
     * 此方法同时也判断是否存在无效维度
     *
     * @param dto
     * @param modelDetailFilter 处理之后的传入
     * @return 判断结果和待更新的明细dimhash集合
     */
    private Pair<Boolean, Set<String>> shouldTagIncrementSummaryData(SummaryCalculateBusinessDTO dto, QFilter modelDetailFilter) {
        // Reads the detail dimhash column once. From that single scan it fills the tag set, the
        // Bloom filter and both bit sets, and it aborts on the first invalid hash.
        long startTime = System.currentTimeMillis();
        boolean shouldTagSummary = true;
        // 分片实体不处理摘要标记
        String summaryEntityNumber = dto.getModelConfigDTO().getModelEntityNumber();
        if (ShardingUtil.isShardingEntity(summaryEntityNumber)) {
            shouldTagSummary = false;
        }
        // A sharded summary entity gets a limit of 0 and starts with the tagging flag already
        // false, so nothing is added to the set.
        int limitDetailSizeWhenTagSummary = shouldTagSummary ? 100_000 : 0;
        Set<String> dimhashSet = new HashSet<>(limitDetailSizeWhenTagSummary);
        // Sized for 10,000,000 insertions at a 1% false-positive rate. A Bloom filter has no false
        // negatives, so filtering on it never drops a summary row that truly matches a detail.
        BloomFilter<String> detailBloomFilter =
                BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), 10_000_000, 0.01);
        BitSet detailDuplicateBitSet = new BitSet(Integer.parseInt("FFFFFF", 16));
        // 使用bitset去重
        BitSet detailBitSet = new BitSet(Integer.parseInt("FFFFFF", 16));
        String detailEntityNumber = dto.getModelConfigDTO().getModelDetailEntityNumber();
        long detailCount = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryDetailModelDimhash", detailEntityNumber, "dimhash",
            new QFilter[] {modelDetailFilter}, null)) {
            for (Row row : ds) {
                // 只查询了维度字段,依次放入布隆过滤器和set
                String dimhash = row.getString("dimhash");
                // A single invalid detail hash throws and stops the whole run. This happens before
                // any tagging or graph definition.
                if (!AnalysisModelHashUtil.isValidDimhash(dimhash)) {
                    // dimhash存在是否为空的判断，所以后续执行的地方不需要再进行判空
                    // 明细数据不存在维度hash或无效的直接抛异常中止摘要
                    throw new KDBizException(
                            String.format("detail model %s data's dimhash is empty or length is not equal to 16, stop summary", detailEntityNumber));
                }
                detailCount++;
                detailBloomFilter.put(dimhash);
                if (shouldTagSummary) {
                    // Example: the 100,000th detail is still added to the set. The 100,001st
                    // detail switches the mode off, and it never switches back on.
                    if (detailCount <= limitDetailSizeWhenTagSummary) {
                        dimhashSet.add(dimhash);
                    } else {
                        shouldTagSummary = false;
                        // 转为增量摘要hash模式
                    }
                }
                // 计算明细的黑名单对应的bitset
                int dimhashIntValue = AnalysisModelHashUtil.dimhashToIntValue(dimhash);
                // Example: for detail hashes A, B, A, the first A sets its bit in detailBitSet.
                // The second A then finds that bit set and marks it in the duplicate set.
                if (detailBitSet.get(dimhashIntValue)) {
                    detailDuplicateBitSet.set(dimhashIntValue);
                }
                detailBitSet.set(dimhashIntValue);
            }
        }
        // The filters are published only in the untagged mode. In the tagged mode they are simply
        // dropped.
        if (!shouldTagSummary) {
            detailBloomFilterTL.set(detailBloomFilter);
            detailDuplicateBitSetTL.set(detailDuplicateBitSet);
        }
        long costTime = System.currentTimeMillis() - startTime;
        if (costTime > 1000L) {
            logger.info("[FI-PA] build detail model {} data's dimhash bloomFilter cost {}ms, total detail count is {}", detailEntityNumber, costTime,
                detailCount);
        }
        // The caller uses the set only when the flag is true.
        return new Pair<>(shouldTagSummary, dimhashSet);
    }

    /**
     * 填充摘要数据bitSet
     *
     * @param dto
     */
    private void buildIncrementSummaryDataBitSet(SummaryCalculateBusinessDTO dto) {
        // Reached only in the untagged mode. By then shouldTagIncrementSummaryData has already
        // stored the Bloom filter read on the next lines.
        long startTime = System.currentTimeMillis();
        long summaryCount = 0;
        QFilter summaryOrgPeriodQFilter = null;
        // With calculated measures, the scan covers the expanded range including the current
        // period. Otherwise it covers the organization and the current period only.
        if (checkMustCalculate(dto)) {
            summaryOrgPeriodQFilter = buildOrgPeriodQFilter(dto, true, false);
        } else {
            summaryOrgPeriodQFilter = buildOrgPeriodQFilter(dto, false);
        }
        String summaryEntityNumber = dto.getModelConfigDTO().getModelEntityNumber();
        BloomFilter<String> detailBloomFilter = detailBloomFilterTL.get();
        BitSet summaryBitSet = new BitSet(Integer.parseInt("FFFFFF", 16));
        try (DataSet ds = QueryServiceHelper.queryDataSet("querySummaryModelDimhash", summaryEntityNumber, "dimhash",
            new QFilter[] {summaryOrgPeriodQFilter}, null)) {
            for (Row row : ds) {
                // 只查询了维度字段,放入bitSet
                String dimhash = row.getString("dimhash");
                if (!AnalysisModelHashUtil.isValidDimhash(dimhash)) {
                    // dimhash存在是否为空的判断，所以后续执行的地方不需要再进行判空
                    throw new KDBizException(
                            String.format("summary model %s data's dimhash is empty or length is not equal to 16, stop summary", summaryEntityNumber));
                }
                // 此汇总数据不存在对应的明细数据,不需要对此汇总数据进行黑名单判断
                if (!detailBloomFilter.mightContain(dimhash)) {
                    // A summary row whose hash no detail can share needs no check against the
                    // details. Bloom false positives only add extra bits to the set.
                    continue;
                }
                summaryCount++;
                int dimhashIntValue = AnalysisModelHashUtil.dimhashToIntValue(dimhash);
                // 计算汇总的黑名单bitset
                summaryBitSet.set(dimhashIntValue);
            }
        }
        // Read later, together with the duplicate bit set, by summaryIncrementData to decide which
        // details are summed at once.
        summaryBitSetTL.set(summaryBitSet);
        long costTime = System.currentTimeMillis() - startTime;
        if (costTime > 1000L) {
            logger.info("[FI-PA] build summary model {} data's dimhash bitSet cost {}ms, total summary count is {}", summaryEntityNumber, costTime,
                summaryCount);
        }
    }

    /**
     * 增量计算标记dimhashSet中存在的数据,通用性能较差，只用于明细增量条数较少的场景给摘要标记
     *
     * @param dto         汇总业务DTO
     * @param dimhashSet 需要标记的dimhash集合
     */
    private String tagIncrementSummaryDataByDimhash(SummaryCalculateBusinessDTO dto, Set<String> dimhashSet) {
        // Issues one UPDATE statement. It sets fimportbatch to a new id on every summary row in
        // the organization and period scope whose fdimhash is in the given set.
        long startTime = System.currentTimeMillis();
        String summaryEntityNumber = dto.getModelConfigDTO().getModelEntityNumber();
        QFilter summaryOrgPeriodQFilter = null;
        if (checkMustCalculate(dto)) {
            summaryOrgPeriodQFilter = buildOrgPeriodQFilter(dto, true, false);
        } else {
            summaryOrgPeriodQFilter = buildOrgPeriodQFilter(dto, false);
        }
        // A global id, so only rows touched by this run carry this tag value.
        String tagId = String.valueOf(DB.genGlobalLongId());
        List<Object[]> params = new ArrayList<>(dimhashSet.size());
        String orgFieldName = dto.getModelConfigDTO().getOrgDimNumber();
        String periodFieldName = dto.getModelConfigDTO().getPeriodDimNumber();
        // 处理下组织和期间是静态字段
        String updateSql = String.format("update %s set %s=? where %s and %s in (%s) ", dto.getModelConfigDTO().getModelTableNumber(), "fimportbatch",
            summaryOrgPeriodQFilter.toString().replaceAll(orgFieldName, "f" + orgFieldName).replaceAll(periodFieldName, "f" + periodFieldName), "fdimhash",
            "'" + String.join("','", dimhashSet) + "'");
        // A single parameter row, so the batch executes the statement exactly once.
        params.add(new Object[] {tagId});
        executeBatchDB(updateSql, params);
        long costTime = System.currentTimeMillis() - startTime;
        if (costTime > 1000L) {
            logger.info("[FI-PA] tag summary model {} data cost {}ms", summaryEntityNumber, costTime);
        }
        return tagId;
    }

    /**
     * 没满batchSize的数据也会一次批量插入,所以如果其它地方需要使用此批处理代码建议放入到父层中去使用，这里不做通用处理
     *
     * @param sql
     * @param params
     */
    private static void executeBatchDB(String sql, List<Object[]> params) {
        // Does nothing for an empty list. Callers rely on the list being cleared afterwards so
        // they can refill it.
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        // Every batch in this class is written through the fias route.
        DB.executeBatch(DBRoute.of("fias"), sql, params);
        params.clear();
    }

    /**
     * Builds the increment in four steps. The details are read, unique details are optionally
     * split off, the existing summaries of the current period are read, and then details and
     * summaries are co-grouped on every model dimension.
     */
    private DataSetX summaryIncrementData(JobSession jobSession, SummaryCalculateBusinessDTO summaryCalculateDTO, QFilter modelDetailFilter,
        String summaryTagId) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        // 本次增量计算明细OrmInput
        OrmInput[] modelDetailOrmInputs = buildModelDetailOrmInput(summaryCalculateDTO, modelDetailFilter);
        DataSetX modelDetailDataSetX = jobSession.fromInput(modelDetailOrmInputs);

        BitSet summaryBitSet = summaryBitSetTL.get();
        // Both sets are non-null only in the untagged mode, because the tagged mode never
        // publishes them.
        BitSet detailDuplicateBitSet = detailDuplicateBitSetTL.get();
        // 这里进行黑名单检查
        if (summaryBitSet != null && detailDuplicateBitSet != null) {
            // 明细中简单汇总的，直接计算后单值更新到明细中,
            modelDetailDataSetX = immediateSumCalDetailData(summaryBitSet, detailDuplicateBitSet, modelDetailDataSetX, summaryCalculateDTO);
        }

        // 当前期增量计算已存在的汇总OrmInput
        OrmInput[] modelSummaryOrmInputs = buildModelSummaryOrmInput(summaryCalculateDTO, summaryTagId, false);
        // The summary input uses the current period only, with isExpansion false. When a tag
        // exists, only the tagged rows are read.
        DataSetX modelSummaryDataSetX = jobSession.fromInput(modelSummaryOrmInputs);

        // 过滤掉明细中不存在的dimhash对应的汇总数据
        BloomFilter<String> detailBloomFilter = detailBloomFilterTL.get();
        // Drops summary rows whose hash cannot appear among the details before they reach the
        // co-group.
        if (detailBloomFilter != null) {
            modelSummaryDataSetX = modelSummaryDataSetX.filter(new DimhashFilterFunction(modelSummaryDataSetX.getRowMeta(), detailBloomFilter));
        }
        // 汇总数据与明细数据进行聚合计算
        CoGroupDataSetX coGroupDataSetX =
                modelSummaryDataSetX.coGroup(modelDetailDataSetX, new SummarySumCoCroupFunction(modelSummaryDataSetX.getRowMeta(), modelDetailDataSetX.getRowMeta(),
                    modelConfigDTO.getOrdinaryMeasureNumberList(), modelConfigDTO.getCalculateMeasureNumberList(), modelConfigDTO.getCalMeaMappingMap()));
        // Each on call adds one more key pair, so rows co-group only when all model dimensions are
        // equal.
        for (String number : modelConfigDTO.getModelDimensionNumberList()) {
            coGroupDataSetX = coGroupDataSetX.on(number, number);
        }
        // 需要将已经汇总的明细进行更新,collectstatus的值为0
        outputUpdateDetailData(summaryCalculateDTO, coGroupDataSetX);
        // Rows with collectstatus 0 were already routed to the detail update output. Rows with
        // collectstatus 1 carry the summary results, and summaryid is dropped from them.
        DataSetX incrementSummaryDataSetX = coGroupDataSetX.filter("collectstatus = 1");
        incrementSummaryDataSetX = incrementSummaryDataSetX.removeFields(new String[] {"summaryid"});
        return incrementSummaryDataSetX;
    }

    /**
     * 明细数据唯一性检查计算
     *
     * @param summaryBitSet
     * @param detailDuplicateBitSet
     * @param modelDetailDataSetX
     * @param summaryCalculateDTO
     * @return
     */
    private DataSetX immediateSumCalDetailData(BitSet summaryBitSet, BitSet detailDuplicateBitSet, DataSetX modelDetailDataSetX,
        SummaryCalculateBusinessDTO summaryCalculateDTO) {
        // Every detail starts with the flag set to NO. The flat map decides per row from the two
        // bit sets, and only rows it marks YES are written straight away.
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        modelDetailDataSetX = modelDetailDataSetX.addFields(new Field[] {new Field(BusinessAlgoXConstant.IMMEDIATE_SUM, DataType.IntegerType)}, new Object[] {BusinessAlgoXConstant.IMMEDIATE_SUM_NO});
        DataSetX summaryResultDataSetX =
                modelDetailDataSetX.flatMap(new ImmediateSumCalDetailFlatMapFunction(summaryBitSet, detailDuplicateBitSet, modelDetailDataSetX.getRowMeta(),
                    modelConfigDTO.getCalculateMeasureNumberList(), modelConfigDTO.getCalMeaMappingMap()));
        // 直接更新单值的明细进行摘要数据更新
        DataSetX immediateSummaryResultDataSetX = summaryResultDataSetX.filter(String.format("%s=%d", BusinessAlgoXConstant.IMMEDIATE_SUM, BusinessAlgoXConstant.IMMEDIATE_SUM_YES));
        // The same dataset feeds two outputs. The detail update keeps only collectstatus 0 rows,
        // and the summary output keeps only collectstatus 1 rows.
        outputUpdateDetailData(summaryCalculateDTO, immediateSummaryResultDataSetX);
        outputIncrementSummaryData(summaryCalculateDTO, immediateSummaryResultDataSetX);
        // Rows marked NO lose the flag column again, so they reach the co-group with the original
        // detail schema.
        return summaryResultDataSetX.filter(String.format("%s=%d", BusinessAlgoXConstant.IMMEDIATE_SUM, BusinessAlgoXConstant.IMMEDIATE_SUM_NO)).removeFields(new String[] {BusinessAlgoXConstant.IMMEDIATE_SUM});
    }

    /**
     * True only when the period source is bd_period and at least one calculated measure is
     * configured. It is evaluated and logged up to three times per run.
     */
    private boolean checkMustCalculate(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        String periodSourceNumber = summaryCalculateDTO.getPeriodSourceNumber();
        List<String> calMeaNumberList = summaryCalculateDTO.getModelConfigDTO().getCalculateMeasureNumberList();
        if (StringUtils.isEmpty(periodSourceNumber)) {
            return false;
        }
        if (!StringUtils.equals("bd_period", periodSourceNumber)) {
            return false;
        }
        if (calMeaNumberList == null || calMeaNumberList.isEmpty()) {
            return false;
        }
        logger.info("[FI-PA] AlgoXExecute CalculateAlgoXService check success!");
        return true;
    }

    /**
     * The increment and the previous summaries are unioned. Each row is then tagged with its
     * period's year and quarter and grouped on the model dimensions, with the period replaced by
     * periodyear, so that the calculated measures can be reduced per year.
     */
    private DataSetX calculateIncrementSummaryData(JobSession jobSession, SummaryCalculateBusinessDTO summaryCalculateDTO, DataSetX incrementSummaryDataSetX,
        DataSetX previousSummaryDataSetX) {
        // 合并汇总的结果和当期的汇总
        DataSetX totalSummaryDataSetX = incrementSummaryDataSetX.union(previousSummaryDataSetX);
        OrmInput[] periodOrmInputs = buildPeriodInputs(summaryCalculateDTO);
        DataSetX periodDataSetX = jobSession.fromInput(periodOrmInputs);
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        // A left join keeps rows whose period matches no period of this type. Their period columns
        // stay empty and they group together.
        DataSetX joinDataSetX = totalSummaryDataSetX.leftJoin(periodDataSetX).on(modelConfigDTO.getPeriodDimNumber(), "periodid")
            .select(totalSummaryDataSetX.getRowMeta().getFieldNames(), periodDataSetX.getRowMeta().getFieldNames());
        // Example: rows for the 3rd and 4th periods of the same year, with all other dimensions
        // equal, land in one group.
        return joinDataSetX
            .groupBy(
                // 按期间年替换期间进行分组
                processGroupFields(modelConfigDTO.getModelDimensionNumberList(), modelConfigDTO.getPeriodDimNumber(), "periodyear"))
            .reduceGroup(new CalculateSumGroupReduceFunction(joinDataSetX.getRowMeta(), modelConfigDTO.getCalculateMeasureNumberList(),
                modelConfigDTO.getCalMeaMappingMap(), modelConfigDTO.getCalAttrMappingMap()));
    }

    private void outputIncrementSummaryData(SummaryCalculateBusinessDTO summaryCalculateDTO, DataSetX incrementSummaryDataSetX) {
        incrementSummaryDataSetX = incrementSummaryDataSetX.filter("collectstatus = 1");
        // A negative index means dbstatus is absent. In that case every remaining row is treated
        // as an insert.
        if (incrementSummaryDataSetX.getRowMeta().getFieldIndex(BusinessAlgoXConstant.FIELD_DB_STATUS, false) >= 0) {
            // Rows with a dbstatus other than 1 or 2 are written by neither output.
            DataSetX addSumDataSetX = incrementSummaryDataSetX.filter("dbstatus = 1");
            DataSetX addSumResultDataSetX = addSumDataSetX.map(new BasicResultMapFunction(addSumDataSetX.getRowMeta(), summaryCalculateDTO.getInsertModelRowMeta()));
            DataSetX updateSumDataSetX = incrementSummaryDataSetX.filter("dbstatus = 2");
            DataSetX updateSumResultDataSetX =
                    updateSumDataSetX.map(new BasicResultMapFunction(updateSumDataSetX.getRowMeta(), summaryCalculateDTO.getUpdateModelRowMeta()));
            Output insertModelDbOutput = summaryCalculateDTO.getInsertModelDbOutput();
            Output updateModelDbOutput = summaryCalculateDTO.getUpdateModelDbOutput();
            addSumResultDataSetX.output(insertModelDbOutput);
            updateSumResultDataSetX.output(updateModelDbOutput);
        } else {
            DataSetX addSumResultDataSetX =
                    incrementSummaryDataSetX.map(new BasicResultMapFunction(incrementSummaryDataSetX.getRowMeta(), summaryCalculateDTO.getInsertModelRowMeta()));
            Output insertModelDbOutput = summaryCalculateDTO.getInsertModelDbOutput();
            addSumResultDataSetX.output(insertModelDbOutput);
        }
    }

    /**
     * 更新明细的数据
     *
     * @param summaryCalculateDTO
     * @param resultDataSetX
     */
    private void outputUpdateDetailData(SummaryCalculateBusinessDTO summaryCalculateDTO, DataSetX resultDataSetX) {
        // Only rows with collectstatus 0 are mapped to the detail update row layout.
        DataSetX detailDataSetX = resultDataSetX.filter("collectstatus = 0");
        DataSetX updateDetailResultDataSetX = detailDataSetX.map(new BasicResultMapFunction(detailDataSetX.getRowMeta(), summaryCalculateDTO.getUpdateModelDetailRowMeta()));
        Output updateModelDetailDbOutput = summaryCalculateDTO.getUpdateModelDetailDbOutput();
        updateDetailResultDataSetX.output(updateModelDetailDbOutput);
    }

    // region qfilter
    private QFilter buildModelDetailQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        // 状态是未使用
        QFilter qFilter = new QFilter("operationstatus", "=", OperationStatusEnum.UNUSED.getLongCode());
        // 构建组织期间条件
        QFilter orgPeriodQFilter = buildOrgPeriodQFilter(summaryCalculateDTO, false);
        // Both parts are combined with AND. This is the filter that summaryCalculateProcess reuses
        // for every detail read.
        return qFilter.and(orgPeriodQFilter);
    }

    /**
     * A receiver organization filter from an allocation rule takes precedence. Otherwise the
     * filter is the organization dimension equal to the org_field parameter.
     */
    private QFilter buildOrgQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        DynamicObject analysisModel = summaryCalculateDTO.getModelConfigDTO().getAnalysisModel();
        Map<String, Object> paramMap = summaryCalculateDTO.getLogConfigDTO().getParamMap();

        QFilter receiverOrgFilter = processRuleOrg(summaryCalculateDTO.getConfigDTOManager(), analysisModel, paramMap);
        if (receiverOrgFilter != null) {
            return receiverOrgFilter;
        }

        String orgDimNumber = summaryCalculateDTO.getModelConfigDTO().getOrgDimNumber();
        return new QFilter(orgDimNumber, "=", paramMap.get("org_field"));
    }

    /**
     * 构建期间过滤条件
     * 不展开期间:单个期间的qfilter条件
     * 展开期间：多个期间的qfilter条件
     * 展开期间(不包含当前期间)： 多个期间，不包含当前期间
     *
     * @param summaryCalculateDTO
     * @param isExpandPeriod
     * @param isExcludeCurrentPeriod
     * @return
     */
    private QFilter buildPeriodQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO, boolean isExpandPeriod, boolean isExcludeCurrentPeriod) {
        // Example: with expansion off and period p, the result is the period dimension in [p].
        Map<String, Object> paramMap = summaryCalculateDTO.getLogConfigDTO().getParamMap();
        // 获取期间维度的编码
        String periodDimNumber = summaryCalculateDTO.getModelConfigDTO().getPeriodDimNumber();
        Object periodId = paramMap.get("period");
        if (periodId == null) {
            // With no period parameter, this is an always-true filter, so the period is not
            // restricted.
            return new QFilter("1", "=", 1);
        }
        Object[] periodIdArray = getPeriodQFilterIds(summaryCalculateDTO, isExpandPeriod, isExcludeCurrentPeriod);
        if (periodIdArray.length > 0) {
            return new QFilter(periodDimNumber, "in", periodIdArray);
        }
        // When expansion leaves no ids, for example when only the current period was found and it
        // was excluded, this filter matches nothing.
        return new QFilter("1", "=", 0);
    }

    /**
     * 获取期间过滤条件的期间Id
     * 不展开期间:本身
     * 展开期间：期间对应的所有期间按年或者季度展开
     * 展开期间(不包含当前期间)： 期间对应的所有期间按年或者季度展开,并剔除当前期间
     *
     * @param summaryCalculateDTO
     * @param isExpandPeriod
     * @param isExcludeCurrentPeriod
     * @return
     */
    private Object[] getPeriodQFilterIds(SummaryCalculateBusinessDTO summaryCalculateDTO, boolean isExpandPeriod, boolean isExcludeCurrentPeriod) {
        // Example: if expansion returns [p1, p2, p3] and the current period is p3, excluding it
        // leaves [p1, p2].
        Map<String, Object> paramMap = summaryCalculateDTO.getLogConfigDTO().getParamMap();
        Object periodId = paramMap.get("period");
        List<Object> periodIdList = new ArrayList<>(16);
        if (isExpandPeriod) {
            periodIdList.addAll(expandPeriod(periodId, summaryCalculateDTO.getPeriodTypeId(), summaryCalculateDTO.getModelConfigDTO().getCalAttrMappingMap()));
            if (isExcludeCurrentPeriod) {
                periodIdList.remove(periodId);
            }
        } else {
            periodIdList.add(periodId);
        }
        return periodIdList.toArray(new Object[0]);
    }

    /**
     * 构建组织期间为条件的过滤条件,展开期间时不包含当前期间
     *
     * @param summaryCalculateDTO
     * @param isExpandPeriod
     * @return
     */
    private QFilter buildOrgPeriodQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO, boolean isExpandPeriod) {
        // When expansion is on, this overload always excludes the current period. When expansion
        // is off, the exclude flag has no effect.
        return buildOrgPeriodQFilter(summaryCalculateDTO, isExpandPeriod, true);
    }

    /**
     * 构建展开期间的组织期间为条件的过滤条件
     *
     * @param summaryCalculateDTO
     * @param isExpandPeriod         是否展开期间
     * @param isExcludeCurrentPeriod 展开期间时是否不包含当前期间
     * @return
     */
    private QFilter buildOrgPeriodQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO, boolean isExpandPeriod, boolean isExcludeCurrentPeriod) {
        QFilter orgQFilter = buildOrgQFilter(summaryCalculateDTO);
        QFilter periodQFilter = buildPeriodQFilter(summaryCalculateDTO, isExpandPeriod, isExcludeCurrentPeriod);
        return orgQFilter.and(periodQFilter);
    }
    // endregion

    // region OrmInput
    private OrmInput[] buildModelDetailOrmInput(SummaryCalculateBusinessDTO summaryCalculateDTO, QFilter modelDetailFilter) {
        // Reads the model's detail fields, minus the columns removed in processModelDetailFields.
        // The read is split into parallel inputs by ModelUtil.
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        String modelDetailEntityNumber = modelConfigDTO.getModelDetailEntityNumber();
        String fields = processModelDetailFields(modelConfigDTO);
        int parallel = summaryCalculateDTO.getModelConfigDTO().getOrmInputParallelism();
        QFilter[] parallelQFilters = ModelUtil.parallelQFilters(parallel, new QFilter[] {modelDetailFilter});
        // 增量计算明细OrmInput
        List<OrmInput> ormInputList = new ArrayList<>(parallelQFilters.length);
        for (QFilter qFilter : parallelQFilters) {
            ormInputList.add(new OrmInput(ALGO_KEY, modelDetailEntityNumber, fields, qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[0]);
    }

    /**
     * 构建摘要实体对应的input
     *
     * @param summaryCalculateDTO
     * @param isExpansion         期间是否展开
     * @return
     */
    private OrmInput[] buildModelSummaryOrmInput(SummaryCalculateBusinessDTO summaryCalculateDTO, String summaryTagId, boolean isExpansion) {
        // With expansion on, this reads the other periods of the expanded range, excluding the
        // current one. With expansion off, it reads the current period. In both cases only the
        // tagged rows are read when a tag is given.
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        String modelEntityNumber = modelConfigDTO.getModelEntityNumber();
        String fields = processModelSummaryFields(modelConfigDTO.getAnalysisModel());
        QFilter orgPeriodQFilter = buildOrgPeriodQFilter(summaryCalculateDTO, isExpansion);
        if (StringUtils.isNotBlank(summaryTagId)) {
            orgPeriodQFilter.and("importbatch", "=", summaryTagId);
        }
        int parallel = summaryCalculateDTO.getModelConfigDTO().getOrmInputParallelism();
        QFilter[] parallelQFilters = ModelUtil.parallelQFilters(parallel, new QFilter[] {orgPeriodQFilter});
        // 增量计算已存在的汇总OrmInput
        List<OrmInput> ormInputList = new ArrayList<>(parallelQFilters.length);
        for (QFilter qFilter : parallelQFilters) {
            ormInputList.add(new OrmInput(ALGO_KEY, modelEntityNumber, fields, qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[0]);
    }
    // endregion

    // region 特殊处理逻辑
    /**
     * 特殊逻辑处理：处理分摊规则的承接逻辑，根据承接方组织构建组织过滤条件
     *
     * @param configDTOManager
     * @param analysisModel
     * @param paramMap
     * @return
     */
    private QFilter processRuleOrg(ConfigDTOManager configDTOManager, DynamicObject analysisModel, Map<String, Object> paramMap) {
        // Returns null when there is no allocation config, when the model has no organization
        // dimension, or when no receiver entry uses that dimension's number. Otherwise the first
        // matching receiver entry decides the filter.
        AllocationRuleConfigDTO allocationRuleConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.ALLOCATION);
        if (allocationRuleConfigDTO != null) {
            AllocationRule allocationRule = allocationRuleConfigDTO.getAllocationRule();
            DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
            DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
            DynamicObject orgDynamicObject = dimensionEntry.stream().filter(dy -> StringUtils.equals(DimensionNecessityEnum.ORG.getCode(), dy.getString("necessity_dim"))).findFirst().orElse(null);
            if (orgDynamicObject != null) {
                String orgNumber = orgDynamicObject.getDynamicObject("dimension").getString("number");
                for (DynamicObject receiverDynamicObject : receiverEntry) {
                    if (StringUtils.equals(orgNumber, receiverDynamicObject.getDynamicObject("receivedimension").getString("number"))) {
                        String type = receiverDynamicObject.getString("receivedimtype");
                        String number = receiverDynamicObject.getDynamicObject("receivedimension").getString("number");
                        String receiveCondition = receiverDynamicObject.getString("comboreceive");
                        String idStr = receiverDynamicObject.getString("receivedimid");
                        String valueStr = receiverDynamicObject.getString("receivedimvalue");
                        String text = receiverDynamicObject.getString("receivedimensiontext_tag");
                        String value = "";
                        FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
                        // Only the IN and NOT_IN conditions pass a value built from the receiver
                        // entry. Every other condition gets an empty value.
                        if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
                            value = ModelUtil.getDimValue(type, text, idStr, valueStr);
                        }
                        QFilter receiverOrgFilter = ModelUtil.getDimQFilter(type, number, null, receiveCondition, value);
                        // 使用规则的话,带上当前组织的条件
                        QFilter orgFilter = PAExecutorHelper.processCommonFilter(null, number, paramMap.get("org_field"));
                        // The current organization is OR-ed in, so rows of the executing
                        // organization also pass the rule filter.
                        if (orgFilter != null) {
                            receiverOrgFilter = receiverOrgFilter.or(orgFilter);
                        }
                        return receiverOrgFilter;
                    }
                }
            }
        }
        return null;
    }

    //endregion

    // region fields
    /**
     * 获取需要查询的模型数据的字段集合，也即模型表的所有字段
     *
     * @param analysisModel
     * @return
     */
    private String processModelSummaryFields(DynamicObject analysisModel) {
        // The summary read takes every model field.
        List<String> fieldList = ModelUtil.getModelFieldList(analysisModel);
        return String.join(",", fieldList);
    }

    private String processModelDetailFields(AnalysisModelConfigDTO modelConfigDTO) {
        List<String> fieldList = ModelUtil.getModelDetailFieldList(modelConfigDTO.getAnalysisModel());
        // List.remove drops only the first equal entry, and does nothing when the field is absent.
        fieldList.remove("sourceformid");
        fieldList.remove("sourcebillid");
        fieldList.remove("execlogid");
        fieldList.remove("subexeclogid");
        fieldList.remove("execparentbillid");
        fieldList.remove("createstamp");
        return String.join(",", fieldList);
    }
    //endregion

    /**
     * 期间展开
     *
     * @param periodId          会计期间ID
     * @param periodTypeId      期间类型ID
     * @param calAttrMappingMap 指标属性、属性来源于的期间维度属性
     * @return 特殊期间ID集合
     */
    private List<Object> expandPeriod(Object periodId, Long periodTypeId, Map<String, String> calAttrMappingMap) {
        // The result is the periods of the same type that are not adjustment periods and have a
        // period number up to the current one. Within those, a period qualifies when it is the
        // current period, or, depending on the calculated attributes, it shares the current
        // period's year, or both its year and quarter.
        DynamicObject periodDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        Long maxPeriodNumber = periodDynamicObject.getLong("periodnumber");

        QFilter typeFilter = new QFilter("periodtype", "=", periodTypeId).and("isadjustperiod", "=", "0").and("periodnumber", "<=", maxPeriodNumber);
        QFilter aggFilter = new QFilter("id", "=", periodId);

        int year = 0;
        int quarter = 0;
        // Only the mapped period attributes matter here. When both year and quarter occur, year
        // wins in the branch below.
        for (String calMeaAttrNumber : calAttrMappingMap.values()) {
            if ("periodquarter".equals(calMeaAttrNumber)) {
                quarter = 1;
            } else if ("periodyear".equals(calMeaAttrNumber)) {
                year = 1;
            }
        }
        QFilter periodYearFilter = new QFilter("periodyear", "=", periodDynamicObject.getInt("periodyear"));
        QFilter orFilter = null;
        if (year == 1) {
            orFilter = periodYearFilter;
        } else if (quarter == 1) {
            QFilter periodQuarterFilter = new QFilter("periodquarter", "=", periodDynamicObject.getInt("periodquarter"));
            orFilter = periodYearFilter.and(periodQuarterFilter);
        }
        // With neither year nor quarter mapped, only the current period itself is returned.
        if (orFilter != null) {
            aggFilter = aggFilter.or(orFilter);
        }
        // Example: current period number 5 in year Y and quarter 2, with a quarter mapping. The
        // result is the non-adjustment periods of year Y and quarter 2 whose number is 5 or lower.
        Map<Object, DynamicObject> newPeriod = BusinessDataServiceHelper.loadFromCache("bd_period", new QFilter[] {typeFilter, aggFilter});
        // Returns primary keys, which getPeriodQFilterIds places in an IN condition.
        return newPeriod.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }

}
