/*
 * Static helpers the screens call directly: alert dialogs, parsing of server values that come as
 * numbers or text, and matching of spoken Spanish words. Also camera photo files with their
 * rotation and scaling, permission checks, and lookups in the pending visits stored by
 * SettingsData. The only state held here is the two lookup maps, filled once in the static block.
 * Everything else is files and preferences, read or written on each call.
 */
package com.talrolia.guests.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers shared by the screens: dialogs, number parsing of server values, camera photos and the
 * stored visits.
 */
@SuppressWarnings("deprecation")
public class Utils {

    /**
     * Default request code that the camera result comes back with in the activity's
     * onActivityResult.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 13;
    /**
     * Must equal the authority of the app's FileProvider, or getUriForFile throws.
     */
    public static final String FILE_PROVIDER = "com.talrolia.guests.fileprovider";

    /** Background colour of each sector a reference may belong to. */
    public static final Map<String, String> SECTOR_COLORS = new HashMap<>();
    /** Display name of each colour the plate-reading service answers, keyed in lower case. */
    public static final Map<String, String> colorsMap = new HashMap<>();

    static {
        SECTOR_COLORS.put("ROJO", "#E53935");
        SECTOR_COLORS.put("AZUL", "#1E88E5");
        SECTOR_COLORS.put("VERDE", "#43A047");
        SECTOR_COLORS.put("AMARILLO", "#FDD835");
        SECTOR_COLORS.put("NARANJA", "#FB8C00");
        SECTOR_COLORS.put("MORADO", "#8E24AA");
        // Both grey spellings map to GRIS; a colour not listed gives null from get.
        colorsMap.put("white", "BLANCO");
        colorsMap.put("black", "NEGRO");
        colorsMap.put("silver", "PLATA");
        colorsMap.put("gray", "GRIS");
        colorsMap.put("grey", "GRIS");
        colorsMap.put("red", "ROJO");
        colorsMap.put("blue", "AZUL");
        colorsMap.put("green", "VERDE");
        colorsMap.put("yellow", "AMARILLO");
        colorsMap.put("brown", "CAFE");
        colorsMap.put("orange", "NARANJA");
    }

    /**
     * The index is the value, so position 3 holds "tres" and the largest word is diez, 10.
     */
    private static final String[] NUMBER_WORDS = {"cero", "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete",
            "ocho", "nueve", "diez"};

    public static String md5(String s) {
        try {
            // Sign 1 makes BigInteger treat the digest as positive, and %032x restores leading
            // zeros. The result is 32 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void showDialog(Activity activity, String message, String title) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("Aceptar", null).show();
    }

    /** Like showDialog, but the button closes the screen. */
    public static void showDialogFinish(final Activity activity, String message, String title) {
        // Not cancelable, so Back or an outside tap cannot close the dialog without finishing the
        // screen.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).show();
    }

    /** A number the server sent as a number or as text; 0 for null. */
    public static int getInt(Object value) {
        // Values beyond int range wrap by the narrowing cast, e.g. 4294967297 becomes 1.
        return (int) getLong(value);
    }

    public static long getLong(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text is parsed as a double and truncated toward zero, so "12.9" gives 12 and "-3.5"
        // gives -3. Non-numeric text throws NumberFormatException.
        return (long) Double.parseDouble(value.toString().trim());
    }

    /** Like getInt, but 0 for anything that is not a number. */
    public static int getIntorNull(Object value) {
        // Catches getLong's NumberFormatException, so "abc" gives 0, as null does.
        try {
            return getInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int parseIntS(String value) {
        try {
            // Trimmed first, so " 42 " gives 42. Null, decimals such as "4.5" and out-of-range
            // text all give 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The first Spanish number word ("tres") of a spoken phrase; 0 when there is none. */
    public static int parseIntNS(String phrase) {
        // Words are split on whitespace and compared whole, so "tres." with punctuation does not
        // match. The first matching word wins: "quiero dos o tres" gives 2.
        for (String word : phrase.toLowerCase().split("\\s+")) {
            if (word.equals("un") || word.equals("una")) {
                return 1;
            }
            // Starts at 1, so "cero" never matches and yields 0 as no match does.
            for (int i = 1; i < NUMBER_WORDS.length; i++) {
                if (word.equals(NUMBER_WORDS[i])) {
                    return i;
                }
            }
        }
        return 0;
    }

    /** The entry of tipos that the spoken text names, or "" when none does. */
    public static String getTipo(String[] tipos, String spoken) {
        // An exact match after trimming and lower-casing comes first; partial matches are only
        // tried in the second pass.
        String said = spoken.trim().toLowerCase();
        for (String tipo : tipos) {
            if (tipo.trim().toLowerCase().equals(said)) {
                return tipo;
            }
        }
        for (String tipo : tipos) {
            String t = tipo.trim().toLowerCase();
            // Containment is checked both ways, so with tipos {"Taxi", "Auto"} the text "un taxi"
            // gives Taxi. Empty strings are excluded because every string contains them.
            if (!t.isEmpty() && !said.isEmpty() && (said.contains(t) || t.contains(said))) {
                return tipo;
            }
        }
        return "";
    }

    public static String dispatchTakePictureIntent(Activity activity) {
        return dispatchTakePictureIntent(activity, REQUEST_IMAGE_CAPTURE);
    }

    /** Opens the camera to write a new photo file; returns that file's path. */
    public static String dispatchTakePictureIntent(Activity activity, int requestCode) {
        try {
            File photo = createImageFile(activity);
            // A content URI with a write grant lets the camera app write into the app's own
            // pictures folder.
            Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER, photo);
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(takePicture, requestCode);
            // Returned as soon as the camera starts. The file exists but stays empty until the
            // photo is taken.
            return photo.getAbsolutePath();
        } catch (IOException | ActivityNotFoundException e) {
            e.printStackTrace();
            // Null when the file cannot be created or no camera app handles the intent.
            return null;
        }
    }

    public static File createImageFile(Activity activity) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile adds a random part before .jpg, so two photos in the same second still
        // get distinct names.
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /** Degrees to turn the photo upright, from its EXIF orientation. */
    public static int neededRotation(String path) {
        try {
            // A missing tag counts as normal. Flipped orientations fall to the default case and
            // give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file is treated as upright.
            return 0;
        }
    }

    /** Scales the bitmap so that its longer side is at most maxSize, then turns it by rotation degrees. */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int maxSize, int rotation) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Capped at 1, so small images are not enlarged. For example, 4000x3000 with maxSize 1000
        // gives 0.25, a 1000x750 image before rotation.
        float scale = Math.min(1f, (float) maxSize / Math.max(width, height));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        // Scaling happens before rotation, so maxSize bounds the longer side whichever way the
        // result is turned.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    public static void deleteAllPhotos(Activity activity) {
        // Empties the whole pictures folder that createImageFile writes to, whichever screen made
        // the files.
        File[] photos = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        if (photos != null) {
            for (File photo : photos) {
                photo.delete();
            }
        }
    }

    public static String getRandomImageName(Context context) {
        // A random UUID with its dashes removed: 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            // False at the first permission not granted; with no permissions passed it returns
            // true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** "HH:mm:ss" for a span of milliseconds. */
    public static String getFormattedInterval(long millis) {
        // Negative spans clamp to 0 and hours do not wrap, so 90061000 ms gives 25:01:01.
        long seconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** The visit with that id among the stored pending visits, or null. */
    public static LinkedTreeMap<String, Object> getAut(String id, Context context) {
        ArrayList<LinkedTreeMap<String, Object>> visits = SettingsData.PENDIENTES.getLinkedTreeArrayObject(context);
        if (visits != null) {
            for (LinkedTreeMap<String, Object> visit : visits) {
                // Ids are compared as text after getIntorNull, so a Gson Double 12.0 becomes "12"
                // and matches id "12". A visit without an id matches "0".
                if ((getIntorNull(visit.get("id")) + "").equals(id)) {
                    return visit;
                }
            }
        }
        return null;
    }

    /** Whether the resident has accepted the visit (status "1" among the stored visits). */
    public static boolean isVisitAccepted(String visitId, Context context) {
        LinkedTreeMap<String, Object> visit = getAut(visitId, context);
        // Only the text "1" counts as accepted; a visit that is not found gives false.
        return visit != null && "1".equals(visit.get("status"));
    }

    public static String createAudioTempFile(Context context) throws IOException {
        // Each call creates a new empty file with a unique name in the cache directory.
        return File.createTempFile("call", ".raw", context.getCacheDir()).getAbsolutePath();
    }

    public static void copyFile(File source, File destination) throws IOException {
        // Overwrites the destination. Both streams are closed even when a read or write throws.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    public static void saveVersionName(String versionName, Context context) {
        // Kept under versionName in the same default preferences as SettingsData, outside its enum
        // keys.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("versionName", versionName).apply();
    }

    /** Opens WhatsApp on a chat with that number. */
    public static void sendWhatsappInvitation(Activity activity, String whatsapp) {
        try {
            // When no app can open the chat link, an error dialog is shown instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + whatsapp)));
        } catch (ActivityNotFoundException e) {
            showDialog(activity, "WhatsApp no está instalado", "Error");
        }
    }
}
