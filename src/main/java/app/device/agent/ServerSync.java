/*
 * Runs the device's exchange with a configuration server, and its log upload. communicate drives
 * one pass: it tells server-communication subscribers when the pass starts and ends, calls
 * syncClient when the dynamic or static config is due, and after a successful sync compares the
 * server's advertised version with the local one to announce an update. syncClient fetches the
 * dynamic config, which updates the client record and the change flags. applyStaticConfig then
 * loads staticConfig, persists it and rebuilds the operator white list, and syncJobs reconciles
 * the stored jobs against it. uploadLogs walks pending log packets in id order, uploading each zip
 * or reporting it as unrecoverable, and the server's replies move the client's expected packet id
 * forward. staticConfig, dynamicConfig, licenseChanged and profileChanged carry state between
 * these steps, so the call order matters.
 */
package app.device.agent;

import app.call.model.CallRecord;
import app.call.model.SessionTrigger;
import app.call.model.SettingsBundle;
import app.call.model.TriggerReason;
import app.client.store.ClientService;
import app.client.store.ConfigService;
import app.core.Preferences;
import app.core.SdkCore;
import app.core.SendIntervals;
import app.analytics.CommonUtils;
import app.format.DateFormats;
import app.persistence.cache.CachedRepository;
import app.sdk.lib.core.webservice.JobResource;
import app.sdk.lib.core.webservice.OperatorResource;
import app.sdk.lib.core.webservice.SecuredMessageStatus;
import app.sdk.lib.core.webservice.UploadLogsCallback;
import app.sdk.lib.core.webservice.UploadPacket;
import app.sdk.lib.core.webservice.WebServiceClient;
import app.sdk.lib.core.webservice.xml.ResourceXmlParser;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.persistence.entities.Job;
import ch.dorlevan.meltemex.core.persistence.entities.LogPacket;
import ch.dorlevan.meltemex.core.persistence.entities.OperatorWhiteList;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.server.ServerTemporaryUnavailableException;
import ch.dorlevan.meltemex.core.subscribers.ServerCommSubscriber;
import ch.dorlevan.meltemex.core.subscribers.UpdateAvailableSubscriber;
import ch.dorlevan.meltemex.core.subscribers.UploadLogsSubscriber;

import app.util.StringBuilders;

import transport.http.HttpResponse;
import transport.http.HttpTransport;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServerSync {

    /**
     * Accepts file names that end in a dot plus the given extension. The constructor prepends the
     * dot, so new ExtensionFilter("apk") matches "update.apk" but not "updateapk". The match is
     * case-sensitive, so "update.APK" is rejected, and the directory argument is ignored.
     */
    public class ExtensionFilter implements FilenameFilter {
        public String extension = null;

        public ExtensionFilter(String extension) {
            this.extension = StringBuilders.concat(".", extension);
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(extension);
        }
    }

    /**
     * Shared SDK singleton. Every repository, logger, subscriber and web component used in this
     * class is reached through it.
     */
    public SdkCore core = SdkCore.instance;

    /**
     * Last dynamic config parsed by syncClient, or null after its XML failed to parse.
     * notifyClientChanged reads its endCode and startCode, so it must be non-null whenever either
     * change flag is set. syncClient raises those flags only after a successful parse.
     */
    public CallRecord dynamicConfig = null;
    /**
     * Last static config parsed by applyStaticConfig, or null after an XML parse failure. syncJobs
     * and syncOperatorWhiteList read its entries, records and verbose members directly and expect
     * it to be non-null.
     */
    public SettingsBundle staticConfig = null;

    public volatile boolean running = false;
    public Thread worker = null;
    public volatile boolean cancelled = false;
    /**
     * Volatile, so a write on one thread is visible to others without locking. syncClient sets it
     * after every successful dynamic-config parse and notifyClientChanged clears it. It is
     * therefore true after each successful dynamic fetch, not only when a licence value actually
     * differs.
     */
    public volatile boolean licenseChanged = false;
    /**
     * Set by syncClient when the stored user profile URL is missing or differs from the received
     * one. It takes priority over licenseChanged in notifyClientChanged.
     */
    public volatile boolean profileChanged = false;

    /**
     * Deletes all downloaded update packages (*.apk) from the given directory.
     */
    public static void deleteUpdateFiles(ServerSync sync, File directory, String version) {
        // Uses a fresh ExtensionFilter built on the given instance, so a ServerSync object is
        // needed even though the method is static. File.list returns null when the path is not a
        // directory or cannot be read, and the null check turns that into a no-op. The result of
        // each delete is ignored, so a file that cannot be removed is simply left in place.
        try {
            String[] updates = directory.list(sync.new ExtensionFilter("apk"));
            if (updates != null) {
                for (String update : updates) {
                    sync.core.logManager.defaultTarget.log("Delete update: " + update);
                    new File(directory, update).delete();
                }
            }
        } catch (Exception e) {
            // Logging the failure is itself guarded, so no Exception escapes this method even when
            // the log manager fails.
            try {
                sync.core.logManager.defaultTarget.logError(e);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Produces exactly one outcome per call. A profile change wins over a licence change, and only
     * when neither flag is set does it ask the config service to refresh the slave status. Both
     * flags are cleared afterwards, so the next pass starts clean. Example: after a dynamic fetch
     * in which the profile URL changed, both flags are true, so listeners get
     * MSG_USER_PROFILE_CHANGED and not MSG_SERVER_AGENT_LICENSE_CHANGED.
     */
    public void notifyClientChanged(Client client) {
        if (profileChanged) {
            // dynamicConfig supplies endCode and startCode, in that order. It is non-null here
            // because syncClient raises the flags only after a successful parse.
            core.subscribers.serverCommSubscriber.notifyListeners(ServerCommSubscriber.Message.MSG_USER_PROFILE_CHANGED, client, dynamicConfig.endCode, dynamicConfig.startCode);
        } else if (licenseChanged) {
            core.subscribers.serverCommSubscriber.notifyListeners(ServerCommSubscriber.Message.MSG_SERVER_AGENT_LICENSE_CHANGED, client, dynamicConfig.endCode, dynamicConfig.startCode);
        } else {
            core.repositories.configService.refreshSlaveStatus();
        }
        profileChanged = false;
        licenseChanged = false;
    }

    /**
     * Downloads the static config from url, which syncClient takes from the stored user profile
     * URL, and parses it into staticConfig. When parsing succeeds, it writes the values into the
     * Config for the client's install id, adjusts debug logging and rebuilds the operator white
     * list. A non-200 reply only logs the code and body. A malformed url throws
     * MalformedURLException, an IOException; a URISyntaxException from the transport is logged and
     * rethrown as RuntimeException.
     */
    public final void applyStaticConfig(Client client, String url) throws IOException {
        core.logManager.defaultTarget.log("Processing static config");
        String installId = client.getInstallId();
        WebServiceClient webClient = core.components.webClient;
        HttpResponse http;
        try {
            URL staticConfigUrl = new URL(url);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Platform", SdkCore.appFlavor.getPlatformName());
            http = webClient.app.environment.transport.get(staticConfigUrl, headers,
                    SdkCore.appFlavor.getPlatformName() + "/" + SdkCore.getServerVersion());
        } catch (URISyntaxException e) {
            webClient.app.logManager.passiveTarget.logError(e);
            throw new RuntimeException(e);
        }
        // The status code is stored before it is checked, so Preferences holds the latest reply
        // even when that reply is an error.
        Preferences.setLastServerResponseCode(http.statusCode);
        if (http.statusCode == HttpURLConnection.HTTP_OK) {
            ResourceXmlParser resourceParser = core.components.resourceParser;
            SettingsBundle bundle;
            try {
                bundle = new SettingsBundle();
                // A fresh namespace-aware pull parser reads the whole body from one string. Only
                // START_TAG events are examined; the continue below skips all other events.
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(http.body));
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType != XmlPullParser.START_TAG) {
                        continue;
                    }
                    // Each setting arrives as a "field" element at depth 3, and its first
                    // attribute is the setting name. nextTag moves to the child value element and
                    // readValue reads it. Bundle members are named differently from the wire
                    // names, and this chain is the only mapping between them: TTL goes to timeout,
                    // activityRadioUploadThreshold to port, versionNumber to host. Unlisted names
                    // are skipped. Boolean.valueOf gives true only for "true" in any case, so a
                    // missing or different value becomes false.
                    if (parser.getName().equals("field") && parser.getDepth() == 3) {
                        String field = parser.getAttributeValue(0);
                        if (field.equals("activeLicense")) {
                            parser.nextTag();
                            bundle.enabled = Boolean.valueOf(resourceParser.readValue(parser));
                        } else if (field.equals("activeLayer3Pcap")) {
                            parser.nextTag();
                            bundle.roaming = Boolean.valueOf(resourceParser.readValue(parser));
                        } else if (field.equals("activeIpPcap")) {
                            parser.nextTag();
                            bundle.wifiAllowed = Boolean.valueOf(resourceParser.readValue(parser));
                        } else if (field.equals("passiveLicense")) {
                            parser.nextTag();
                            bundle.dataAllowed = Boolean.valueOf(resourceParser.readValue(parser));
                        } else if (field.equals("TTL")) {
                            parser.nextTag();
                            // Integer fields without a null check, such as TTL, throw
                            // NumberFormatException on a missing or non-numeric value. The
                            // XmlPullParserException handler does not catch it, so it leaves this
                            // method.
                            bundle.timeout = Integer.parseInt(resourceParser.readValue(parser));
                        } else if (field.equals("activityRadioUploadThreshold")) {
                            parser.nextTag();
                            bundle.port = Integer.parseInt(resourceParser.readValue(parser));
                        } else if (field.equals("activityRadioDownloadThreshold")) {
                            parser.nextTag();
                            bundle.retries = Integer.parseInt(resourceParser.readValue(parser));
                        } else if (field.equals("activityIpDownloadThreshold")) {
                            parser.nextTag();
                            bundle.interval = Integer.parseInt(resourceParser.readValue(parser));
                        } else if (field.equals("activityIpUploadThreshold")) {
                            parser.nextTag();
                            bundle.limit = Integer.parseInt(resourceParser.readValue(parser));
                        } else if (field.equals("automaticUpdate")) {
                            parser.nextTag();
                            bundle.secure = Boolean.valueOf(resourceParser.readValue(parser));
                        } else if (field.equals("versionFileURL")) {
                            parser.nextTag();
                            bundle.apn = resourceParser.readValue(parser);
                        } else if (field.equals("versionNumber")) {
                            parser.nextTag();
                            bundle.host = resourceParser.readValue(parser);
                        } else if (field.equals("gpsQuotaEnabled")) {
                            parser.nextTag();
                            String value = resourceParser.readValue(parser);
                            // Unlike activeLicense, a null or empty value here does not become
                            // false; bundle.debug keeps whatever the bundle already held.
                            if (value != null && value.length() > 0) {
                                bundle.debug = Boolean.valueOf(value);
                            }
                        } else if (field.equals("gpsHourQuota")) {
                            parser.nextTag();
                            String value = resourceParser.readValue(parser);
                            // Only null is filtered here. An empty string still reaches parseInt
                            // and throws NumberFormatException.
                            if (value != null) {
                                bundle.level = Integer.parseInt(value);
                            }
                        } else if (field.equals("gpsDayQuota")) {
                            parser.nextTag();
                            String value = resourceParser.readValue(parser);
                            if (value != null) {
                                bundle.size = Integer.parseInt(value);
                            }
                        } else if (field.equals("gpsLowBatteryValue")) {
                            parser.nextTag();
                            String value = resourceParser.readValue(parser);
                            if (value != null) {
                                bundle.count = Integer.parseInt(value);
                            }
                        } else if (field.equals("operatorWhiteListEnabled")) {
                            parser.nextTag();
                            bundle.verbose = Boolean.valueOf(resourceParser.readValue(parser));
                        } else if (field.equals("allowHeatMapRequests")) {
                            parser.nextTag();
                            String value = resourceParser.readValue(parser);
                            Config.HeatMapRequest heatMap = Config.HeatMapRequest.NotAllowed;
                            // Case-insensitive mapping: null, "no" or any unrecognised text stay
                            // NotAllowed, "actualValue" gives ActualValue and "colorCode" gives
                            // ColorCode. For example, "COLORCODE" yields ColorCode and "yes"
                            // yields NotAllowed.
                            if (value != null && !value.equalsIgnoreCase("no")) {
                                if (value.equalsIgnoreCase("actualValue")) {
                                    heatMap = Config.HeatMapRequest.ActualValue;
                                } else if (value.equalsIgnoreCase("colorCode")) {
                                    heatMap = Config.HeatMapRequest.ColorCode;
                                }
                            }
                            bundle.network = heatMap;
                        } else if (field.equals("idUserProfile")) {
                            parser.nextTag();
                            bundle.window = Integer.parseInt(resourceParser.readValue(parser));
                        } else if (field.equals("batteryDrainageEventPercentage")) {
                            parser.nextTag();
                            String value = resourceParser.readValue(parser);
                            if (value != null) {
                                bundle.delay = Integer.parseInt(value);
                            }
                        } else if (field.equals("batteryDrainageEventPeriod")) {
                            parser.nextTag();
                            String value = resourceParser.readValue(parser);
                            if (value != null) {
                                bundle.backoff = Integer.parseInt(value);
                            }
                        } else if (field.equals("smsSessionDuration")) {
                            parser.nextTag();
                            String value = resourceParser.readValue(parser);
                            if (value != null) {
                                bundle.jitter = Integer.parseInt(value);
                            }
                        } else if (field.equals("debugLevel")) {
                            parser.nextTag();
                            String value = resourceParser.readValue(parser);
                            if (value != null) {
                                bundle.pause = Integer.parseInt(value);
                            }
                        } else if (field.equals("debugTime")) {
                            parser.nextTag();
                            String value = resourceParser.readValue(parser);
                            if (value != null) {
                                bundle.spread = Integer.parseInt(value);
                            }
                        } else if (field.equals("batteryProfiling")) {
                            parser.nextTag();
                            String value = resourceParser.readValue(parser);
                            if (value != null && value.length() > 0) {
                                bundle.logging = Boolean.valueOf(value);
                            }
                        }
                    } else if (parser.getName().equals("fields") && parser.getDepth() == 3) {
                        String field = parser.getAttributeValue(0);
                        if (field.equals("jobs")) {
                            bundle.entries = resourceParser.readJobResources(parser);
                        } else if (field.equals("operatorWhiteList")) {
                            bundle.records = resourceParser.readOperatorResources(parser);
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                // Only an XML syntax error is handled. It is logged and the bundle is dropped, so
                // staticConfig becomes null and syncClient stops before syncJobs.
                resourceParser.app.logManager.passiveTarget.log(e.toString());
                bundle = null;
            }
            staticConfig = bundle;
            // Everything below runs only with a parsed bundle. It writes through ConfigService
            // under the database lock and stages changes that the single commitConfigs further
            // down saves.
            if (staticConfig != null) {
                ConfigService configs = core.repositories.configService;
                // TTL becomes the static refresh period; a null TTL keeps the stored period.
                Integer timeout = staticConfig.timeout;
                synchronized (configs.core.database) {
                    if (timeout != null) {
                        Config config = configs.getOrCreateConfig(installId);
                        config.setStaticRefreshPeriod(timeout);
                        configs.core.database.configRepository.stage(config);
                    }
                }

                // The four activity thresholds are read here but stored only after the licence
                // check below. limit feeds the IP upload threshold and interval the IP download
                // threshold.
                Integer radioUploadThreshold = staticConfig.port;
                Integer radioDownloadThreshold = staticConfig.retries;
                Integer ipUploadThreshold = staticConfig.limit;
                Integer ipDownloadThreshold = staticConfig.interval;

                // This read must come before the licence writes further down. It sees the licence
                // values stored by the previous sync, and comparing them with the new bundle is
                // how a licence change is detected. Nothing happens while either stored licence is
                // still null, as on a first sync.
                Config registeredConfig = core.repositories.configService.getOrCreateConfig(installId);
                if (registeredConfig.getActiveLicense() != null && registeredConfig.getPassiveLicense() != null) {
                    if (registeredConfig.getActiveLicense() != staticConfig.enabled
                            || registeredConfig.getPassiveLicense() != staticConfig.dataAllowed) {
                        if (Preferences.getLastKnownVersion() != null && Preferences.getLastKnownVersion().length() > 0) {
                            final String lastAppVersion = Preferences.getLastKnownVersion();
                            // Close the session only when the last known version is 6.8.100.184
                            if (lastAppVersion.equals("6.8.100.184")) {
                                // A failure to find or close the passive session is only logged,
                                // so the rest of the config is still applied.
                                try {
                                    Session session = core.repositories.sessionManager.findPassiveSession();
                                    core.repositories.sessionManager.closeSession(session, TriggerReason.ChangeLicense);
                                }
                                catch (Exception e) {
                                    core.logManager.defaultTarget.logError(e);
                                }
                            }
                        }
                    }
                }

                // Thresholds are sent in seconds and stored in milliseconds
                configs = core.repositories.configService;
                synchronized (configs.core.database) {
                    Config config = configs.getOrCreateConfig(installId);
                    // Example: a radio upload threshold of 45 is stored as 45000. A null threshold
                    // keeps its stored value.
                    if (radioUploadThreshold != null) {
                        config.setActivityRadioUploadThreshold(radioUploadThreshold.intValue() * 1000);
                    }
                    if (radioDownloadThreshold != null) {
                        config.setActivityRadioDownloadThreshold(radioDownloadThreshold.intValue() * 1000);
                    }
                    if (ipUploadThreshold != null) {
                        config.setActivityIpUploadThreshold(ipUploadThreshold.intValue() * 1000);
                    }
                    if (ipDownloadThreshold != null) {
                        config.setActivityIpDownloadThreshold(ipDownloadThreshold.intValue() * 1000);
                    }
                    configs.core.database.configRepository.stage(config);
                }

                configs = core.repositories.configService;
                Boolean enabled = staticConfig.enabled;
                Boolean wifiAllowed = staticConfig.wifiAllowed;
                Boolean roaming = staticConfig.roaming;
                Boolean dataAllowed = staticConfig.dataAllowed;
                // Each flag is overwritten only when the server sent it. enabled, wifiAllowed,
                // roaming and dataAllowed map to activeLicense, activeIpPcap, activeLayer3Pcap and
                // passiveLicense.
                synchronized (configs.core.database) {
                    Config config = configs.getOrCreateConfig(installId);
                    if (enabled != null) {
                        config.setActiveLicense(enabled);
                    }
                    if (wifiAllowed != null) {
                        config.setActiveIpPcap(wifiAllowed);
                    }
                    if (roaming != null) {
                        config.setActiveLayer3Pcap(roaming);
                    }
                    if (dataAllowed != null) {
                        config.setPassiveLicense(dataAllowed);
                    }
                    configs.core.database.configRepository.stage(config);
                }

                configs = core.repositories.configService;
                Boolean automaticUpdate = staticConfig.secure;
                String versionFileUrl = staticConfig.apn;
                String version = staticConfig.host;
                synchronized (configs.core.database) {
                    Config config = configs.getOrCreateConfig(installId);
                    if (automaticUpdate != null) {
                        config.setAutomaticUpdate(automaticUpdate);
                    }
                    if (versionFileUrl != null) {
                        config.setVersionFileUrl(versionFileUrl);
                    }
                    if (version != null) {
                        String[] versionParts = version.split("-");
                        config.setVersionNumber(versionParts[0]);
                        if (versionParts.length > 1) {
                            config.setVersionMetadata(versionParts[1]);
                        }
                    }
                    configs.core.database.configRepository.stage(config);
                }

                // The GPS quota, battery drainage and SMS duration values are passed on even when
                // null; ConfigService decides what null means for them.
                core.repositories.configService.updateGpsQuota(installId,
                        staticConfig.debug,
                        staticConfig.level,
                        staticConfig.size,
                        staticConfig.count);

                if (staticConfig.network != null) {
                    core.repositories.configService.setAllowHeatMapRequests(installId, staticConfig.network);
                }
                if (staticConfig.window != null) {
                    // The profile id is stored as its decimal text, so 12 becomes "12".
                    core.repositories.configService.setUserProfile(installId, String.valueOf(staticConfig.window));
                }
                core.repositories.configService.setBatteryDrainage(installId, staticConfig.delay, staticConfig.backoff);
                core.repositories.configService.setSmsSessionDuration(installId, staticConfig.jitter);

                // One commit saves all the Config changes staged above.
                core.repositories.configService.commitConfigs();

                // Apply the debug level sent by the server
                if (Preferences.getDebugLogLevel() != 0) {
                    // Level 0 locks the debug settings, and the else branch only logs that the
                    // server update was avoided. At any other level, a different server level
                    // first switches off debug logging, the log store and profiling, then stores
                    // the new level. The checks below therefore read the updated level.
                    if (staticConfig.pause != null && staticConfig.pause != Preferences.getDebugLogLevel()) {
                        core.setDebugEnabled(false, false);
                        core.logManager.selectStore(false);
                        Preferences.setDebugLogs(false);
                        core.profiler.setEnabled(false);
                        Preferences.setProfileActivated(false);
                        Preferences.putInt("debug_log_level", staticConfig.pause, SdkCore.instance.context);
                    }

                    if (Preferences.getDebugLogLevel() == 1) {
                        if (staticConfig.logging != null) {
                            // Order matters here. The profiler is enabled with the activation flag
                            // stored before this call, and only afterwards is the server's
                            // batteryProfiling value saved, so the new value is stored but not
                            // applied to the profiler at this point.
                            core.profiler.setEnabled(Preferences.isProfileActivated());
                            Preferences.setProfileActivated(staticConfig.logging);
                        }
                        core.logManager.selectStore(true);
                    }

                    // Level 2 only stores defaults: the profiling default, and the diagnostic log
                    // duration in seconds taken from debugTime.
                    if (Preferences.getDebugLogLevel() == 2) {
                        if (staticConfig.logging != null) {
                            Preferences.putBoolean("profile_default_activated", staticConfig.logging, SdkCore.instance.context);
                        }
                        if (staticConfig.spread != null) {
                            Preferences.putLong("diagnostic_log_seconds", staticConfig.spread.longValue(), SdkCore.instance.context);
                        }
                    }
                } else {
                    core.logManager.defaultTarget.log(String.format("DEBUG_LEVEL server update avoided because current level is %s", "QA"));
                }

                // Runs last because it reads the white-list flag and the operator records from
                // staticConfig.
                syncOperatorWhiteList(client);
            }
        } else {
            // Non-200 replies leave staticConfig as it was, so a caller may still see the bundle
            // from an earlier call.
            core.logManager.passiveTarget.log(CommonUtils.formatUs("Unexpected error code %d while getting static config", http.statusCode));
            if (http.body != null) {
                core.logManager.passiveTarget.log(http.body);
            }
        }
    }

    /**
     * Refreshes the dynamic and static configuration of the client.
     * @return false if the client is not registered or the sync was interrupted
     */
    public final boolean syncClient(Client client) throws IOException {
        // status starts as Registered and becomes PendingRegister only when a dynamic fetch
        // begins. The rejection branches write that value to the client, and the registration
        // check after the switch then sees it. The method returns true once syncJobs has run, even
        // if syncJobs stopped early because of an interrupt.
        Client.Status status = Client.Status.Registered;
        core.logManager.defaultTarget.log(CommonUtils.formatUs("Processing client: %s, UserID: %s", client.getInstallId(), client.getUserId()));
        String installId = client.getInstallId();
        // The dynamic part runs when its reload flag is set or its refresh period has passed.
        // Otherwise the client's stored status alone decides whether the static config and jobs
        // are processed.
        if (core.repositories.configService.shouldReloadDynamicConfig(installId)) {
            // Mark the dynamic refresh time and clear the reload flag before downloading
            core.repositories.configService.setLastDynamicRefresh(installId, System.currentTimeMillis());
            core.repositories.configService.setReloadDynamicConfig(installId, Boolean.FALSE);
            // The commit happens before the network call, so the refresh time and the cleared
            // reload flag persist even if the request below throws.
            core.repositories.configService.commitConfigs();

            status = Client.Status.PendingRegister;
            core.logManager.defaultTarget.log("Processing dynamic config");
            installId = client.getInstallId();
            HttpResponse http = null;
            try {
                // A transport failure is recorded as response code 0 before the IOException
                // propagates, so Preferences does not keep the code of an earlier reply.
                http = core.components.webClient.sendInstallationValidation(client);
                Preferences.setLastServerResponseCode(http.statusCode);
            } catch (IOException e) {
                Preferences.setLastServerResponseCode(0);
                throw e;
            }
            // A positive TTL from the reply, in seconds, becomes the dynamic refresh period. Zero
            // or a negative value keeps the stored period.
            if (http.ttl > 0) {
                core.logManager.defaultTarget.log(CommonUtils.formatUs("TTL for %s client: %d secs", client.getInstallId(), http.ttl));
                ConfigService configs = core.repositories.configService;
                Integer ttl = http.ttl;
                synchronized (configs.core.database) {
                    if (ttl != null) {
                        Config config = configs.getOrCreateConfig(installId);
                        config.setDynamicRefreshPeriod(ttl);
                        configs.core.database.configRepository.stage(config);
                    }
                }
            }
            core.logManager.defaultTarget.log(CommonUtils.formatUs("Last response code: %d for %s client", http.statusCode, client.getInstallId()));
            // Outcome by status code. 200 parses and applies the config. 401, 440, 445, 464, 480
            // and 481 set the client to PendingRegister and zero its battery thresholds. 447
            // blacklists it and 436 issues a new install id. 400, 427 and unlisted codes only log
            // and leave the client's status unchanged. 503, 404 and 500 throw and skip the commit
            // at the end.
            switch (http.statusCode) {
                case HttpURLConnection.HTTP_OK: {
                    ResourceXmlParser resourceParser = core.components.resourceParser;
                    CallRecord parsed;
                    try {
                        parsed = new CallRecord();
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new StringReader(http.body));
                        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                            // Dynamic fields use the same depth-3 "field" layout as the static
                            // config. serverGMTTimestamp is read only to move the parser past its
                            // value. A numeric field without a value throws NumberFormatException,
                            // which is not caught here.
                            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("field") && parser.getDepth() == 3) {
                                String field = parser.getAttributeValue(0);
                                if (field.equals("serverGMTTimestamp")) {
                                    parser.nextTag();
                                    resourceParser.readValue(parser);
                                } else if (field.equals("securedMsgInDB")) {
                                    parser.nextTag();
                                    parsed.kind = Integer.parseInt(resourceParser.readValue(parser));
                                } else if (field.equals("timeZoneOffset")) {
                                    parser.nextTag();
                                    parsed.flags = Integer.parseInt(resourceParser.readValue(parser));
                                } else if (field.equals("ESHostingWSUrl")) {
                                    parser.nextTag();
                                    parsed.startText = resourceParser.readValue(parser);
                                } else if (field.equals("ESProcessWSUrl")) {
                                    parser.nextTag();
                                    parsed.endText = resourceParser.readValue(parser);
                                } else if (field.equals("expectedMsgInQueue")) {
                                    parser.nextTag();
                                    parsed.extra = Integer.parseInt(resourceParser.readValue(parser));
                                } else if (field.equals("userProfileUrl")) {
                                    parser.nextTag();
                                    parsed.labelText = resourceParser.readValue(parser);
                                } else if (field.equals("clientId")) {
                                    parser.nextTag();
                                    parsed.noteText = resourceParser.readValue(parser);
                                } else if (field.equals("qoeStatus")) {
                                    parser.nextTag();
                                    parsed.startCode = Integer.parseInt(resourceParser.readValue(parser));
                                } else if (field.equals("qosStatus")) {
                                    parser.nextTag();
                                    parsed.endCode = Integer.parseInt(resourceParser.readValue(parser));
                                }
                            }
                        }
                    } catch (XmlPullParserException e) {
                        resourceParser.app.logManager.passiveTarget.log(e.toString());
                        // A syntax error leaves dynamicConfig null. No client or profile update
                        // then happens, licenseChanged stays unset, and the client's stored status
                        // decides what follows.
                        parsed = null;
                    }
                    dynamicConfig = parsed;
                    if (dynamicConfig != null) {
                        // Raised on every successful parse, so notifyClientChanged reports a
                        // licence change even when no licence value moved, unless the profile also
                        // changed.
                        licenseChanged = true;
                        Config config = core.repositories.configService.getOrCreateConfig(installId);
                        String userProfile = config.getUserProfileUrl();
                        // The stored URL is compared before it is overwritten below. A null stored
                        // URL counts as a change, an empty one never does, and otherwise any
                        // difference does. Example: stored "p1" and received "p2" sets
                        // profileChanged; stored "" and received "p2" does not.
                        if (userProfile == null || (userProfile.length() > 0 && !userProfile.equals(dynamicConfig.labelText))) {
                            core.logManager.defaultTarget.log("User profile changed: Closing session");
                            profileChanged = true;
                        }
                        ConfigService configs = core.repositories.configService;
                        String userProfileUrl = dynamicConfig.labelText;
                        synchronized (configs.core.database) {
                            Config profileConfig = configs.getOrCreateConfig(installId);
                            profileConfig.setUserProfileUrl(userProfileUrl);
                            configs.core.database.configRepository.stage(profileConfig);
                        }
                        configs = core.repositories.configService;
                        String clientId = dynamicConfig.noteText;
                        synchronized (configs.core.database) {
                            Config clientConfig = configs.getOrCreateConfig(installId);
                            clientConfig.setClientId(clientId);
                            configs.core.database.configRepository.stage(clientConfig);
                        }
                        ClientService clients = core.repositories.clientService;
                        CallRecord received = dynamicConfig;
                        // All client fields are set under the database lock, then staged and
                        // flushed together. The record is saved with status Registered, the
                        // hosting and processing URLs, the expected and secured packet ids, and
                        // the server time zone offset.
                        synchronized (clients.core.database) {
                            clients.core.database.clientRepository.update(client, client);
                            client.setStatus(Client.Status.Registered);
                            client.setEsHostingWsUrl(received.startText);
                            client.setEsProcessWsUrl(received.endText);
                            client.setExpectedPacketId(received.extra);
                            client.setSecuredPacketId(received.kind);
                            client.setServerTimezoneOffset(received.flags);
                            Integer timezoneOffset = received.flags;
                            if (timezoneOffset != null) {
                                // The server offset also reconfigures the shared timestamp
                                // formatter, and it is stored in preferences.
                                clients.core.environment.timestampFormat.setTimeZone(DateFormats.timeZoneById(timezoneOffset));
                                Preferences.putInt("last_server_timezone_offset", received.flags, SdkCore.instance.context);
                            }
                            clients.core.database.clientRepository.stage(client);
                            ((CachedRepository) clients.core.database.clientRepository).flush();
                        }
                        core.logManager.defaultTarget.log(CommonUtils.formatUs("Client %s hosting: %s", client.getInstallId(), client.getEsHostingWsUrl()));
                    }
                    break;
                }
                // These rejections reuse status, which is PendingRegister at this point. The
                // registration check below then deletes the client's jobs and returns false.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    core.repositories.clientService.setClientStatus(client, status);
                    core.repositories.clientService.updateBatteryThresholds(client, 0, 0);
                    core.logManager.defaultTarget.log("Unauthorized client");
                    break;
                case 440:
                    core.repositories.clientService.setClientStatus(client, status);
                    core.repositories.clientService.updateBatteryThresholds(client, 0, 0);
                    core.logManager.defaultTarget.log("Too many registered users");
                    break;
                case 464:
                    core.repositories.clientService.setClientStatus(client, status);
                    core.repositories.clientService.updateBatteryThresholds(client, 0, 0);
                    core.logManager.defaultTarget.log("User profile incompatibility");
                    break;
                case 447:
                    // Blacklisting also zeroes the battery thresholds and deletes all stored job
                    // randoms.
                    core.repositories.clientService.blacklistClient(client);
                    core.repositories.clientService.updateBatteryThresholds(client, 0, 0);
                    core.repositories.jobRandoms.deleteAllJobRandoms();
                    core.logManager.defaultTarget.log(CommonUtils.formatUs("Client %s was blacklisted", client.getInstallId()));
                    break;
                case 480:
                    core.repositories.clientService.setClientStatus(client, status);
                    core.repositories.clientService.updateBatteryThresholds(client, 0, 0);
                    core.logManager.defaultTarget.log("Unsupported device");
                    break;
                case 481:
                    core.repositories.clientService.setClientStatus(client, status);
                    core.repositories.clientService.updateBatteryThresholds(client, 0, 0);
                    core.logManager.defaultTarget.log("Unsupported operator");
                    break;
                case 445:
                    core.repositories.clientService.setClientStatus(client, status);
                    core.repositories.clientService.updateBatteryThresholds(client, 0, 0);
                    core.logManager.defaultTarget.log("Company Id not found");
                    break;
                case 427:
                    core.logManager.passiveTarget.log(CommonUtils.formatUs("Error getting dynamic config for client %s: INVALID XML", client.getInstallId()));
                    if (http.body != null) {
                        core.logManager.defaultTarget.log(http.body);
                    }
                    break;
                case 436:
                    // installId is re-read before the reset, so the log line shows the old id
                    // beside the newly generated one. The rest of this method keeps using the old
                    // id.
                    installId = client.getInstallId();
                    core.repositories.clientService.resetInstallId(client);
                    core.repositories.jobRandoms.deleteAllJobRandoms();
                    core.logManager.defaultTarget.log(
                            CommonUtils.formatUs("Error getting dynamic config for client %s: INVALID INSTALL ID. Regenerated installId: %s",
                            installId, client.getInstallId()));
                    if (http.body != null) {
                        core.logManager.defaultTarget.log(http.body);
                    }
                    break;
                // 503 propagates as ServerTemporaryUnavailableException, which communicate catches
                // separately and logs as an aborted pass.
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    throw new ServerTemporaryUnavailableException();
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    core.logManager.passiveTarget.log(CommonUtils.formatUs("Error getting dynamic config for client %s: INVALID REQUEST", client.getInstallId()));
                    if (http.body != null) {
                        core.logManager.defaultTarget.log(http.body);
                    }
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new IOException("Not found");
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    throw new IOException("Internal server exception");
                default:
                    core.logManager.passiveTarget.log(CommonUtils.formatUs("Unexpected error code %d while getting dynamic config", http.statusCode));
                    if (http.body != null) {
                        core.logManager.defaultTarget.log(http.body);
                    }
                    break;
            }

            core.repositories.configService.commitConfigs();
        }

        // A client that is not Registered loses all its jobs, and job-list subscribers are told.
        // This covers a rejection above, and also a stored status when the dynamic part did not
        // run. Both refresh times are stamped with the current time before returning false.
        if (client.getStatus() != Client.Status.Registered) {
            for (Job job : core.repositories.jobStore.getJobsForClient(client)) {
                core.repositories.jobStore.deleteJob(job);
                core.logManager.defaultTarget.log(CommonUtils.formatUs("Deleted job. Id: %s, Name: %s", job.getJobId(), job.getName()));
                core.database.jobDao.remove(job);
            }
            core.subscribers.jobList.dispatchJobList();
            core.repositories.configService.setLastDynamicRefresh(installId, System.currentTimeMillis());
            core.repositories.configService.setLastStaticRefresh(installId, System.currentTimeMillis());
            core.repositories.configService.commitConfigs();
            core.logManager.defaultTarget.log("Client not registered or blacklisted");
            return false;
        }

        // Interrupt checks between steps let the calling thread stop a sync before the next
        // network call.
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }

        Config config = core.repositories.configService.getOrCreateConfig(installId);
        // The static refresh time is stamped and committed before the download, so it records the
        // attempt even if the fetch fails or yields no bundle.
        core.repositories.configService.setLastStaticRefresh(installId, System.currentTimeMillis());
        core.repositories.configService.commitConfigs();

        applyStaticConfig(client, config.getUserProfileUrl());
        // A null here means either the latest XML failed to parse or no bundle has ever been
        // loaded.
        if (staticConfig == null) {
            core.logManager.defaultTarget.log(CommonUtils.formatUs("Can not retreive static config"));
            return false;
        }

        if (Thread.currentThread().isInterrupted()) {
            return false;
        }
        syncJobs(client);

        return true;
    }

    /**
     * Reconciles the client's stored jobs with staticConfig.entries, so applyStaticConfig must
     * have produced a non-null bundle first. Stored jobs whose id the server no longer lists are
     * deleted. Listed jobs are downloaded when they are new or when their stored timestamp
     * compares below the resource's lastUpdate. Jobs are reloaded and the job list dispatched only
     * when something was deleted or a download was attempted, and neither happens if the thread is
     * interrupted midway.
     */
    public final void syncJobs(Client client) {
        boolean anyDeletedOrModified = false;

        core.logManager.defaultTarget.log("Processing Jobs");
        // Server job ids are collected into a set first, so each stored job is checked with one
        // lookup.
        HashSet<Integer> jobs = new HashSet<Integer>();
        for (JobResource jobResource : staticConfig.entries) {
            jobs.add(jobResource.jobId);
        }
        for (Job job : core.repositories.jobStore.getJobsForClient(client)) {
            if (!jobs.contains(job.getJobId())) {
                // Did not receive this job in the call to the server, so delete it.
                core.repositories.jobStore.deleteJob(job);
                core.logManager.defaultTarget.log(CommonUtils.formatUs("Deleted job. Id: %s, Name: %s", job.getJobId(), job.getName()));
                anyDeletedOrModified = true;
            }
            core.database.jobDao.remove(job);
        }

        for (JobResource jobResource : staticConfig.entries) {
            // A template entity holding only the install id and job id serves as the lookup key
            // for findById.
            Job job = core.database.jobDao.newEntity();
            job.setInstallId(client.getInstallId());
            job.setJobId(jobResource.jobId);
            Job existingJob = core.database.jobDao.findById(job);
            if (existingJob != null) {
                Boolean correct = existingJob.getTimestamp().compareTo(jobResource.lastUpdate) < 0;
                core.logManager.defaultTarget.log(CommonUtils.formatUs("%s %s <-> %s - Update job: %s", existingJob.getName(), existingJob.getTimestamp(), jobResource.lastUpdate, correct));
            }
            // Download rule: there is no stored job, or its timestamp compares below lastUpdate.
            // Equal timestamps keep the stored job as it is.
            boolean newJob = (existingJob == null || existingJob.getTimestamp().compareTo(jobResource.lastUpdate) < 0);
            if (newJob) {
                // The flag is raised before the request, so a failed download still triggers the
                // job reload at the end.
                anyDeletedOrModified = true;
                HttpResponse http = null;
                try {
                    // Negative ids are read from an asset named after the id; for id -3 the name
                    // is job_-3.xml.
                    if (jobResource.jobId >= 0) {
                        http = core.components.webClient.sendRequest(client, jobResource.jobDetailsUrl);
                    } else {
                        // Jobs with a negative id are loaded from the bundled assets
                        http = new HttpResponse();
                        try {
                            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                            String file = "job_" + jobResource.jobId + ".xml";
                            InputStream is = core.context.getAssets().open(file);

                            Document doc;
                            try {
                                // The asset is parsed into a DOM and written back out as text. It
                                // therefore reaches jobParser as a string body, the same form an
                                // HTTP reply has. The stream is closed even when parsing fails.
                                doc = dBuilder.parse(is);
                            } finally {
                                is.close();
                            }
                            // serialize the document into a string
                            TransformerFactory transformerFactory = TransformerFactory.newInstance();
                            Transformer transformer = transformerFactory.newTransformer();
                            StringWriter writer = new StringWriter();
                            StreamResult result = new StreamResult(writer);
                            DOMSource source = new DOMSource(doc);
                            transformer.transform(source, result);
                            // Only a fully successful read sets status 200. If parsing or
                            // serialising throws, the error is logged and the response keeps the
                            // status a new HttpResponse starts with.
                            http.statusCode = HttpURLConnection.HTTP_OK;
                            http.body = result.getWriter().toString();
                        } catch (SAXException e) {
                            core.logManager.defaultTarget.logError(e);
                        } catch (ParserConfigurationException e) {
                            core.logManager.defaultTarget.logError(e);
                        } catch (TransformerConfigurationException e) {
                            core.logManager.defaultTarget.logError(e);
                        } catch (TransformerFactoryConfigurationError e) {
                            core.logManager.defaultTarget.logError(e);
                        } catch (TransformerException e) {
                            core.logManager.defaultTarget.logError(e);
                        }
                    }
                    if (http.statusCode == HttpURLConnection.HTTP_OK) {
                        Job fetchedJob = core.components.jobParser.createJob(client, jobResource, http.body);
                        core.logManager.defaultTarget.log("Downloaded job " + fetchedJob.getJobId() + ": " + fetchedJob.getName());
                        core.database.jobDao.remove(fetchedJob);
                    } else if (http.statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                        throw new ServerTemporaryUnavailableException();
                    } else {
                        core.logManager.passiveTarget.log("Unexpected error code downloading job: " + http.statusCode);
                    }
                } catch (IOException e) {
                    core.logManager.defaultTarget.log(CommonUtils.formatUs("Error downloading job %d", jobResource.jobId));
                }
            }
            core.database.jobDao.remove(job);
            if (existingJob != null) {
                core.database.jobDao.remove(existingJob);
            }

            // Interrupts are checked after each job. An interrupted sync keeps the jobs fetched so
            // far but skips the reload and dispatch below.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }

        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        if (anyDeletedOrModified) {
            core.jobStore.listener.reloadJobs(client);
            core.subscribers.jobList.dispatchJobList();
        } else {
            core.logManager.defaultTarget.log("Nothing to update");
        }

    }

    /**
     * Tells server-communication subscribers that a pass has started and ended; the end message is
     * sent even after a failed sync. Failures are logged, not rethrown. The update check runs only
     * when syncClient returned true in this pass.
     */
    public void communicate() {
        boolean dynamicConfigSuccess = false;
        try {
            core.logManager.defaultTarget.log("Start server communication");
            ServerCommSubscriber serverComm = core.subscribers.serverCommSubscriber;
            // Notifications hold the subscriber's lock, which serialises them with any other code
            // that locks the same object.
            synchronized (serverComm) {
                serverComm.notifyListeners(ServerCommSubscriber.Message.MSG_SERVER_COMM_STARTED, null, null, null);
            }

            Client client = core.repositories.clientService.getCurrentClient();
            if (client != null) {
                try {
                    String installId = client.getInstallId();
                    // A sync runs when either config is due. syncClient decides whether the
                    // dynamic part is included, and notifyClientChanged then reports the profile
                    // or licence change from that pass.
                    if (core.repositories.configService.shouldReloadDynamicConfig(installId) || core.repositories.configService.shouldReloadStaticConfig(installId)) {
                        dynamicConfigSuccess = syncClient(client);
                        notifyClientChanged(client);
                    }
                } catch (ServerTemporaryUnavailableException e) {
                    core.logManager.defaultTarget.log("Communication aborted due to server temporary unavailable");
                } catch (Exception e) {
                    core.logManager.defaultTarget.logError(e);
                }
            }
            else {
                dynamicConfigSuccess = false;
            }
        } catch (Exception e) {
            try {
                core.logManager.passiveTarget.logError(e);
            } catch (Exception ignored) {
            }
        }
        try {
            core.logManager.defaultTarget.log("End server communication");
            ServerCommSubscriber serverComm = core.subscribers.serverCommSubscriber;
            synchronized (serverComm) {
                serverComm.notifyListeners(ServerCommSubscriber.Message.MSG_SERVER_COMM_ENDED, null, null, null);
            }
        } catch (Exception e) {
        }
        if (dynamicConfigSuccess) {
            // Check for updates
            core.logManager.defaultTarget.log("Looking for updates");
            Client client = core.repositories.clientService.getCurrentClient();
            boolean newUpdate = false;
            if (client != null) {
                Config config = core.repositories.configService.getOrCreateConfig(client.getInstallId());
                String versionNumber = config.getVersionNumber();
                if (versionNumber != null && config.getVersionFileUrl() != null) {
                    String[] remoteSplit = versionNumber.split("-");
                    String[] remoteVersion = remoteSplit[0].split("\\.");
                    String[] localSplit = SdkCore.getServerVersion().split("-");
                    String[] localVersion = localSplit[0].split("\\.");
                    try {
                        if (Integer.parseInt(remoteVersion[0]) >= Integer.parseInt(localVersion[0])) {
                            if (Integer.parseInt(remoteVersion[0]) > Integer.parseInt(localVersion[0])) {
                                newUpdate = true;
                            } else {
                                if (Integer.parseInt(remoteVersion[1]) < Integer.parseInt(localVersion[1])) {
                                    newUpdate = false;
                                } else {
                                    if (Integer.parseInt(remoteVersion[1]) > Integer.parseInt(localVersion[1])) {
                                        newUpdate = true;
                                    } else {
                                        if (Integer.parseInt(remoteVersion[2]) < Integer.parseInt(localVersion[2])) {
                                            newUpdate = false;
                                        } else {
                                            if (Integer.parseInt(remoteVersion[2]) > Integer.parseInt(localVersion[2])) {
                                                newUpdate = true;
                                            } else {
                                                if (Integer.parseInt(remoteVersion[3]) > Integer.parseInt(localVersion[3])) {
                                                    newUpdate = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        String skipVersion = Preferences.getString("skip_version", "", SdkCore.instance.context);
                        if (newUpdate && versionNumber.equalsIgnoreCase(skipVersion)) {
                            core.logManager.defaultTarget.log("Version '" + skipVersion + "' is skipped by user");
                            newUpdate = false;
                        }
                        if (newUpdate) {
                            try {
                                // The update file is probed only for its size: getContentLength
                                // connects, and an HTTP connection is closed right after. A length
                                // of zero or unknown (-1) is treated as a missing file. Example:
                                // 2,560,000 bytes is logged as 2500.00KB, and update subscribers
                                // receive the raw byte count.
                                URL url = new URL(config.getVersionFileUrl());
                                final URLConnection urlc = url.openConnection();
                                int contentLength = urlc.getContentLength();
                                if (urlc instanceof HttpURLConnection) {
                                    ((HttpURLConnection) urlc).disconnect();
                                }
                                if (contentLength > 0) {
                                    core.logManager.defaultTarget.log(CommonUtils.formatUs("New Update Available: '%s' (%.2fKB) at %s", config.getVersionNumber(), (float) contentLength / 1024, url.toString()));
                                    core.subscribers.updateSubscriber.notifyListeners(
                                            UpdateAvailableSubscriber.Message.MSG_UPDATE_AVAILABLE,
                                            config.getVersionNumber(),
                                            config.getVersionFileUrl(),
                                            contentLength);
                                } else {
                                    core.logManager.defaultTarget.log(CommonUtils.formatUs("Update '%s' found but URL not exists: %s", config.getVersionNumber(), url.toString()));
                                    newUpdate = false;
                                }
                            } catch (MalformedURLException e) {
                                core.logManager.defaultTarget.logError(e);
                            } catch (IOException e) {
                                core.logManager.defaultTarget.logError(e);
                            }
                        }
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                        newUpdate = false;
                    }
                }
            }

            if (!newUpdate) {
                core.logManager.defaultTarget.log("No updates available");
            }
        }
    }

    /**
     * Uploads only for a current client whose status is Registered. It always ends by sending
     * MSG_UPLOAD_ENDED to upload listeners, and no Exception leaves the method.
     */
    public void uploadLogs() {

        try {
            core.logManager.defaultTarget.log("Start server uploading");
            Client client = core.repositories.clientService.getCurrentClient();
            if (client != null && client.getStatus() == Client.Status.Registered) {
                try {
                    uploadPendingLogs(client);
                } catch (Exception e) {
                    core.logManager.defaultTarget.logError(e);
                }
            } else {
                core.logManager.defaultTarget.log("Client not registered or blacklisted");
            }
        } catch (Exception e) {
            try {
                core.logManager.passiveTarget.logError(e);
            } catch (Exception ignored) {
            }
        }
        try {
            core.subscribers.uploadLogsSubscriber.notifyListeners(UploadLogsSubscriber.Message.MSG_UPLOAD_ENDED, null, null);
            core.logManager.defaultTarget.log("End server uploading");
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the client's operator white list with staticConfig.records while holding the
     * database lock. Existing rows are found through a template carrying only the install id and
     * are deleted, then the enable flag is stored. New rows are inserted only when that flag is
     * true. The white-list repository then reloads the install id, even when the list ended up
     * empty.
     */
    public final void syncOperatorWhiteList(Client client) {
        core.logManager.defaultTarget.log("Processing operator white list");
        synchronized (core.database) {

            // Delete all operator white lists of the client
            String installId = client.getInstallId();
            OperatorWhiteList operatorWhiteList = core.database.operatorWhiteListRepository.newEntity();
            operatorWhiteList.setInstallId(installId);
            Iterable<OperatorWhiteList> idMatches = core.database.operatorWhiteListRepository.findMatching(operatorWhiteList);
            for (OperatorWhiteList idMatch : idMatches) {
                core.database.operatorWhiteListRepository.deleteById(idMatch);
            }
            core.database.operatorWhiteListRepository.remove(operatorWhiteList);

            ConfigService configs = core.repositories.configService;
            // When the server omits the flag, the stored flag decides. Only Boolean.TRUE passes
            // the check below, so a null stored flag means the list is disabled.
            Boolean operatorWhiteListEnabled = staticConfig.verbose;
            synchronized (configs.core.database) {
                Config config = configs.getOrCreateConfig(installId);
                if (operatorWhiteListEnabled != null) {
                    config.setOperatorWhiteListEnabled(operatorWhiteListEnabled);
                } else {
                    operatorWhiteListEnabled = config.getOperatorWhiteListEnabled();
                }
                configs.core.database.configRepository.stage(config);
            }

            // Add all operator white lists
            if (Boolean.TRUE.equals(operatorWhiteListEnabled)) {
                for (OperatorResource operatorResource : this.staticConfig.records) {
                    OperatorWhiteList operator = core.database.operatorWhiteListRepository.newEntity();
                    operator.setInstallId(installId);
                    operator.setResourceId(operatorResource.operatorId);
                    operator.setOperatorDisplayName(operatorResource.operatorDisplayName);
                    // MCC and MNC arrive as text and are parsed to integers. A non-numeric value
                    // throws NumberFormatException, which leaves the method before the remaining
                    // operators and the reload.
                    operator.setMcc(Integer.valueOf(operatorResource.mcc));
                    operator.setMnc(Integer.valueOf(operatorResource.mnc));
                    operator.setOperatorFullName(operatorResource.operatorFullName);
                    core.database.operatorWhiteListRepository.stage(operator);
                    core.database.operatorWhiteListRepository.remove(operator);
                }
            }
            core.repositories.whiteLists.loadWhiteList(installId);
        }
    }

    /**
     * Handles one packet id and returns true only when the packet was reported unrecoverable or
     * uploaded without an exception. The packet's session trigger, or Unknown when no packet row
     * exists, goes into the start and end notifications. An exception is logged and gives false,
     * and that false stops uploadPendingLogs.
     */
    public final boolean uploadLogPacket(Client client, int packetId) {
        core.logManager.defaultTarget.log(CommonUtils.formatUs("Starting log upload: %d", packetId));
        ClientService clients = core.repositories.clientService;
        LogPacket query = clients.core.database.logPacketDao.newEntity();
        query.setInstallId(client.getInstallId());
        query.setPacketId(packetId);
        LogPacket logPacket = clients.core.database.logPacketDao.findById(query);
        SessionTrigger sessionTrigger = SessionTrigger.Unknown;
        if (logPacket != null) {
            sessionTrigger = logPacket.getSessionTrigger();
        }
        core.subscribers.uploadLogsSubscriber.notifyListeners(UploadLogsSubscriber.Message.MSG_UPLOAD_STARTED, sessionTrigger, 1);

        boolean finished = false;
        try {
            Config config = core.repositories.configService.getOrCreateConfig(client.getInstallId());
            boolean passiveAllowed = config.getPassiveSessionsAllowed();
            boolean feedbackAllowed = config.getFeedbackSessionsAllowed();
            boolean oneButtonAllowed = config.getOneButtonTestAllowed();
            boolean discard = false;
            // The mode checks apply only to a stored packet that is not already waiting for zip
            // deletion and was recorded under the current user profile URL. Objects.equals lets
            // two null URLs match. Packets from another profile skip the checks and are handled by
            // their status alone.
            if (logPacket != null &&
                logPacket.getStatus() != LogPacket.PacketStatus.WaitingZipDelete &&
                Objects.equals(config.getUserProfileUrl(), logPacket.getUserProfile())) {

                // Checking Session Status
                if (logPacket.getSessionTrigger() == SessionTrigger.Passive && !passiveAllowed) {
                    core.logManager.defaultTarget.log(CommonUtils.formatUs("Passive sessions not allowed in this mode"));
                    discard = true;
                }

                if (logPacket.getSessionTrigger() == SessionTrigger.Feedback && !feedbackAllowed) {
                    core.logManager.defaultTarget.log(CommonUtils.formatUs("Feedback sessions not allowed in this mode"));
                    discard = true;
                }

                if (logPacket.getSessionTrigger() == SessionTrigger.Onebutton && !oneButtonAllowed) {
                    core.logManager.defaultTarget.log(CommonUtils.formatUs("One button sessions not allowed in this mode"));
                    discard = true;
                }

                // A packet from a session that hasInvertedPart reports is discarded too; the log
                // shows its session id and time range.
                if (core.repositories.sessionManager.hasInvertedPart(logPacket)) {
                    core.logManager.defaultTarget.log(CommonUtils.formatUs("PacketId: %d from and invalid session %d part FROM %s - %s",
                                                  packetId,
                                                  logPacket.getSessionId(),
                                                  logPacket.getBeginTimestamp(),
                                                  logPacket.getEndtimestamp()));
                    discard = true;
                }
            } else {
                discard = false;
            }

            // A discarded packet is marked for deletion and then treated as absent. It is reported
            // below as unrecoverable, without licence or trigger details.
            if (discard) {
                core.logManager.defaultTarget.log(CommonUtils.formatUs("Promoting log packet to waitingZipDelete. PacketId: %d - SessionTrigger: %s", packetId, SessionTrigger.describe(logPacket.getSessionTrigger())));
                core.repositories.logPackets.markPacketsForDeletion(client, packetId);
                logPacket = null;
            }


            // The status decides the action. A missing packet, or one in WaitingZipDelete or
            // ZipDeleted, is reported unrecoverable. WaitingUpload and WaitingUploadConfirmation
            // are uploaded, so a packet already awaiting confirmation is sent again. Any other
            // status leaves finished false.
            LogPacket.PacketStatus packetStatus = (logPacket != null) ? logPacket.getStatus() : null;
            if ((packetStatus == null) ||
                (packetStatus == LogPacket.PacketStatus.WaitingZipDelete) ||
                (packetStatus == LogPacket.PacketStatus.ZipDeleted)) {
                notifyUnrecoverablePacket(client, packetId, logPacket);
                finished = true;
            } else if ((packetStatus == LogPacket.PacketStatus.WaitingUpload) ||
                       (packetStatus == LogPacket.PacketStatus.WaitingUploadConfirmation)) {
                uploadPacket(client, logPacket);
                finished = true;
            }
        } catch (ServerTemporaryUnavailableException e) {
            core.logManager.defaultTarget.log("Communication aborted due to server temporary unavailable");
        } catch (IOException e) {
            try {
                core.logManager.defaultTarget.logError(e);
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            try {
                core.logManager.defaultTarget.logError(e);
            } catch (Exception ignored) {
            }
        }
        // The end notification is also sent after a failure, with the same trigger as the start.
        core.subscribers.uploadLogsSubscriber.notifyListeners(UploadLogsSubscriber.Message.MSG_SERVER_PROCESS_LOG_ENDED, sessionTrigger, null);
        core.logManager.defaultTarget.log("Finished log upload");
        return finished;
    }

    /**
     * Uploads packets from the client's expected packet id up to, but not including, its next id.
     * Example: next 10 and expected 7 give a count of 3, normally packets 7, 8 and 9. The loop
     * moves forward only because each server reply updates the expected id through
     * updateExpectedPacketId, and it stops at the first false result.
     */
    public final void uploadPendingLogs(Client client) {
        try {
            int numberOfLogsToUpload = client.getNextPacketId() - client.getExpectedPacketId();
            if (numberOfLogsToUpload > 0) {
                core.logManager.defaultTarget.log("Number of logs to upload: " + numberOfLogsToUpload);
                while (client.getExpectedPacketId() < client.getNextPacketId()) {
                    if (uploadLogPacket(client, client.getExpectedPacketId())) {
                        --numberOfLogsToUpload;
                    }
                    else {
                        break;
                    }
                }
                // The passive retry index is reset to 0, in preferences and in its cache, only
                // when every counted packet succeeded. Otherwise the delay for the current index
                // is logged and the index is left unchanged.
                if (numberOfLogsToUpload == 0) {
                    core.logManager.defaultTarget.log("Finished logs upload");
                    Preferences.putInt("passive_send_log_retry_seconds_array_index", 0, SdkCore.instance.context);
                    Preferences.retryIndexCache = 0;
                } else {
                    core.logManager.defaultTarget.log("Failed uploading logs: trying again in " + SendIntervals.retryIntervalsSeconds[Preferences.getPassiveRetryIndex()] + " seconds");
                }
            }
        } catch (Exception e) {
            try {
                core.logManager.defaultTarget.logError(e);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Works in two steps: a PUT of the zip to the client's hosting URL, then a queued-packet
     * notification that marks the packet recoverable. The shared transport carries an
     * UploadLogsCallback only during the PUT and is reset to null in finally, so later requests
     * run without it. A 413 reply marks the packet WaitingZipDelete, so a later pass reports it
     * unrecoverable instead of uploading it again.
     */
    public final void uploadPacket(Client client, LogPacket logPacket) throws IOException {
        core.logManager.defaultTarget.log("Starting packet upload");

        WebServiceClient webClient = core.components.webClient;
        File zipFile = new File(logPacket.getZipPath());
        HttpResponse httpUploadLogs;
        try {
            URL hostingUrl = new URL(client.getEsHostingWsUrl());
            // The zip file name is appended to the hosting URL's path and the result passes
            // through withDefaultPort. For a hosting path /upload and zip log_5.zip, the target
            // path is /upload/log_5.zip.
            URL uploadUrl = webClient.withDefaultPort(hostingUrl, CommonUtils.formatUs("%s/%s", hostingUrl.getFile(), zipFile.getName()));
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Platform", SdkCore.appFlavor.getPlatformName());
            HttpTransport transport = webClient.app.environment.transport;
            transport.listener = new UploadLogsCallback(webClient, logPacket);
            try {
                httpUploadLogs = transport.put(uploadUrl, headers, "application/zip", zipFile);
            } finally {
                webClient.app.environment.transport.listener = null;
            }
        } catch (URISyntaxException | MalformedURLException | NoSuchAlgorithmException e) {
            webClient.app.logManager.passiveTarget.logError(e);
            throw new RuntimeException(e);
        }
        if (httpUploadLogs.statusCode == HttpURLConnection.HTTP_OK) {
            UploadPacket uploadPacket = new UploadPacket();
            uploadPacket.packetId = logPacket.getPacketId();
            uploadPacket.recoverable = true;
            uploadPacket.sessionType = logPacket.getSessionTrigger();
            uploadPacket.license = logPacket.getLicense();
            uploadPacket.partTrigger = logPacket.getPartTrigger();
            // Both timestamps must be decimal millisecond strings. A non-numeric one throws
            // NumberFormatException before the notification is sent.
            Long beginLong = Long.parseLong(logPacket.getBeginTimestamp());
            core.environment.timestampFormat.format(new Date(beginLong));
            Long endLong = Long.parseLong(logPacket.getEndtimestamp());
            core.environment.timestampFormat.format(new Date(endLong));
            core.logManager.defaultTarget.log("Starting packet notification");
            HttpResponse httpNotifyUpload = core.components.webClient.sendQueuedPacket(client, uploadPacket);
            SecuredMessageStatus securedMessageStatus;
            // 200 moves the packet to WaitingUploadConfirmation and stores the server's expected
            // and secured packet ids. 442 stores the ids but keeps the packet's status. 503 and
            // all other codes throw after logging the body.
            switch (httpNotifyUpload.statusCode) {
                case HttpURLConnection.HTTP_OK:
                    securedMessageStatus = core.components.securedMessageParser.parseSecuredMessageStatus(httpNotifyUpload.body);
                    core.repositories.logPackets.updatePacketStatus(logPacket, LogPacket.PacketStatus.WaitingUploadConfirmation);
                    core.repositories.clientService.updateExpectedPacketId(client, securedMessageStatus.expectedMsgIdInQueue);
                    core.repositories.clientService.updateSecuredPacketId(client, securedMessageStatus.securedMsgInDb);
                    core.logManager.defaultTarget.log(CommonUtils.formatUs("Uploaded packet to server. InstallId: %s, UserID: %s, PacketId: %d, ExpectedPacket: %d, SecuredPacket: %d",
                                                    logPacket.getInstallId(),
                                                    client.getUserId(),
                                                    logPacket.getPacketId(),
                                                    client.getExpectedPacketId(),
                                                    client.getSecuredPacketId()));
                    break;
                case 442:
                    securedMessageStatus = core.components.securedMessageParser.parseSecuredMessageStatus(httpNotifyUpload.body);
                    core.repositories.clientService.updateExpectedPacketId(client, securedMessageStatus.expectedMsgIdInQueue);
                    core.repositories.clientService.updateSecuredPacketId(client, securedMessageStatus.securedMsgInDb);
                    core.logManager.defaultTarget.log(CommonUtils.formatUs("Uploaded packet but was unexpected: %d, ExpectedPacket: %d, SecuredPacket: %d",
                                       logPacket.getPacketId(),
                                       client.getExpectedPacketId(),
                                       client.getSecuredPacketId()));
                    if (httpNotifyUpload.body != null) {
                        core.logManager.defaultTarget.log(httpNotifyUpload.body);
                    }
                    break;
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    if (httpNotifyUpload.body != null) {
                        core.logManager.defaultTarget.log(httpNotifyUpload.body);
                    }
                    throw new ServerTemporaryUnavailableException();
                default:
                    if (httpNotifyUpload.body != null) {
                        core.logManager.defaultTarget.log(httpNotifyUpload.body);
                    }
                    throw new IOException(CommonUtils.formatUs("Unexpected result code: %s", httpNotifyUpload.statusCode));
            }
        } else if (httpUploadLogs.statusCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
            // mark the oversized zip file for deletion
            core.repositories.logPackets.updatePacketStatus(logPacket, LogPacket.PacketStatus.WaitingZipDelete);
            throw new IOException(CommonUtils.formatUs("Error %s uploading log packet", httpUploadLogs.statusCode));
        } else {
            throw new IOException(CommonUtils.formatUs("Error %s uploading log packet", httpUploadLogs.statusCode));
        }
        core.logManager.defaultTarget.log("Finished packet upload");
    }

    /**
     * Tells the server that packetId cannot be delivered, adding licence, session trigger and part
     * trigger when the packet row still exists. On 200 or 442 the server's expected and secured
     * ids are stored, which moves uploadPendingLogs past this id. 447 blacklists the client,
     * deletes all job randoms and throws; 503 and other codes throw.
     */
    public final void notifyUnrecoverablePacket(Client client, int packetId, LogPacket logPacket) throws IOException {
        core.logManager.defaultTarget.log("Starting notification of unrecoverable packet");
        UploadPacket uploadPacket = new UploadPacket();
        uploadPacket.packetId = packetId;
        uploadPacket.recoverable = false;
        if (logPacket != null) {
            uploadPacket.license = logPacket.getLicense();
            uploadPacket.sessionType = logPacket.getSessionTrigger();
            uploadPacket.partTrigger = logPacket.getPartTrigger();
        }
        HttpResponse httpUploadLogs = core.components.webClient.sendQueuedPacket(client, uploadPacket);
        SecuredMessageStatus securedMessageStatus;
        switch (httpUploadLogs.statusCode) {
            case HttpURLConnection.HTTP_OK:
                securedMessageStatus = core.components.securedMessageParser.parseSecuredMessageStatus(httpUploadLogs.body);
                core.repositories.clientService.updateExpectedPacketId(client, securedMessageStatus.expectedMsgIdInQueue);
                core.repositories.clientService.updateSecuredPacketId(client, securedMessageStatus.securedMsgInDb);
                core.logManager.defaultTarget.log(CommonUtils.formatUs("Notified unrecoverable packet. Id: %s", packetId));
                break;
            case 442:
                securedMessageStatus = core.components.securedMessageParser.parseSecuredMessageStatus(httpUploadLogs.body);
                core.repositories.clientService.updateExpectedPacketId(client, securedMessageStatus.expectedMsgIdInQueue);
                core.repositories.clientService.updateSecuredPacketId(client, securedMessageStatus.securedMsgInDb);
                core.logManager.defaultTarget.log(CommonUtils.formatUs("Unexpected unrecoverable package: %d, ExpectedPacket: %d, SecuredPacket: %d",
                                packetId,
                                client.getExpectedPacketId(),
                                client.getSecuredPacketId()));
                if (httpUploadLogs.body != null) {
                    core.logManager.defaultTarget.log(httpUploadLogs.body);
                }
                break;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                throw new ServerTemporaryUnavailableException();
            case 447:
                core.repositories.clientService.blacklistClient(client);
                core.repositories.jobRandoms.deleteAllJobRandoms();
                throw new IOException(CommonUtils.formatUs("Client %s was blacklisted", client.getInstallId()));
            default:
                throw new IOException(CommonUtils.formatUs("Unexpected result code notifying unrecoverable packet: %s", httpUploadLogs.statusCode));
        }
        core.logManager.defaultTarget.log("Finished notification of unrecoverable packet");
    }

}
