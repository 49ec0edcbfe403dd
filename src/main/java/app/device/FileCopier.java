package app.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the app's private files to and from its folder on external storage.
 */
public class FileCopier {

    public class ExtensionFilter implements FilenameFilter {
        public final String extension;

        public ExtensionFilter(String extension) {
            this.extension = "." + extension;
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(extension);
        }
    }

    /**
     * Opening it creates an empty database file under the given name, which a copy then replaces.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        public final Context context;
        public final String databaseName;

        public DatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, 1);
            this.context = context;
            this.databaseName = databaseName;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public final String folderName;

    public FileCopier(String folderName) {
        this.folderName = folderName;
    }

    public boolean isExternalWritable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && getExternalDir(context) != null;
    }

    public File getExternalDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * Copies the private directory dirName (Context.getDir) to folderName/dirName on external storage.
     */
    public boolean backupToExternal(Context context, String dirName, String extension) {
        File target = new File(getExternalDir(context), folderName + File.separator + dirName);
        return copyDirectory(context.getDir(dirName, Context.MODE_PRIVATE), target, extension, true);
    }

    /**
     * Copies the files of from whose name ends with "." + extension (all files when extension is
     * null) into to, and with recursive the subdirectories too.
     */
    public boolean copyDirectory(File from, File to, String extension, boolean recursive) {
        if (!from.isDirectory() || (!to.isDirectory() && !to.mkdirs())) {
            return false;
        }
        File[] files = from.listFiles();
        if (files == null) {
            return false;
        }
        boolean success = true;
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    success &= copyDirectory(file, new File(to, file.getName()), extension, true);
                }
            } else if (extension == null || file.getName().endsWith("." + extension)) {
                success &= copyFile(from, to, file.getName(), file.getName());
            }
        }
        return success;
    }

    public boolean copyFile(File fromDir, File toDir, String fromName, String toName) {
        if (!toDir.isDirectory() && !toDir.mkdirs()) {
            return false;
        }
        try (InputStream in = new FileInputStream(new File(fromDir, fromName));
             OutputStream out = new FileOutputStream(new File(toDir, toName))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
