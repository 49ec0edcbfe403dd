/*
 * Keeps the persisted Client record for this device. It derives a user id by the configured method
 * and finds or creates the matching client. It also updates the client's status, packet ids,
 * database ids and install id. resolveClient chains resolveUserId, findClientByUserId and
 * createClientIfAbsent; when it has to create a client, it also asks the gps sink service to
 * refresh config. Most mutators lock core.database, pass the entity to update, change fields,
 * stage it, then call applyPending on the cached repository so the change is written at once. The
 * derived user id is cached in cachedUserId under this object's own monitor.
 */
package app.client.store;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import androidx.core.content.ContextCompat;

import app.analytics.CommonUtils;
import app.core.BaseService;
import app.core.Preferences;
import app.core.SdkCore;
import app.device.PhoneNumberManager;
import app.service.ServiceLogic;
import app.persistence.cache.CachedRepository;
import ch.dorlevan.meltemex.core.NxConfig;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.LogPacket;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class ClientService
{
    public SdkCore core = SdkCore.instance;

    /**
     * Read and written only inside synchronized(this) blocks in resolveUserId; null means the id
     * must be derived again.
     */
    public String cachedUserId = null;

    /**
     * Holds method ids 0 and 2, which in resolveUserId are the raw padded device id and its salted
     * SHA-1 hash.
     */
    public static final HashSet<Integer> allowedMethodIds = new HashSet<Integer>() {
        {
            add(0);
            add(2);
        }
    };

    public void blacklistClient(Client entity)
    {
        synchronized(core.database)
        {
            // Follows the same update, change, stage, applyPending sequence as the other mutators,
            // so the new status is written before the packets are touched.
            core.database.clientRepository.update(entity, entity);
            entity.setStatus(Client.Status.Blacklisted);

            core.database.clientRepository.stage(entity);
            ((CachedRepository) core.database.clientRepository).applyPending();

            // A criteria entity that carries only the install id and is used for findMatching; it
            // is removed after the loop.
            LogPacket packetIDQuery = core.database.logPacketDao.newEntity();
            packetIDQuery.setInstallId(entity.getInstallId());

            for (LogPacket row : core.database.logPacketDao.findMatching(packetIDQuery)){
                // Packets not yet ZipDeleted are marked WaitingZipDelete and staged before the row
                // is removed.
                if (row.getStatus() != LogPacket.PacketStatus.ZipDeleted) {
                    row.setStatus(LogPacket.PacketStatus.WaitingZipDelete);
                    core.database.logPacketDao.stage(row);
                }

                core.database.logPacketDao.remove(row);
            }

            core.database.logPacketDao.remove(packetIDQuery);
        }
        // Runs after the database lock is released.
        core.repositories.sessionManager.invalidateClientSessions(entity);
    }

    public void setClientStatus(Client entity, Client.Status status)
    {
        synchronized(core.database)
        {
            core.database.clientRepository.update(entity, entity);
            entity.setStatus(status);

            core.database.clientRepository.stage(entity);
            ((CachedRepository) core.database.clientRepository).applyPending();
        }
    }

    /**
     * Returns null for a null user id. The lookup and the creation share the database lock, so
     * callers that take the same lock cannot both create a client for one user id. A new client
     * starts with session, packet, expected packet and database ids at 1, secured packet id 0, and
     * status PendingRegister.
     */
    public final Client createClientIfAbsent(String userId)
    {
        if(userId == null)
            return null;

        synchronized(core.database)
        {
            Client entity = findClientByUserId(userId);
            if(entity == null)
            {
                entity = core.database.clientRepository.newEntity();
                entity.setUserId(userId);
                entity.setInstallId(generateInstallId());
                entity.setNextSessionId(1);
                entity.setNextPacketId(1);
                entity.setExpectedPacketId(1);
                entity.setSecuredPacketId(0);
                entity.setStatus(Client.Status.PendingRegister);
                entity.setNextDbId(1);
                entity.setLastOperatorSupported(true);
                core.database.clientRepository.stage(entity);
                ((CachedRepository) core.database.clientRepository).applyPending();

                core.logManager.defaultTarget.log(CommonUtils.formatUs("client: %s, UserID: %s", entity.getInstallId(), entity.getUserId()));
            }
            return entity;
        }
    }

    public Client findClientByInstallId(String installId)
    {
        synchronized(core.database)
        {
            // Builds a criteria entity holding only the install id, queries with it, removes it,
            // and returns the first match or null.
            Client clientCriteria = core.database.clientRepository.newEntity();
            clientCriteria.setInstallId(installId);
            List<Client> clients = core.database.clientRepository.findMatching(clientCriteria);
            core.database.clientRepository.remove(clientCriteria);
            return clients.size() > 0 ? clients.get(0) : null;
        }
    }

    public final String resolveUserId(String perhapsDeviceId)
    {
        String value;

        // The read and the later write are separate synchronized blocks, so two threads may both
        // derive a value; the last write wins, and both return whatever is cached at the end.
        synchronized (this)
        {
            value = cachedUserId;
        }

        if(value == null)
        {
            String phoneNumber = SdkCore.instance.locationProvider.getPhoneNumber();
            String deviceId;
            // A non-null id shorter than 14 characters is discarded; any other id is passed to
            // CommonUtils.padLeft with '0' and width 15.
            if (perhapsDeviceId != null && perhapsDeviceId.length() < 14)
                deviceId = null;
            else
                deviceId = CommonUtils.padLeft(perhapsDeviceId, '0', 15);

            // The configured method decides how the user id is derived
            switch (NxConfig.GetUserIdMethod())
            {
                case 0:
                    value = deviceId;
                    break;

                // A fresh random install id is generated; findClientByUserId matches this method's
                // ids only on their first six characters.
                case 1:
                    value = generateInstallId();
                    break;

                case 2:
                    value = sha1Hash(deviceId);
                    break;

                case 3:
                    value = sha1Hash(phoneNumber);
                    break;

                case 4:
                    value = deviceIdHash();
                    break;

                // On Android O and later the serial is read only with READ_PHONE_STATE granted;
                // older versions use Build.SERIAL. An empty or "unknown" serial becomes null.
                case 5:
                    String systemSerialId = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (ContextCompat.checkSelfPermission(core.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            systemSerialId = Build.getSerial();
                        }
                    } else
                        systemSerialId = Build.SERIAL;

                    value = (systemSerialId == null || systemSerialId.isEmpty() || systemSerialId.equalsIgnoreCase(Build.UNKNOWN)) ?
                            null : systemSerialId;
                    break;
                case 6:
                    // A null manager or null phone number leaves the value null.
                    PhoneNumberManager motionSource = core.phoneNumberManager;
                    if (motionSource != null) {
                        String phoneNumberHashed = motionSource.getPhoneNumber();
                        if (phoneNumberHashed != null) {
                            String simSerial = null;
                            // The SIM serial is read only below Android P and with
                            // READ_PHONE_STATE granted; otherwise the salted ANDROID_ID hash is
                            // used.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P &&
                                    ContextCompat.checkSelfPermission(core.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                TelephonyManager tMgr = (TelephonyManager) core.context.getSystemService(Context.TELEPHONY_SERVICE);
                                simSerial = tMgr.getSimSerialNumber();
                            }

                            if (simSerial == null) {
                                simSerial = deviceIdHash();
                            }

                            if (simSerial != null) {
                                // Keeps the first 32 characters of the phone value followed by the
                                // serial.
                                phoneNumberHashed = (phoneNumberHashed + simSerial).substring(0, 32);
                            }
                            value = phoneNumberHashed;
                        }
                    }
                    break;
                default:
                    break;
            }

            // A null result is cached too, so the next call derives again.
            synchronized (this)
            {
                cachedUserId = value;
            }
        }

        synchronized (this)
        {
            value = cachedUserId;
        }

        return value;
    }

    /**
     * Builds the first six characters of the device id followed by a 32-hex-digit UUID with its
     * first six digits dropped, giving 6 + 26 = 32 characters. Returns an empty string when the
     * device id is null or empty.
     */
    public final String generateInstallId()
    {
        StringBuilder result = new StringBuilder();
        String phone = SdkCore.instance.locationProvider.getDeviceId();
        if(phone != null && !phone.isEmpty())
        {
            result.append(phone.substring(0, 6));

            UUID uuid = UUID.randomUUID();
            String msb = Long.toHexString(uuid.getMostSignificantBits());
            String lsb = Long.toHexString(uuid.getLeastSignificantBits());

            StringBuilder nullableAddress = new StringBuilder();
            // Long.toHexString drops leading zeros, so each half is padded to 16 digits; a high
            // half printing as 15 digits gains one '0'.
            for (int i=msb.length(); i<16; i++)
                nullableAddress.append('0');
            nullableAddress.append(msb);

            for (int i=lsb.length(); i<16; i++)
                nullableAddress.append('0');
            nullableAddress.append(lsb);

            String address = nullableAddress.toString();
            result.append(address.substring(6, address.length()));
        }
        return result.toString();
    }

    public Client getCurrentClient()
    {
        // Uses the location provider's device id as the input for user-id derivation.
        return resolveClient(SdkCore.instance.locationProvider.getDeviceId());
    }

    /**
     * Returns null when no user id can be derived or the database is unavailable. Only when a
     * client had to be created does it set configRefreshed on the gps sink. If a config download
     * is in progress it sets forceRefresh; otherwise it flags and commits a dynamic reload for the
     * new install id.
     */
    public Client resolveClient(String perhapsDeviceId)
    {
        String userId = resolveUserId(perhapsDeviceId);
        if(userId == null)
            return null;

        if (core.database.unavailable)
            return null;

        Client client = findClientByUserId(userId);
        if(client == null)
        {
            client = createClientIfAbsent(userId);
            if(null != client){
                SdkCore sdkCore = core;
                if (sdkCore != null) {
                    BaseService baseScheduler = sdkCore.defaultService;
                    if (baseScheduler != null) {
                        ServiceLogic feederService = baseScheduler.gpsSink;
                        if (feederService != null) {
                            synchronized (feederService) {
                                feederService.configRefreshed = true;
                                if (feederService.downloadingConfig) {
                                    feederService.forceRefresh = true;
                                } else {
                                    feederService.app.repositories.configService.setReloadDynamicConfig(client.getInstallId(), Boolean.TRUE);
                                    feederService.app.repositories.configService.commitConfigs();
                                }
                            }
                        }
                    }
                }
            }
        }
        return client;
    }

    /**
     * userId must be non-null; an empty id returns null. Under method 1 the ids are random after a
     * six-character device prefix, so the lookup scans all clients and compares only that prefix.
     * For example, "abcdef123" finds a stored "abcdef999", which is then fetched by its full id.
     * Other methods look up by the exact id.
     */
    public final Client findClientByUserId(String userId)
    {
        if(userId.isEmpty()){
            return null;
        }

        if(NxConfig.GetUserIdMethod() != 1) {
            return core.database.clientRepository.findById(userId);
        } else {
            String userIdToCheck;
            if (userId.length() > 6) {
                userIdToCheck = userId.substring(0, 6);
                for (Client client : core.database.clientRepository.selectAll()) {
                    String instanceUserId = client.getUserId();
                    if (instanceUserId != null && instanceUserId.length() > 6) {
                        if (instanceUserId.substring(0, 6).equals(userIdToCheck))
                            return core.database.clientRepository.findById(instanceUserId);
                    } else {
                        // Logging failures are ignored so the scan continues.
                        try {
                            core.logManager.defaultTarget.log("Client with UserId with invalid value");
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else {
                try {
                    core.logManager.defaultTarget.log("UserId with invalid value");
                } catch (Exception ignored) {
                }
            }
        }

        return  null;
    }

    /**
     * Throws unless the client is Registered. It returns the stored value and persists value + 1,
     * so a new client hands out 1, 2, 3 and so on.
     */
    public int nextDbId(Client client)
    {
        synchronized (core.database)
        {
            if(client == null || client.getStatus() != Client.Status.Registered)
                throw new IllegalStateException("Client not registered or blacklisted");

            int dbId = client.getNextDbId();
            client.setNextDbId(dbId + 1);
            core.database.clientRepository.stage(client);
            ((CachedRepository) core.database.clientRepository).applyPending();

            return dbId;
        }
    }

    /**
     * Ensures a config exists, invalidates sessions that are not allowed, and promotes the
     * client's log packets, all under the database lock.
     */
    public void deleteClient(Client client)
    {
        synchronized (core.database)
        {
            core.repositories.configService.getOrCreateConfig(client.getInstallId());
            core.repositories.sessionManager.invalidateDisallowedSessions(client);
            core.repositories.logPackets.promoteLogPackets(client);
        }
    }

    /**
     * Replaces the install id with a freshly generated one and persists it immediately.
     */
    public void resetInstallId(Client client)
    {
        synchronized (core.database)
        {
            core.database.clientRepository.update(client, client);
            client.setInstallId(generateInstallId());
            core.database.clientRepository.stage(client);
            ((CachedRepository) core.database.clientRepository).applyPending();
        }
    }

    /**
     * nextPacketId is only ever raised here; for example, next 5 with expected 8 becomes 8, while
     * expected 3 leaves it at 5. Uploads are confirmed only when the expected id actually changed.
     */
    public Client updateExpectedPacketId(Client entity, int expectedId)
    {
        synchronized (core.database)
        {
            core.database.clientRepository.update(entity, entity);
            int previousPacketId = entity.getExpectedPacketId();
            entity.setExpectedPacketId(expectedId);
            if (expectedId > entity.getNextPacketId())
                entity.setNextPacketId(expectedId);
            core.database.clientRepository.stage(entity);
            ((CachedRepository) core.database.clientRepository).applyPending();

            if(expectedId != previousPacketId)
                core.repositories.logPackets.confirmUpload(entity, expectedId);

            return entity;
        }
    }

    /**
     * Packets are marked for deletion only when the secured id actually changed.
     */
    public Client updateSecuredPacketId(Client entity, int securedId)
    {
        synchronized (core.database)
        {
            core.database.clientRepository.update(entity, entity);
            int previousPacketId = entity.getSecuredPacketId();
            entity.setSecuredPacketId(securedId);
            core.database.clientRepository.stage(entity);
            ((CachedRepository) core.database.clientRepository).applyPending();

            if(securedId != previousPacketId)
                core.repositories.logPackets.markUploadedForDeletion(entity, securedId);

            return entity;
        }
    }

    /**
     * Writes the QoS and QoE statuses into the client's config, creating the config first if it is
     * absent.
     */
    public void updateBatteryThresholds(Client client, Integer qosStatus, Integer qoeStatus) {
        synchronized (core.database) {

            core.repositories.configService.getOrCreateConfig(client.getInstallId());
            core.repositories.configService.updateQosStatus(client.getInstallId(), qosStatus, qoeStatus);
        }
    }

    /**
     * Returns null for null input or when SHA-1 is unavailable. It appends the server company id
     * as a salt, encodes the bytes with the platform default charset, and hex-encodes the digest.
     * It then drops the first 8 of the 40 hex digits, leaving 32.
     */
    public final String sha1Hash(String string)
    {
        if (string == null)
            return null;

        String salted = new StringBuilder().append(string).append(Preferences.getServerCompanyId()).toString();
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            core.logManager.defaultTarget.log("SHA-1 is not implemented on this device");
            return null;
        }
        md.update(salted.getBytes());

        return CommonUtils.bytesToHex(md.digest()).substring(8);
    }

    /**
     * Hashes the ANDROID_ID the same way as sha1Hash, also yielding 32 hex digits or null when
     * SHA-1 is missing.
     */
    public final String deviceIdHash()
    {
        String salted = new StringBuilder().append(
                Settings.Secure.getString(core.context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .append(Preferences.getServerCompanyId()).toString();
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            core.logManager.defaultTarget.log("SHA-1 is not implemented on this device");
            return null;
        }
        md.update(salted.getBytes());

        return CommonUtils.bytesToHex(md.digest()).substring(8);
    }
}
