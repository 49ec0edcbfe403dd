package ch.dorlevan.meltemex.lib.test;

import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

import ch.dorlevan.meltemex.lib.test.spec.Task;
import ch.dorlevan.meltemex.lib.test.spec.TaskFactory;

/**
 * Position of a running task: both the cycle and the task index default to 0 when null. The Task
 * itself is built by TaskFactory from the task and loop specs.
 */
public class RunningTask {
    public Integer currentCycle;
    public Integer currentTask;
    public Task task;

    public RunningTask(TaskSpec taskSpec, LoopSpec loopSpec, Integer cycle, Integer taskIndex) {
        Integer cycleOrZero;
        Integer taskIndexOrZero;
        if (cycle == null) {
            cycleOrZero = 0;
        } else {
            cycleOrZero = cycle;
        }
        this.currentCycle = cycleOrZero;
        if (taskIndex == null) {
            taskIndexOrZero = 0;
        } else {
            taskIndexOrZero = taskIndex;
        }
        this.currentTask = taskIndexOrZero;
        this.task = TaskFactory.obtainTask(taskSpec, loopSpec);
    }

    public Integer getCurrentCycle() {
        return this.currentCycle;
    }

    public Integer getCurrentTask() {
        return this.currentTask;
    }

    public Task getTask() {
        return this.task;
    }
}
