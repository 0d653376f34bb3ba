package com.bravimex.apps.library;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the file or shortcut an app was launched with.
 */
public class IntentFiles {

    public static class FileInfo {
        //True when a file was found for the intent's data
        public boolean resolved = false;
        //The file's extension in lower case, without the dot
        public String extension = "";
        public File file = null;
        public Uri uri = null;
        //True when the data is a shortcut string rather than a file
        public boolean rawPath = false;
        //For a shortcut: its last path segment, and everything after the scheme
        public String path = "";
        public String remainder = "";
    }

    /**
     * A file: URI gives that file. A content: URI is copied into the cache folder under its last
     * path segment. Any other data is a shortcut string, e.g. "hangman://shortcut/daily" gives
     * path "daily" and remainder "shortcut/daily".
     */
    public static FileInfo readIntent(Context context, Intent intent) {
        FileInfo fi = new FileInfo();
        Uri uri = (intent == null) ? null : intent.getData();
        if (uri == null || uri.getScheme() == null) {
            return fi;
        }

        if (uri.getScheme().contentEquals("file")) {
            fi.file = new File(uri.getPath());
        } else if (uri.getScheme().contentEquals("content")) {
            fi.file = new File(context.getCacheDir(), new File(uri.getPath()).getName());
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(fi.file)) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return fi;
            }
        } else {
            fi.rawPath = true;
            fi.path = (uri.getLastPathSegment() == null) ? "" : uri.getLastPathSegment();
            fi.remainder = uri.getSchemeSpecificPart().replaceFirst("^/+", "");
            return fi;
        }

        fi.uri = uri;
        fi.resolved = fi.file.exists();
        String name = fi.file.getName();
        if (name.contains(".")) {
            fi.extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        }
        return fi;
    }
}
