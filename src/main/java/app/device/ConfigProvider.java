package app.device;

/**
 * Gives the class, field and file names that the code keeps out of plain sight, by key.
 * Their table is not part of these sources, so each key stands for itself.
 */
public class ConfigProvider {

    public String lookup(String key) {
        return key;
    }
}
