package ch.dorlevan.meltemex.lib.reports;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.call.model.JobStatus;
import app.call.model.ReportTaskType;
import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;

import ch.dorlevan.meltemex.core.persistence.entities.ReportSession;
import ch.dorlevan.meltemex.core.persistence.entities.ReportTask;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.criteria.CycleReportCriteria;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CycleReportTest {

    private SdkCore core;
    private String installId;

    @Before
    public void openStores() {
        core = SdkCore.createInstance(RuntimeEnvironment.getApplication(), AppFlavor.MelteMexPassive);
        core.ensureDatabase();
        installId = core.repositories.clientService.getCurrentClient().getInstallId();
    }

    @After
    public void releaseHub() {
        core.database.close();
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    private void storeSession(String install, int sessionId, boolean ended, JobStatus status) {
        ReportSession session = core.database.reportSessions.newEntity();
        session.setInstallId(install);
        session.setSessionId(sessionId);
        session.setJobName("speed");
        session.setReportEnded(ended);
        session.setStatus(status);
        session.setTimestamp(String.valueOf(1000L * sessionId));
        core.database.reportSessions.stage(session);
    }

    @Test
    public void endedSessionsOfTheCurrentClientAreFilteredByStatusAndStayStored() {
        storeSession(installId, 1, true, JobStatus.Ok);
        storeSession(installId, 2, true, JobStatus.CancelledUser);
        storeSession(installId, 3, false, JobStatus.Ok);
        storeSession("other-install", 4, true, JobStatus.Ok);

        CycleReportCriteria criteria = new CycleReportCriteria();
        criteria.setCycleStatus(Types.CycleStatus.Ok);
        List<CycleReport> ok = CycleReport.find(null, false, criteria);
        assertEquals(1, ok.size());
        assertEquals(Integer.valueOf(1), ok.get(0).sessionId);
        assertEquals(Long.valueOf(1000L), ok.get(0).getTimestamp());
        assertEquals(Types.CycleStatus.Ok, ok.get(0).getCycleStatus());

        List<CycleReport> all = CycleReport.findAll();
        assertEquals(2, all.size());
        assertEquals(Types.CycleStatus.CancelledUser, all.get(all.get(0).sessionId == 2 ? 0 : 1).getCycleStatus());
        assertEquals(2, CycleReport.findAll().size());
    }

    private void storeTask(int sessionId, String timestamp, ReportTaskType type, int average) {
        ReportTask task = core.database.reportTaskDao.newEntity();
        task.setInstallId(installId);
        task.setSessionId(sessionId);
        task.setTimestamp(timestamp);
        task.setType(type);
        task.setAverage(average);
        core.database.reportTaskDao.stage(task);
    }

    @Test
    public void theTasksOfACycleAreItsOwnAndStayStored() {
        storeSession(installId, 1, true, JobStatus.Ok);
        storeSession(installId, 2, true, JobStatus.Ok);
        storeTask(1, "1100", ReportTaskType.Ping, 40);
        storeTask(1, "1200", ReportTaskType.Http, 25000);
        storeTask(2, "2100", ReportTaskType.Ping, 55);

        List<CycleReport> reports = CycleReport.findAll();
        assertEquals(2, reports.size());
        CycleReport first = reports.get(0).sessionId == 1 ? reports.get(0) : reports.get(1);
        CycleReport second = reports.get(0).sessionId == 2 ? reports.get(0) : reports.get(1);

        List<TaskReport> tasks = first.getTaskReportList();
        assertEquals(2, tasks.size());
        assertEquals(Integer.valueOf(40), tasks.get(0).getAverage());
        assertEquals(Integer.valueOf(25000), tasks.get(1).getAverage());
        assertEquals(2, first.getTaskReportList().size());
        assertEquals(1, second.getTaskReportList().size());
    }
}
