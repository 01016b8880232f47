/*
 * Registers analysis-model tasks and reports sub-task progress to the TaskManagementService of app
 * "faf" in cloud "macc". Each method builds an ordered parameter map, serializes it to JSON, logs
 * it, dispatches it, then logs and returns the untouched result. registerTask creates the parent
 * task. registerSubTask and updateSubTask both call the remote "updateTaskStatus" operation: the
 * first identifies the sub-task by request, org and period plus a uuid, the second by task and
 * sub-task ids. The class holds no state between calls and enforces no call order.
 */
package kd.fi.pa.engine.mservice;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class TaskInstMService {

  private static final Log logger = LogFactory.getLog(TaskInstMService.class);

  /**
   * The class only offers static helpers, so it is never instantiated.
   */
  private TaskInstMService() {
    // 私有
  }

  public static GenericServiceResult<String> registerTask(Long analysisModelId, Long requestId, List<Map<String, String>> orgPeriodList, Long creatorId, boolean force, String businessKey, String businessInfo, String taskExecType) {
    // LinkedHashMap keeps insertion order, so the JSON keys appear in the order they are put here.
    Map<String, Object> params = new LinkedHashMap<>();
    params.put("cloudId", "macc");
    params.put("appId", "pa");
    params.put("taskType", "2");
    // Concatenating with "" turns a Long into text, for example 1001L becomes "1001"; a null Long
    // becomes the text "null" instead of throwing.
    params.put("anaModelId", analysisModelId + ""); // 注册器 模型本身id
    params.put("requestId", requestId +""); // 注册器 请求id
    // The list is stored as-is and serialized as a JSON array of objects, each with its own org
    // and period entries.
    params.put("orgPeriodIds", orgPeriodList); // [ { orgid:123456 ; periodid: 4455} {orgid:12345566;periodid=66} ，{，，} ]
    params.put("creatorId", creatorId + "");  // 注册器 当前用户id
    params.put("force", force);  // true 强制停止 、 false 不用强制停止
    params.put("businessKey", businessKey);  // 注册用于防并发的key
    params.put("businessInfo",businessInfo);  //  业务信息

    params.put("taskExecType",taskExecType); // 执行任务
    logger.info(String.format("[FI-PA] TaskInstMService TaskManagementService registerTask param is %s", SerializationUtils.toJsonString(params)));
    // The service receives one JSON string rather than the map. The returned Object is cast to
    // GenericServiceResult without a type check.
    GenericServiceResult<String> result = (GenericServiceResult<String>) DispatchServiceHelper.invokeBizService("macc", "faf", "TaskManagementService", "registerTask", SerializationUtils.toJsonString(params));
    logger.info(String.format("[FI-PA] TaskInstMService TaskManagementService registerTask result is %s", SerializationUtils.toJsonString(result)));
    return result;
  }
  /**
   * 登记子任务
   *
   * @param subTaskIndex  子任务序号
   * @param subTaskCount  子任务总数量
   * @param requestId     请求id
   * @param orgId         组织id
   * @param periodId      期间id
   * @param uuid          子任务唯一标识
   * @param subTaskName   子任务名称
   * @param subTaskStatus 子任务状态
   * @return 服务调用结果
   */
  public static GenericServiceResult<String> registerSubTask(int subTaskIndex, int subTaskCount, Long requestId, Long orgId, Long periodId, String uuid, String subTaskName, String subTaskStatus) {
    Map<String, Object> params = new LinkedHashMap<>();
    // Index and count go out as JSON numbers, while the ids below are sent as strings.
    params.put("subTaskIndex", subTaskIndex);  // 总任务 index tasktotal taskindex
    params.put("subTaskCount", subTaskCount);  // 总任务个数
    params.put("requestId", requestId + "");
    params.put("orgId", orgId + "");
    params.put("periodId", periodId + "");
    params.put("uuid", uuid);
    params.put("subTaskName", subTaskName);
    params.put("subTaskStatus", subTaskStatus);
    logger.info(String.format("[FI-PA] TaskInstMService TaskManagementService updateTaskStatus param is %s", SerializationUtils.toJsonString(params)));
    // Registration of a sub-task goes through the same remote operation that updateSubTask uses;
    // the two differ only in which keys they send.
    GenericServiceResult<String> result = (GenericServiceResult<String>) DispatchServiceHelper.invokeBizService("macc", "faf", "TaskManagementService", "updateTaskStatus", SerializationUtils.toJsonString(params));
    logger.info(String.format("[FI-PA] TaskInstMService TaskManagementService updateTaskStatus result is %s", SerializationUtils.toJsonString(result)));
    return result;
  }

  public static GenericServiceResult<String> updateSubTask(int subTaskIndex, int subTaskCount, Long taskId, Long subTaskId, String subTaskStatus, String subTaskComment) {
    Map<String, Object> params = new LinkedHashMap<>();
    params.put("subTaskIndex", subTaskIndex);  // 总任务 index tasktotal taskindex
    params.put("subTaskCount", subTaskCount);  // 总任务个数
    // Unlike registerSubTask, these ids are put as Long values, so they serialize as JSON numbers
    // (or null), not strings.
    params.put("taskId", taskId);
    params.put("subTaskId", subTaskId);
    params.put("subTaskStatus", subTaskStatus);
    params.put("subTaskComment", subTaskComment);
    logger.info(String.format("[FI-PA] TaskInstMService TaskManagementService updateTaskStatus param is %s", SerializationUtils.toJsonString(params)));
    GenericServiceResult<String> result = (GenericServiceResult<String>) DispatchServiceHelper.invokeBizService("macc", "faf", "TaskManagementService", "updateTaskStatus", SerializationUtils.toJsonString(params));
    logger.info(String.format("[FI-PA] TaskInstMService TaskManagementService updateTaskStatus result is %s", SerializationUtils.toJsonString(result)));
    return result;
  }



}
