// Stand-in for the maker's task engine (SchedulerBean): no registry serves it.
package com.adventnet.taskengine.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@link Scheduler} and the engine that runs it. The engine ({@link #startEngine()}, started by the host) polls
 * every {@value #POLL_MILLIS} ms for {@code Task_Input} rows whose SCHEDULE_TIME has come and whose ADMIN_STATUS is
 * 3 (enabled) or unset; 4 is disabled. For each it instantiates the {@code TaskEngine_Task.CLASS_NAME} class and
 * calls {@link Task#executeTask} on a worker thread (one run at a time per Task_Input row), recording
 * EXECUTION_START_TIME and EXECUTION_FINISH_TIME, then moves SCHEDULE_TIME to the schedule's next run later than both
 * the run's due time and now (SCHEDULE_TIME null when the schedule has no further run). A row that is more than
 * {@value #MISSED_AFTER_MILLIS} ms overdue and whose {@code Scheduled_Task.SKIP_MISSED_SCHEDULE} is true is not run,
 * only moved to its next run. Instances are stateless: the engine state is shared.
 */
public class SchedulerBean implements Scheduler {
    private static final Logger LOG = Logger.getLogger(SchedulerBean.class.getName());
    static final long POLL_MILLIS = 1000;
    static final long MISSED_AFTER_MILLIS = 60_000;
    private static final int ENABLED = 3;

    private static final Map<Long, Running> RUNNING = new ConcurrentHashMap<>();
    private static ScheduledExecutorService poller;
    private static ExecutorService workers;
    private static ClassLoader taskLoader;

    public SchedulerBean() {
    }

    @Override
    public void scheduleTask(String scheduleName, String taskName, DataObject taskInput) throws DataAccessException {
        Persistence p = PersistenceUtil.getPersistence();
        Long scheduleId = newestId(p, "Schedule", "SCHEDULE_NAME", scheduleName, "SCHEDULE_ID");
        Long taskId = newestId(p, "TaskEngine_Task", "TASK_NAME", taskName, "TASK_ID");
        DataObject schedule = PersistenceUtil.getSchedule(scheduleId, true);
        for (Iterator<?> it = taskInput.getRows("Task_Input"); it.hasNext(); ) {
            Row row = (Row) it.next();
            if (row.get("SCHEDULE_ID") == null) {
                row.set("SCHEDULE_ID", scheduleId);
            }
            if (row.get("TASK_ID") == null) {
                row.set("TASK_ID", taskId);
            }
            fillTaskInput(row, schedule);
            taskInput.updateRow(row);
        }
        if (p.get("Scheduled_Task", pair(scheduleId, taskId)).isEmpty()) {
            Row scheduled = new Row("Scheduled_Task");
            scheduled.set("SCHEDULE_ID", scheduleId);
            scheduled.set("TASK_ID", taskId);
            scheduled.set("SKIP_MISSED_SCHEDULE", false);
            taskInput.addRow(scheduled);
        }
        p.add(taskInput);
    }

    @Override
    public void updateSchedule(DataObject schedule) throws DataAccessException {
        for (Iterator<?> it = schedule.getRows("Task_Input"); it.hasNext(); ) {
            Row row = (Row) it.next();
            if (row.get("SCHEDULE_TIME") == null || row.get("ADMIN_STATUS") == null) {
                fillTaskInput(row, schedule);
                schedule.updateRow(row);
            }
        }
        PersistenceUtil.getPersistence().update(schedule);
    }

    @Override
    public void removeSchedule(long scheduleId) throws DataAccessException {
        for (Running r : RUNNING.values()) {
            if (r.scheduleId == scheduleId) {
                r.stop();
            }
        }
        PersistenceUtil.getPersistence().delete(eq("Schedule", "SCHEDULE_ID", scheduleId));
    }

    /** Sets ADMIN_STATUS (3 enabled, 4 disabled) of the Task_Input rows of that schedule and task. */
    public void setScheduledTaskAdminStatus(long scheduleId, long taskId, int adminStatus) throws DataAccessException {
        UpdateQuery q = new UpdateQueryImpl("Task_Input");
        q.setUpdateColumn("ADMIN_STATUS", adminStatus);
        q.setCriteria(eq("Task_Input", "SCHEDULE_ID", scheduleId).and(eq("Task_Input", "TASK_ID", taskId)));
        PersistenceUtil.getPersistence().update(q);
    }

    /** Starts the engine (the host calls it once the services are up); tasks are loaded by the caller's context class loader. */
    public static synchronized void startEngine() {
        if (poller != null) {
            return;
        }
        taskLoader = Thread.currentThread().getContextClassLoader();
        workers = Executors.newCachedThreadPool(threads("task-engine-worker-"));
        poller = Executors.newSingleThreadScheduledExecutor(threads("task-engine-poller-"));
        poller.scheduleWithFixedDelay(SchedulerBean::poll, 0, POLL_MILLIS, TimeUnit.MILLISECONDS);
        LOG.info("Task engine started");
    }

    /** Stops polling, calls stopTask on the running tasks and waits (up to 30 s) for them to end. */
    public static synchronized void stopEngine() {
        if (poller == null) {
            return;
        }
        poller.shutdown();
        try {
            poller.awaitTermination(30, TimeUnit.SECONDS);
            RUNNING.values().forEach(Running::stop);
            workers.shutdown();
            workers.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        poller = null;
        workers = null;
        LOG.info("Task engine stopped");
    }

    // ---- engine ----

    private static void poll() {
        try {
            long now = System.currentTimeMillis();
            SelectQuery q = new SelectQueryImpl(Table.getTable("Task_Input"));
            q.addSelectColumn(Column.getColumn("Task_Input", "*"));
            q.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), new Timestamp(now), QueryConstants.LESS_EQUAL)
                    .and(eq("Task_Input", "ADMIN_STATUS", ENABLED).or(eq("Task_Input", "ADMIN_STATUS", null))));
            q.addSortColumn(new SortColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"), true));
            DataObject due = PersistenceUtil.getPersistence().get(q);
            for (Iterator<?> it = due.getRows("Task_Input"); it.hasNext(); ) {
                Row row = (Row) it.next();
                try {
                    dispatch(row, now);
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Cannot dispatch " + row, e);
                }
            }
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Task engine poll failed", e);
        }
    }

    private static void dispatch(Row taskInput, long now) throws DataAccessException {
        Long instanceId = (Long) taskInput.get("INSTANCE_ID");
        Long scheduleId = (Long) taskInput.get("SCHEDULE_ID");
        Long taskId = (Long) taskInput.get("TASK_ID");
        Timestamp dueTime = (Timestamp) taskInput.get("SCHEDULE_TIME");
        if (scheduleId == null || taskId == null || RUNNING.containsKey(instanceId)) {
            return;
        }
        Persistence p = PersistenceUtil.getPersistence();
        Row task = p.get("TaskEngine_Task", eq("TaskEngine_Task", "TASK_ID", taskId)).getFirstRow("TaskEngine_Task");
        if (task == null) {
            return;
        }
        Row scheduled = p.get("Scheduled_Task", pair(scheduleId, taskId)).getFirstRow("Scheduled_Task");
        if (scheduled != null && Boolean.TRUE.equals(scheduled.get("SKIP_MISSED_SCHEDULE"))
                && now - dueTime.getTime() > MISSED_AFTER_MILLIS) {
            LOG.info("Skipping the missed run of " + task.get("TASK_NAME") + " due at " + dueTime);
            reschedule(instanceId, scheduleId, dueTime.getTime(), null);
            return;
        }
        Running r = new Running(scheduleId);
        RUNNING.put(instanceId, r);
        try {
            workers.execute(() -> run(r, instanceId, (String) task.get("CLASS_NAME"), dueTime.getTime()));
        } catch (RuntimeException e) {
            RUNNING.remove(instanceId);
            throw e;
        }
    }

    private static void run(Running r, Long instanceId, String className, long dueTime) {
        try {
            UpdateQuery start = new UpdateQueryImpl("Task_Input");
            start.setUpdateColumn("EXECUTION_START_TIME", new Timestamp(System.currentTimeMillis()));
            start.setCriteria(eq("Task_Input", "INSTANCE_ID", instanceId));
            PersistenceUtil.getPersistence().update(start);
            Task task = (Task) Class.forName(className, true, taskLoader).getDeclaredConstructor().newInstance();
            r.task = task;
            if (!r.stopped) {
                task.executeTask(new TaskContext(r.scheduleId));
            }
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Task " + className + " (Task_Input " + instanceId + ") failed", e);
        } finally {
            try {
                reschedule(instanceId, r.scheduleId, dueTime, new Timestamp(System.currentTimeMillis()));
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Cannot reschedule Task_Input " + instanceId, e);
            } finally {
                RUNNING.remove(instanceId);
            }
        }
    }

    private static void reschedule(Long instanceId, long scheduleId, long dueTime, Timestamp finished) throws DataAccessException {
        DataObject schedule = PersistenceUtil.getSchedule(scheduleId, true);
        if (schedule.isEmpty()) {
            return; // removed meanwhile
        }
        long next = ScheduleUtil.calculateNextScheduleTime(schedule, dueTime, true);
        UpdateQuery q = new UpdateQueryImpl("Task_Input");
        q.setUpdateColumn("SCHEDULE_TIME", next < 0 ? null : new Timestamp(next));
        if (finished != null) {
            q.setUpdateColumn("EXECUTION_FINISH_TIME", finished);
        }
        q.setCriteria(eq("Task_Input", "INSTANCE_ID", instanceId));
        PersistenceUtil.getPersistence().update(q);
    }

    // ---- helpers ----

    /** Sets an unset ADMIN_STATUS to 3 and an unset SCHEDULE_TIME to the first run (now if EXECUTE_IMMEDIATELY). */
    private static void fillTaskInput(Row row, DataObject schedule) throws DataAccessException {
        if (row.get("ADMIN_STATUS") == null) {
            row.set("ADMIN_STATUS", ENABLED);
        }
        if (row.get("SCHEDULE_TIME") == null) {
            long now = System.currentTimeMillis();
            Row periodic = schedule.getFirstRow("Periodic");
            boolean immediately = periodic != null && Boolean.TRUE.equals(periodic.get("EXECUTE_IMMEDIATELY"));
            long first = immediately ? now : ScheduleUtil.calculateNextScheduleTime(schedule, now - 1, false);
            row.set("SCHEDULE_TIME", first < 0 ? null : new Timestamp(first));
        }
    }

    private static Long newestId(Persistence p, String table, String nameColumn, String name, String idColumn) throws DataAccessException {
        Long newest = null;
        for (Iterator<?> it = p.get(table, eq(table, nameColumn, name)).getRows(table); it.hasNext(); ) {
            Long id = (Long) ((Row) it.next()).get(idColumn);
            newest = newest == null || id > newest ? id : newest;
        }
        if (newest == null) {
            throw new DataAccessException("No " + table + " row named " + name);
        }
        return newest;
    }

    private static Criteria pair(long scheduleId, long taskId) {
        return eq("Scheduled_Task", "SCHEDULE_ID", scheduleId).and(eq("Scheduled_Task", "TASK_ID", taskId));
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private static ThreadFactory threads(String prefix) {
        AtomicInteger n = new AtomicInteger();
        return r -> new Thread(r, prefix + n.incrementAndGet());
    }

    /** A task run in progress. */
    private static final class Running {
        final long scheduleId;
        volatile Task task;
        volatile boolean stopped;

        Running(long scheduleId) {
            this.scheduleId = scheduleId;
        }

        void stop() {
            stopped = true;
            Task t = task;
            if (t != null) {
                try {
                    t.stopTask();
                } catch (Throwable e) {
                    LOG.log(Level.SEVERE, "stopTask of " + t.getClass().getName() + " failed", e);
                }
            }
        }
    }
}
