/*
 * Accepts a file name only when the whole name is one or more digits, such as "1234"; "12a" and an
 * empty name are rejected.
 */
package app.myapps.filter;

import ch.dorlevan.meltemex.app.ui.selfcare.apps.MyAppsActivity;

import java.io.File;
import java.io.FilenameFilter;

public class NumericFileFilter implements FilenameFilter {
    public NumericFileFilter(MyAppsActivity myAppsActivity) {
    }

    @Override
    public boolean accept(File file, String filename) {
        return filename.matches("\\d+");
    }
}
