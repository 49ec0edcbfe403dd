/*
 * Carries an SMS task's sender, recipient and body as public strings and reports SmsA as its only
 * technology. Group and loop lookups always throw IllegalStateException, so callers must not ask
 * this spec for nested steps.
 */
package app.jobs.task.spec;

import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Set;

public class SmsSpec extends TaskSpec {

    public String sender;
    public String recipient;
    public String body;

    @Override
    public GroupSpec getNextGroupSpec() {
         throw new IllegalStateException("getNextGroupSpec method is not implemented");
    }


    @Override
    public LoopSpec getNextLoopSpec() {
        throw new IllegalStateException("getNextLoopSpec method is not implemented");
    }

    @Override
    public Set<ReportTaskType> getTechnologies() {
        // Each call builds a fresh one-element set.
        HashSet<ReportTaskType> technologies = new HashSet<ReportTaskType>();
        technologies.add(ReportTaskType.SmsA);
        return technologies;
    }
}
