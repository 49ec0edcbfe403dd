package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ch.dorlevan.meltemex.core.persistence.entities.Client;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkCoreTest {

    @After
    public void releaseHub() {
        if (SdkCore.instance != null && SdkCore.instance.database != null) {
            SdkCore.instance.database.close();
        }
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    @Test
    public void theHubIsBuiltOnceAndStoresTheResolvedClientAndItsConfig() {
        Application context = RuntimeEnvironment.getApplication();
        SdkCore core = SdkCore.createInstance(context, AppFlavor.MelteMexPassive);
        assertSame(core, SdkCore.createInstance(context, AppFlavor.MelteMexPlus));
        assertEquals(AppFlavor.MelteMexPassive, SdkCore.appFlavor);

        core.ensureDatabase();
        assertTrue(SdkCore.databaseReady);
        assertTrue(context.getDatabasePath("MelteMex.sqlite").exists());

        Client client = core.repositories.clientService.resolveClient(null);
        assertNotNull(client);
        assertEquals(Client.Status.PendingRegister, client.getStatus());
        core.repositories.configService.getOrCreateConfig(client.getInstallId());
        core.repositories.configService.commitConfigs();

        Client stored = SdkCore.instance.repositories.clientService.findClientByUserId(client.getUserId());
        assertEquals(client.getInstallId(), stored.getInstallId());
        assertEquals(Integer.valueOf(3600), SdkCore.instance.repositories.configService.getOrCreateConfig(stored.getInstallId()).getDynamicRefreshPeriod());
    }
}
