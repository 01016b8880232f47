// Stand-in for the host platform: the task management service of another application, kept in memory.
package kd.bos.host;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.service.GenericServiceResult;

public class TaskManagementService {

    // Sub-task status codes that end a sub-task (SubTaskInstStatusEnum DONE and FAILED).
    private static final String SUB_DONE = "2";
    private static final String SUB_FAILED = "3";

    private final Map<Long, Task> tasks = new HashMap<>();
    private final Map<String, Task> tasksByRequest = new HashMap<>();
    private long nextId = 1L;

    private static class Task {
        final long id;
        final String businessKey;
        final String businessInfo;
        final Set<String> orgPeriods;
        final Map<Long, Map<String, Object>> subTasks = new LinkedHashMap<>();
        String state = "running";

        Task(long id, String businessKey, String businessInfo, Set<String> orgPeriods) {
            this.id = id;
            this.businessKey = businessKey;
            this.businessInfo = businessInfo;
            this.orgPeriods = orgPeriods;
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized GenericServiceResult<String> registerTask(String json) {
        Map<String, Object> params = SerializationUtils.fromJsonString(json, Map.class);
        String businessKey = (String) params.get("businessKey");
        Set<String> orgPeriods = new HashSet<>();
        for (Map<String, Object> pair : (List<Map<String, Object>>) params.get("orgPeriodIds")) {
            orgPeriods.add(pair.get("orgId") + "/" + pair.get("periodId"));
        }
        Task same = null;
        for (Task task : tasks.values()) {
            if (!"running".equals(task.state)) {
                continue;
            }
            if (Objects.equals(task.businessKey, businessKey)) {
                same = task;
            } else if (!Collections.disjoint(task.orgPeriods, orgPeriods)) {
                return GenericServiceResult.fail("401", String.format(
                        "Task \"%s\" is running on the same organization and period, please try later.", task.businessInfo));
            }
        }
        if (same != null) {
            if (!Boolean.TRUE.equals(params.get("force"))) {
                return GenericServiceResult.fail("201", String.format(
                        "Task \"%s\" is already running. Stop it and run again?", same.businessInfo));
            }
            same.state = "ended";
        }
        Task task = new Task(nextId++, businessKey, (String) params.get("businessInfo"), orgPeriods);
        tasks.put(task.id, task);
        tasksByRequest.put(String.valueOf(params.get("requestId")), task);
        return GenericServiceResult.success(String.valueOf(task.id));
    }

    /**
     * With a uuid registers a sub-task of the request's task; with a subTaskId updates that sub-task.
     */
    @SuppressWarnings("unchecked")
    public synchronized GenericServiceResult<String> updateTaskStatus(String json) {
        Map<String, Object> params = SerializationUtils.fromJsonString(json, Map.class);
        if (params.get("uuid") != null) {
            Task task = tasksByRequest.get(String.valueOf(params.get("requestId")));
            if (task == null) {
                return GenericServiceResult.fail("404", "No task registered for request " + params.get("requestId"));
            }
            long subTaskId = nextId++;
            task.subTasks.put(subTaskId, params);
            Map<String, Long> ids = new LinkedHashMap<>();
            ids.put("taskId", task.id);
            ids.put("subTaskId", subTaskId);
            return GenericServiceResult.success(SerializationUtils.toJsonString(ids));
        }
        Task task = tasks.get((Long) params.get("taskId"));
        Map<String, Object> subTask = task == null ? null : task.subTasks.get((Long) params.get("subTaskId"));
        if (subTask == null) {
            return GenericServiceResult.fail("404", "No sub-task " + params.get("subTaskId") + " of task " + params.get("taskId"));
        }
        subTask.put("subTaskStatus", params.get("subTaskStatus"));
        subTask.put("subTaskComment", params.get("subTaskComment"));
        // A failed step stops the run, so its later sub-tasks never report: a failure ends the task at once.
        boolean ended = SUB_FAILED.equals(params.get("subTaskStatus"))
                || task.subTasks.values().stream().allMatch(each -> SUB_DONE.equals(each.get("subTaskStatus")));
        if (ended && "running".equals(task.state)) {
            task.state = "ended";
        }
        return GenericServiceResult.success(null);
    }
}
