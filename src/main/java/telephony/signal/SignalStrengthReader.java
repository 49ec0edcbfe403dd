/*
 * Uses reflection to find which methods the platform's SignalStrength class exposes, and reads int
 * values through its fields or no-arg methods. The names checked come from ConfigProvider once, in
 * the static initializer. The constructor records a presence flag for each name; hasModelField is
 * checked only for a few listed device models and is false for all others. Failed reads are logged
 * through SdkCore's default log target and return null. levelToDbm maps a level from 0 to 4 to a
 * fixed dBm value.
 */
package telephony.signal;

import android.os.Build;
import android.telephony.SignalStrength;

import app.core.SdkCore;
import app.device.ConfigProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SignalStrengthReader {


    /**
     * Captured from SdkCore.instance when the reader is built; only its log manager is used here.
     */
    public SdkCore signalMode = SdkCore.instance;

    public final static String primaryFieldName;
    public final static String secondaryFieldName;
    public final static String modelFieldName;
    public final static String tertiaryFieldName;

    static {
        // Runs once when the class loads, so every instance checks the same four names.
        ConfigProvider configProvider = new ConfigProvider();
        primaryFieldName = configProvider.lookup("gWR");
        secondaryFieldName = configProvider.lookup("gGD");
        modelFieldName = configProvider.lookup("gGSB");
        tertiaryFieldName = configProvider.lookup("gDB");
    }

    public final boolean hasPrimaryField;
    public final boolean hasSecondaryField;
    public final boolean hasModelField;
    public final boolean hasTertiaryField;

    public SignalStrengthReader() {
        hasPrimaryField = hasMethod(SignalStrength.class, primaryFieldName);
        hasSecondaryField = hasMethod(SignalStrength.class, secondaryFieldName);
        String model = Build.MODEL;
        // For the models that call hasMethod, the flag is true only if SignalStrength exposes the
        // name. Every other model, listed or not, gets false.
        if (model.equals("GT-I9070"))
            hasModelField = this.hasMethod(SignalStrength.class, modelFieldName);
        else if (model.equals("GT-I9100"))
            hasModelField = false;
        else if (model.equals("GT-I8160"))
            hasModelField = this.hasMethod(SignalStrength.class, modelFieldName);
        else if (model.equals("GT-P7500"))
            hasModelField = this.hasMethod(SignalStrength.class, modelFieldName);
        else if (model.equals("GT-I8190"))
            hasModelField = this.hasMethod(SignalStrength.class, modelFieldName);
        else if (model.equals("GT-I8190N"))
            hasModelField = this.hasMethod(SignalStrength.class, modelFieldName);
        else if (model.equals("GT-N7000"))
            hasModelField = false;
        else
            hasModelField = false;

        hasTertiaryField = hasMethod(SignalStrength.class, tertiaryFieldName);
    }

    /**
     * getMethods covers public methods, inherited ones included. Only the name is matched,
     * whatever the parameters, and a null name never matches.
     */
    public final boolean hasMethod(Class<?> classObj, String methodName) {
        Method[] methods = classObj.getMethods();
        boolean hasMethod = false;
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                hasMethod = true;
                break;
            }
        }

        return hasMethod;
    }

    // Falls back to reading the named int field by reflection when the value is missing or invalid
    public Integer readIntField(Integer value, SignalStrength signalStrength, String fieldName) {
        // -1 and Integer.MAX_VALUE count as invalid, like null. A value of 5 is returned
        // unchanged, while -1 triggers the reflective read.
        if (value != null && value != -1 && value != Integer.MAX_VALUE)
            return value;
        Field f;
        try {
            // getDeclaredField sees only fields declared on SignalStrength itself, not on its
            // superclasses; setAccessible is needed to read private ones.
            f = SignalStrength.class.getDeclaredField(fieldName);
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            signalMode.logManager.defaultTarget.logError(e);
            return null;
        }
        try {
            return f.getInt(signalStrength);
        } catch (Exception e) {
            signalMode.logManager.defaultTarget.logError(e);
            return null;
        }
    }

    /**
     * Needs a public method with no parameters. A result that is not an Integer, including null,
     * gives null.
     */
    public Integer readIntMethod(SignalStrength signalStrength, String methodName) {
        Method m;
        try {
            m = SignalStrength.class.getMethod(methodName, new Class<?>[0]);
        } catch (NoSuchMethodException e) {
            signalMode.logManager.defaultTarget.logError(e);
            return null;
        }
        try {
            Object instance = m.invoke(signalStrength, new Object[0]);
            if (instance instanceof Integer)
                return (Integer) instance;
            else
                return null;
        } catch (Exception e) {
            signalMode.logManager.defaultTarget.logError(e);
            return null;
        }
    }

    /**
     * Converts a signal level to a value in dBm.
     *
     * @param level an integer representation of the signal level
     * @return a value of the signal level in dBm.
     */
    public int levelToDbm(int level) {
        // For example, level 3 gives -90 dBm. Any level outside 0 to 4, such as -1 or 5, falls to
        // the default of -112.
        switch (level) {
            case 4:
                return -80;
            case 3:
                return -90;
            case 2:
                return -96;
            case 1:
                return -104;
            case 0:
                return -110;
            default:
                return -112;

        }
    }

}
