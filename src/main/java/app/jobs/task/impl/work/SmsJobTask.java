package app.jobs.task.impl.work;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.SmsManager;

import app.call.model.SmsSendResult;
import app.call.state.PhoneRecord;
import app.call.state.ReadOnlyPhoneRecord;
import app.format.NtpTimeSync;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.job.state.LoopJob;
import app.jobs.message.Message;
import app.jobs.task.spec.SmsSpec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Sends one SMS of an SMS job. The radio's sent report comes back as the
 * "ch.dorlevan.meltemex.sent_sms_a" broadcast with the message's uuid, which SmsJobTaskManager
 * pairs with the SmsSentEvent sent here.
 */
public class SmsJobTask extends JobTask {

    public SmsJobTask(JobExecutorAgent context) {
        super(context);
    }

    @Override
    public void onStart() {
        SmsSpec sms = (SmsSpec) spec;
        String uuid = UUID.randomUUID().toString();
        int repetition = parent instanceof LoopJob ? ((LoopJob) parent).index - 1 : 0;

        PhoneRecord record = new PhoneRecord();
        record.setCoverage(sms);
        record.setAddress(uuid);
        record.setAttempts(repetition);
        record.setReceivedAt(SystemClock.elapsedRealtime());
        record.setCreatedAt(NtpTimeSync.getInstance().now());
        record.destinationNumber = sms.sender;
        record.smscNumber = sms.body;
        if (sms.recipient != null) {
            record.bodyHash = sha256Hex(sms.recipient);
            record.bodyLength = sms.recipient.length();
        }

        Intent sent = new Intent("ch.dorlevan.meltemex.sent_sms_a");
        sent.setPackage(context.context.getPackageName());
        sent.putExtra("uuid", uuid);
        sent.putExtra("repetition", repetition);
        PendingIntent sentIntent = PendingIntent.getBroadcast(context.context, uuid.hashCode(), sent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            SmsManager.getDefault().sendTextMessage(sms.sender, sms.body, sms.recipient, sentIntent, null);
        } catch (Exception e) {
            context.logException("[#SmsJobTask]: Sending failed", e);
            record.setStatus(SmsSendResult.NoCoverage);
        }

        sendToParent(new SmsSentEvent(new ReadOnlyPhoneRecord(record)));
        sendStop();
    }

    /**
     * Hex digits as SmsSessionAgent writes them for received messages, so both ends match.
     */
    public static String sha256Hex(String msg) {
        try {
            byte[] byteData = MessageDigest.getInstance("SHA256").digest(msg.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : byteData) {
                hexString.append(Integer.toHexString(0xFF & b));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    @Override
    public void onStartMessage() {

    }

    @Override
    public void onChildDone() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onCancel(boolean cancelAll) {

    }

    @Override
    public void onChildFinished() {

    }

    @Override
    public void onChildMessage(Message msg) {

    }

    @Override
    public void onSelfMessage(Message msg) {

    }

    @Override
    public void onMessageFromChild(Message msg) {

    }

    @Override
    public void onProgress(int progress) {

    }
}
