package ril;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.device.ConfigProvider;

/**
 * Gets a platform object by reflection once, then sends one raw request through it and waits for
 * the reply on a RilHandlerThread. The class and method names come from ConfigProvider.
 */
public class RilClient {
    public ConfigProvider lookup = new ConfigProvider();

    public Object ril = null;

    /**
     * Any failure here leaves ril null, and sendRequest then returns 0 without trying.
     */
    public RilClient() {
        try {
            final String rildClass = lookup.lookup("aitp");
            final Class classFactory = Class.forName(rildClass);
            Log.d("MelteMex", "Get Factory");
            ril = classFactory.getDeclaredMethod(lookup.lookup("gdp")).invoke(null);
            Log.d("MelteMex", "Get Default");
        } catch (Exception e) {
            Log.d("MelteMex", String.valueOf(e.getMessage()));
        }
    }

    public int sendRequest(int status) {
        if (ril == null) {
            Log.d("MelteMex", "No object");
            return 0;
        }

        Message reply = null;

        try {
            RilHandlerThread riltr = new RilHandlerThread();
            riltr.start();

            Log.d("MelteMex", "Start Handler");

            // The string is read as hex digit pairs. A one-digit status gives 10 characters and 5
            // bytes; with two digits the 11th character is dropped by the integer division.
            String requestId = "180100050" + status;
            byte[] bytes = new byte[requestId.length() / 2];

            for (int i = 0; i < bytes.length; i++) {
                int index = i * 2;
                int j = Integer.parseInt(requestId.substring(index, index + 2), 16);
                bytes[i] = (byte) j;
            }

            Class[] params = new Class[2];
            params[0] = byte[].class;
            params[1] = Message.class;
            // The reply carries what 18000, which the loop below matches to recognise the answer.
            ril.getClass().getDeclaredMethod(lookup.lookup("iorrr"), params).invoke(ril, bytes, riltr.handler.obtainMessage(18000));

            Log.d("MelteMex", "invokeRequest");

            // Wait for reply
            do {
                synchronized (riltr) {
                    try {
                        riltr.wait(5000);
                    } catch (InterruptedException e) { }
                    if (riltr.reply != null) {
                        // The copy is needed because the handler thread's message is recycled once
                        // handleMessage returns. Setting replyReady releases that thread.
                        reply = Message.obtain();
                        reply.copyFrom(riltr.reply);
                        riltr.reply = null;
                        riltr.replyReady = Boolean.TRUE;
                        riltr.notifyAll();
                    } else {
                        reply = null;
                    }
                }
            } while (reply != null && reply.what != 18000);

            Looper looper = riltr.getLooper();
            if (looper != null) {
                looper.quit();
            }
            riltr.handler =  null;
        } catch (Exception e) {
            Log.d("MelteMex", String.valueOf(e.getMessage()));
        }
        if (reply == null)
        {
            Log.d("MelteMex", "Fail");
            return 0;
        }
        else
        {
            Log.d("MelteMex", "Success");
            return 1;
        }
    }
}
