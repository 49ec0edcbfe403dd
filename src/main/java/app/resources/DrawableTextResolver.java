/*
 * Static helpers that load Android resources for display. One helper fetches an application's icon
 * and shrinks bitmap icons to a per-density square size. Another expands @string/ and @color/
 * references embedded in text and turns the result into HTML when it contains markup. A third
 * looks up a string resource by a prefixed name and falls back to a readable not-found message.
 */
package app.resources;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DrawableTextResolver {

    // Scales the application icon down to the icon size of the given density
    public static Drawable getAppIcon(PackageManager pckMan, Resources resources, String packageName, int density) {
        // Stays null if the package is not installed, because NameNotFoundException is caught
        // below.
        Drawable icon = null;
        try {
            icon = pckMan.getApplicationIcon(packageName);
            if(icon != null && icon instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Caps are 36 px for low, 48 for medium, 72 for high, 96 for xhigh and 120 for any
                // other density. Scaling happens only when either side exceeds the cap, and it
                // always produces a square, so a 100x50 icon at medium density becomes 48x48 and
                // loses its aspect ratio.
                switch (density) {
                    case DisplayMetrics.DENSITY_LOW:
                        if(width > 36 || height > 36) {
                            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 36, 36, true);
                            icon = new BitmapDrawable(resources, newBitmap);
                        }
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        if(width > 72 || height > 72) {
                            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 72, 72, true);
                            icon = new BitmapDrawable(resources, newBitmap);
                        }
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        if(width > 48 || height > 48) {
                            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 48, 48, true);
                            icon = new BitmapDrawable(resources, newBitmap);
                        }
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        if(width > 96 || height > 96) {
                            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
                            icon = new BitmapDrawable(resources, newBitmap);
                        }
                        break;
                    default:
                        if(width > 120 || height > 120) {
                            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                            icon = new BitmapDrawable(resources, newBitmap);
                        }
                }
            } else {
                // Any icon that is not a bitmap is replaced by the system default activity icon
                // rather than being scaled.
                icon = pckMan.getDefaultActivityIcon();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Returns one resolved (references) text resource
     * @param context  	Context of a class to get the default package
     * @param resource	Resource number
     * @return	CharSequence Resolved string
     */
    public static CharSequence getText(Context context, int resource) {
        // Loads the raw string, then expands any references it contains, so the result may be a
        // Spanned rather than a String.
        CharSequence value = resolveResourceReferences(context ,context.getResources().getString(resource));
        return value;
    }
    /**
     * Resolves resource references inside a Text
     * The format is @string/string_case_name or @color/color_name
     * @param context      Context (the given application) to get the resources and the package name
     * @param value  Text to be resolved
     * @return  CharSequence
     */
    public static CharSequence resolveResourceReferences(Context context, String value) {
        // Null or empty input yields null, not an empty string.
        if ((value == null || value.length() == 0)) {
            return null;
        }
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        String replaced = value;

        //String resources
        Pattern mStringPattern = Pattern.compile("(@string/[a-zA-Z0-9_]+)");
        Matcher mStringMatcher = mStringPattern.matcher(replaced);
        // Matching restarts from index 0 on the rewritten text, so references inside substituted
        // strings are expanded too. The cap of 256 passes stops two strings that reference each
        // other from looping forever.
        int limit_content = 0x00000100;

        while (mStringMatcher.find(0) && limit_content > 0) {
            String stringName = mStringMatcher.group(1);
            // substring(1) drops the leading '@', giving a "string/name" lookup key.
            int id = resources.getIdentifier(stringName.substring(1), "string", packageName);
            // String.replace swaps every occurrence of this reference at once; an unknown name is
            // replaced by an empty string.
            replaced = replaced.replace(stringName, id != 0 ? resources.getString(id) : "");
            mStringMatcher = mStringPattern.matcher(replaced);
            limit_content--;
        }

        //Color resources
        Pattern mColorPattern = Pattern.compile("(@color/[a-zA-Z0-9_.]+)");
        Matcher mColorMatcher = mColorPattern.matcher(replaced);
        limit_content = 0x00000100; //reset

        while (mColorMatcher.find(0) && limit_content > 0) {
            String colorName = mColorMatcher.group(1);
            int id = resources.getIdentifier(colorName.substring(1), "color", packageName);
            // An unknown color falls back to "#ff00ff". An opaque 9-character value such as
            // "#ff336699" has its "ff" alpha dropped and becomes "#336699". A value with any other
            // alpha keeps all nine characters.
            String color = id != 0 ? resources.getString(id) : "#ff00ff";
            if(color.length() > 7) {
                color = color.replace("#ff", "#");
            }
            replaced = replaced.replace(colorName, color);
            mColorMatcher = mColorPattern.matcher(replaced);
            limit_content--;
        }
        CharSequence result;
        // Only text containing '<' is parsed as HTML, so plain text with no markup comes back as
        // the plain String.
        if(replaced.contains("<")) {
            result = Html.fromHtml(replaced);
        } else {
            result = replaced;
        }
        return result;
    }


    /**
     * Resolves the string resource named StringName_ followed by the given name
     * @param context Context
     * @param resource Resource name
     * @return Resolved text into a String object, or a not-found message
     */
    public static String getStringOrDefault(Context context, String resource) {
        String defaultResource = "StringName Not Found: " + resource;
        // For resource "title" this looks up string/StringName_title.
        String appResource = "string/StringName_"+resource;
        // A missing context, resources or package name yields the not-found message instead of
        // throwing.
        if(context == null || context.getResources() == null || context.getPackageName() == null) {
            return defaultResource;
        }

        Resources mResources = context.getResources();
        String mPackageName = context.getPackageName();
        int id = mResources.getIdentifier(appResource, "string", mPackageName);
        // getIdentifier returns 0 when no resource has that name.
        if (id != 0) {
            return mResources.getString(id) ;
        } else {
            return defaultResource;
        }
    }
}
