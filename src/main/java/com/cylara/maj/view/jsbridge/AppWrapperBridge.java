/*
 * Lets page script call into native code for two actions: opening a URL in the browser, and saving
 * base64 data as a file in the public Downloads folder and then launching a viewer for it. Each
 * script entry point takes a callback id and a JSON parameter string. It hands a StringComputation
 * to the inherited runInBackgroundWithResult along with that callback id. A thrown exception ends
 * the computation, for example InvalidParametersException for bad JSON or a path outside
 * Downloads. notifyBackButtonTap works in the other direction, publishing an event to the page on
 * the main thread.
 */
package com.cylara.maj.view.jsbridge;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.cylara.maj.view.bridge.BridgeApi;
import com.cylara.maj.view.bridge.ScriptDispatcher;
import com.cylara.maj.view.bridge.StringComputation;
import com.cylara.maj.view.error.InvalidParametersException;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class AppWrapperBridge extends BridgeApi {
    /**
     * Used by both script entry points, once to open a URL and once to start the viewer activity
     * for a saved file.
     */
    private MobiAudit mobiAudit;

    public AppWrapperBridge(ScriptDispatcher dispatcher, MobiAudit mobiAudit){
        super(dispatcher);
        this.mobiAudit = mobiAudit;
    }

    @Override
    public String getName() {
        return "AppWrapperBridgeAPI";
    }

    @Override
    public String getVersion() {
        return "1.2.0";
    }

    @Override
    public int getVersionCode() {
        return 10200;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. The appended separator stops a sibling such as "Download2" from matching "Download".
     * For example, filename "../x" yields Downloads/../x.ext, whose canonical path lies outside
     * Downloads, so the result is false.
     */
    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Has no JavascriptInterface annotation, so page script cannot call it. It publishes the event
     * on the main thread with no payload.
     */
    public void notifyBackButtonTap() {
        runOnMainThread(new Runnable() {
            public void run() {
                publishEvent("AppWrapper.NativeBackButtonTap", null);
            }
        });
    }

    @JavascriptInterface
    public void openInBrowser(int callbackId, final String params) {
        runInBackgroundWithResult(callbackId, new StringComputation() {
            private String src;

            @Override
            public String compute() {
                // Any parse failure, including a missing "src" key, is reported as
                // InvalidParametersException rather than a generic error.
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    src = jsonObject.getString("src");
                } catch (Exception e) {
                    throw new InvalidParametersException("Could not parse parameters.", e);
                }

                mobiAudit.openUrl(src);
                return null;
            }
        });
    }

    @JavascriptInterface
    public void persistAndOpenFile(int callbackId, final String params) {
        runInBackgroundWithResult(callbackId, new StringComputation() {
            private String filename;
            private String extension;
            private String data;
            private String uriString;

            @Override
            public String compute() {
                // parse parameters
                try {
                    // All three keys are required; getString throws on a missing key, and that
                    // becomes InvalidParametersException below.
                    JSONObject jsonObj = new JSONObject(params);
                    filename = jsonObj.getString("filename");
                    extension = jsonObj.getString("extension");
                    data = jsonObj.getString("data");
                } catch (Exception e) {
                    throw new InvalidParametersException("Could not parse parameters.", e);
                }

                File target;
                FileOutputStream binaryFileOutputStream = null;

                // Get Download Directory
                final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                // A missing Downloads folder is created here. Failure to create it is a plain
                // RuntimeException, not a parameter error.
                if(!downloadDir.exists()) {
                    if(!downloadDir.mkdirs()) {
                        throw new RuntimeException("Cannot create Download Folder!");
                    }
                }

                target = new File(downloadDir.getPath(), filename + "." + extension);

                // Avoid duplicates
                if(target.exists()) {
                    // Picks the first free name by inserting a counter. With report.pdf and
                    // report(1).pdf already present, the loop tries report(1) and then report(2),
                    // and the data is written to report(2).pdf.
                    int counter = 1;
                    while(target.exists()) {
                        target = new File(downloadDir.getPath(), filename + "(" + counter + ")." + extension);
                        counter++;
                    }
                }

                // Keep the file inside the Download Directory
                try {
                    // Runs after the renaming, so it tests the final path. The
                    // IllegalArgumentException, and any IOException from resolving canonical
                    // paths, is caught below and rewrapped, so the page sees the same error as for
                    // malformed JSON.
                    if (!isWithinDirectory(downloadDir, target)) {
                        throw new IllegalArgumentException("File name must stay inside the Download Folder.");
                    }
                } catch (Exception e) {
                    throw new InvalidParametersException("Could not parse parameters.", e);
                }
                // open binary stream
                try {
                    // A base64 decode failure throws before the file is opened, so nothing is
                    // created. A failure after the stream opens closes it and deletes the partly
                    // written file.
                    byte[] decodedData = Base64.decode(data, Base64.DEFAULT);
                    binaryFileOutputStream = new FileOutputStream(target);
                    binaryFileOutputStream.write(decodedData);
                    binaryFileOutputStream.flush();
                    binaryFileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (binaryFileOutputStream != null) {
                        try {
                            binaryFileOutputStream.close();
                        } catch (IOException ignored) {
                        }
                        target.delete();
                    }
                    throw new RuntimeException(e);
                }

                // use file provider to provide URI of created file
                Uri contentUri = FileProvider.getUriForFile(BaseApplication.getAppContext(),
                    BaseApplication.getAppContext().getPackageName() + ".provider", target);
                // The viewer receives a content URI from FileProvider, using the authority
                // "<package name>.provider", instead of the raw file path.
                uriString = contentUri.toString();

                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));

                // Check whether any App exist that can open the file
                PackageManager mgr = BaseApplication.getAppContext().getPackageManager();
                // Checks for a handler before launching, because startActivity with no matching
                // activity would throw. The file stays on disk, and the error carries its path so
                // the page can report where it was saved.
                List<ResolveInfo> list = mgr.queryIntentActivities(intent, 0);
                if (list.size() == 0) {
                    CannotOpenFileError openFileError = new CannotOpenFileError();
                    openFileError.putExtra("filePath", target.getPath());
                    throw openFileError;
                }
                // Without this grant the chosen viewer could not read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mobiAudit.startActivity(intent);

                return null;
            }
        });
    }
}
