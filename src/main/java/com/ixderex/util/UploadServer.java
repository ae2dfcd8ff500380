package com.ixderex.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The upload page the print screens show as a QR code (http://<Wi-Fi IP>:<port>). A picture
 * posted from it is saved as upload.jpg in the screens' disk cache dir, then the screen's
 * handler gets what 14.
 */
public class UploadServer extends NanoHTTPD {
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>PhoneCut</title></head>"
            + "<body><h3>%s</h3><form method=\"post\" enctype=\"multipart/form-data\">"
            + "<input type=\"file\" name=\"file\" accept=\"image/*\"> <input type=\"submit\" value=\"Upload\">"
            + "</form></body></html>";
    private final Context mContext;
    private final Handler mHandler;

    /** Listens on the phone's Wi-Fi address, or on every address while not on Wi-Fi. */
    public UploadServer(Context context, Handler handler, int port) {
        super(new WifiAdmin(context).getIpAddress(), port);
        mContext = context.getApplicationContext();
        mHandler = handler;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() != Method.POST) {
            return page(Response.Status.OK, "Choose a picture to print");
        }
        Map<String, String> files = new HashMap<String, String>();
        try {
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            return page(Response.Status.BAD_REQUEST, "Upload failed");
        }
        // parseBody keeps the file in a temporary file that is deleted after this reply
        String temp = files.get("file");
        if (temp == null) {
            return page(Response.Status.BAD_REQUEST, "No picture chosen");
        }
        try {
            copy(new File(temp), new File(getDiskCacheDir(mContext), "upload.jpg"));
        } catch (IOException e) {
            return page(Response.Status.INTERNAL_ERROR, "Upload failed");
        }
        mHandler.sendEmptyMessage(14);
        return page(Response.Status.OK, "Uploaded. Another picture?");
    }

    private static Response page(Response.Status status, String title) {
        return newFixedLengthResponse(status, MIME_HTML, String.format(PAGE, title));
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    // The same folder as the print screens' getDiskCacheDir
    private static String getDiskCacheDir(Context context) {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
                ? context.getExternalCacheDir().getPath() : context.getCacheDir().getPath();
    }
}
