/*
 * Static helpers for a Catelog's files and for external storage. Each Catelog owns files named by
 * its id plus .mp3, .lrc, .txt or .tran in a target directory. Its has-flags choose which of these
 * deleteFile removes and isResourceExist checks.
 */
package org.vv.business;

import android.os.Environment;

import java.io.File;

import org.vv.vo.Catelog;

public class SDCardHelper {
    /**
     * A file whose flag is unset stays on disk even if it exists, and a missing file is skipped.
     */
    public static void deleteFile(Catelog catelog, File targetDir) {
        if (catelog.isHasSound()) {
            File soundFile = new File(targetDir, catelog.getId() + ".mp3");
            if (soundFile.exists()) {
                soundFile.delete();
            }
        }

        if (catelog.isHasLRC()) {
            File lrcFile = new File(targetDir, catelog.getId() + ".lrc");
            if (lrcFile.exists()) {
                lrcFile.delete();
            }
        }

        if (catelog.isHasTXT()) {
            File txtFile = new File(targetDir, catelog.getId() + ".txt");
            if (txtFile.exists()) {
                txtFile.delete();
            }
        }

        if (catelog.isHasTran()) {
            File tranFile = new File(targetDir, catelog.getId() + ".tran");
            if (tranFile.exists()) {
                tranFile.delete();
            }
        }
    }

    /**
     * Each unflagged type counts as present, and the .lrc file takes no part. Example: with sound
     * and text flagged, the .mp3 present and the .txt missing, the result is false.
     */
    public static boolean isResourceExist(Catelog catelog, File targetDir) {
        boolean soundResult = true;
        if (catelog.isHasSound()) {
            final File soundFile = new File(targetDir, catelog.getId() + ".mp3");
            soundResult = soundFile.exists();
        }

        boolean txtResult = true;
        if (catelog.isHasTXT()) {
            final File txtFile = new File(targetDir, catelog.getId() + ".txt");
            txtResult = txtFile.exists();
        }

        boolean tranResult = true;
        if (catelog.isHasTran()) {
            final File tranFile = new File(targetDir, catelog.getId() + ".tran");
            tranResult = tranFile.exists();
        }
        return soundResult && txtResult && tranResult;
    }

    /**
     * True when external storage is mounted and writable.
     */
    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The package's cache directory on external storage, Android/data/<packageName>/cache/, ending
     * in a separator so that a file name can be appended. The directory is created if missing.
     */
    public static String getCacheDir(String packageName) {
        // With package name a.b, the result ends in Android/data/a.b/cache/ under the external
        // storage root.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android" + File.separator
                + "data" + File.separator + packageName + File.separator + "cache");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
