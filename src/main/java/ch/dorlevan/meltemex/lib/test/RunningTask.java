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

    public RunningTask(TaskSpec taskSpec, LoopSpec loopSpec, Integer num, Integer num2) {
        Integer num3;
        Integer num4;
        if (num == null) {
            num3 = 0;
        } else {
            num3 = num;
        }
        this.currentCycle = num3;
        if (num2 == null) {
            num4 = 0;
        } else {
            num4 = num2;
        }
        this.currentTask = num4;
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
