/*
 * Shows a map's description and up to three preview images taken from the launching intent, and
 * lets the user download the map archive, unpack it into the device's worlds folder and then open
 * the game. onCreate reads the extras, binds views and wires the buttons; the install button
 * starts a MapDownloadTask. That task shows a progress dialog, streams the archive into a cache
 * folder on a background thread, reports percent progress to the UI, unzips the archive and then
 * shows a complete or failed dialog. Confirming completion swaps install for play, empties the
 * cache folder and releases ads. The progress views and dialogs are activity fields that the task
 * writes and reads.
 */
package com.BravaBex.minecraftSkins.online.Activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import adapters.PreviewPagerAdapter;

import com.BravaBex.minecraftSkins.R;
import com.BravaBex.minecraftSkins.online.Applications.MyApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

import me.relex.circleindicator.CircleIndicator;

public class ActivityMapDetail extends AppCompatActivity {


    /**
     * Joined with the storage root and worldsPathSuffix in onCreate to form cachePath, so the
     * downloaded archive sits in a folder inside the worlds directory.
     */
    public String cacheFolderName = "cache";
    public String cachePath;
    public String packFileName = "pack.zip";
    /**
     * Begins and ends with a slash, so appending it to the storage root gives a directory path,
     * and appending cacheFolderName then yields ".../minecraftWorlds/cache" with no extra
     * separator.
     */
    public String worldsPathSuffix = "/games/com.mojang/minecraftWorlds/";
    public ProgressBar progressBar;
    public TextView counterView, totalView, titleView;
    public Button installButton, playButton;
    public ImageView backButton, homeButton;
    public AlertDialog downloadDialog, resultDialog;
    public MyApplication myApplication;
    public ViewPager viewPager;
    public CircleIndicator indicator;
    public PreviewPagerAdapter pagerAdapter;
    public TextView descriptionView;

    //binding extras
    public static String EXTRA_MAP_LINK = "maplink";
    /**
     * URL fetched by each MapDownloadTask, both from the install button and from the failed
     * dialog's try-again button.
     */
    public String mapLink;

    public static String EXTRA_DESCRIPTION = "mapDescription";
    public String mapDescription;

    public static String EXTRA_PREVIEW_1 = "mapPreview1";
    public String mapPreview1;

    public static String EXTRA_PREVIEW_2 = "mapPreview2";
    public String mapPreview2;

    public static String EXTRA_PREVIEW_3 = "mapPreview3";
    public String mapPreview3;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_detail);
        readIntentExtras();
        bindViews();
        initAds();
        // Must be set before any download runs; that holds because a task is only started from
        // click handlers, which fire after onCreate returns.
        cachePath = Environment.getExternalStorageDirectory().getPath() + worldsPathSuffix + cacheFolderName;
        // Concatenating with "" turns a missing extra into the text "null" instead of passing null
        // to setText.
        descriptionView.setText("" + mapDescription);
        viewPager = findViewById(R.id.view_pager);
        // Always passes three entries in page order; an entry is null when its extra was not
        // supplied.
        pagerAdapter = new PreviewPagerAdapter(this.getApplicationContext(), packStrings(mapPreview1, mapPreview2, mapPreview3));
        viewPager.setAdapter(pagerAdapter);
        indicator = findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created on each click because an AsyncTask instance can be
                // executed only once; its constructor builds the progress dialog and onPreExecute
                // shows it.
                ActivityMapDetail.this.new MapDownloadTask(ActivityMapDetail.this.getApplicationContext(), mapLink).execute();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play button only launches when the package is found; otherwise it shows a
                // toast instead of falling back to the store page.
                if (isPackageInstalled(ActivityMapDetail.this.getApplicationContext(), getString(R.string.minecraft_pe)))
                    launchOrStore(ActivityMapDetail.this.getApplicationContext(), getString(R.string.minecraft_pe));
                else
                    Toast.makeText(ActivityMapDetail.this.getApplicationContext(), getString(R.string.minecraft_no_installed),
                            Toast.LENGTH_SHORT).show();
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home opens the main activity, releases ads and finishes this one, while back
                // only finishes.
                startActivity(new Intent(getApplicationContext(), ActivityMain.class));
                releaseAds();
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The cast requires the application's Application class to be MyApplication, or it throws
     * ClassCastException.
     */
    public final void initAds() {

        //load the ad banner
        myApplication = (MyApplication) getApplicationContext();
        RelativeLayout bannerLayout = findViewById(R.id.banner_adview);
        myApplication.loadBanner(bannerLayout);


    }

    /**
     * Must run before onCreate touches descriptionView or sets the button listeners; the pager and
     * indicator are looked up separately in onCreate.
     */
    public void bindViews() {
        descriptionView = findViewById(R.id.full_description);
        installButton = findViewById(R.id.Install_btn);
        playButton = findViewById(R.id.play_inMc_btn);
        homeButton = findViewById(R.id.hom);
        backButton = findViewById(R.id.back);
    }

    /**
     * getStringExtra returns null for any key the launching intent did not set, so each of these
     * fields can be null.
     */
    public final void readIntentExtras() {

        mapLink = getIntent().getStringExtra(EXTRA_MAP_LINK);
        mapDescription = getIntent().getStringExtra(EXTRA_DESCRIPTION);
        mapPreview1 = getIntent().getStringExtra(EXTRA_PREVIEW_1);
        mapPreview2 = getIntent().getStringExtra(EXTRA_PREVIEW_2);
        mapPreview3 = getIntent().getStringExtra(EXTRA_PREVIEW_3);
    }


    public final void releaseAds() {
        myApplication = (MyApplication) getApplicationContext();
        myApplication.releaseAds();
    }

    /**
     * A null launch intent means the package has no launchable activity, so a view intent to its
     * store page is built instead. FLAG_ACTIVITY_NEW_TASK is added because callers pass the
     * application context rather than an activity. If no app handles the market scheme, the
     * ActivityNotFoundException branch opens the web store page.
     */
    public final void launchOrStore(Context homeContext, String packageName) {
        try {
            Intent mIntent = homeContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (mIntent == null) {
                //not installed
                mIntent = new Intent(Intent.ACTION_VIEW);
                mIntent.setData(Uri.parse("market://details?id=" + packageName));
            }
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            homeContext.startActivity(mIntent);
        } catch (ActivityNotFoundException e) {
            // if market is not supported on this device use the browser
            homeContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Returns true only when getPackageInfo succeeds; NameNotFoundException or any other exception
     * yields false.
     */
    public final boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm;
        try {
            pm = context.getPackageManager();
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Shows exactly one of the two buttons: play when active is true, install otherwise.
     */
    public final void setButtonsVisible(boolean active) {
        if (active) {
            playButton.setVisibility(View.VISIBLE);
            installButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.GONE);
            installButton.setVisibility(View.VISIBLE);

        }
    }

    public final String[] packStrings(String first, String second, String third) {
        return new String[]{first, second, third};
    }

    /**
     * Inner (non-static) class, so it reads cachePath and mapLink and writes the activity's
     * progress views and dialogs. Progress values are percent strings; the result is doneMessage
     * or failedMessage, which onPostExecute compares.
     */
    public class MapDownloadTask extends AsyncTask<String, String, String> {

        public String failedMessage = "failed";
        public String doneMessage = "done";
        /**
         * Filled from the Content-Length header; URLConnection reports -1 when it is unknown,
         * which formatSize renders as "0".
         */
        public int totalBytes;
        public String mapUrl;

        public MapDownloadTask(Context context, String mapUrl) {
            this.mapUrl = mapUrl;
            showDownloadDialog();

        }

        public final void showDownloadDialog() {
            AlertDialog.Builder dialogCreator = new AlertDialog.Builder(ActivityMapDetail.this);
            LayoutInflater inflater = ActivityMapDetail.this.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialogue_down, null);
            dialogCreator.setView(dialogLayout);
            dialogCreator.setCancelable(false);
            downloadDialog = dialogCreator.create();
            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            downloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // These are activity fields, so each new task replaces them with the views of its own
            // dialog.
            progressBar = dialogLayout.findViewById(R.id.progress_download);
            counterView = dialogLayout.findViewById(R.id.textCounter);
            totalView = dialogLayout.findViewById(R.id.textTotal);
            titleView = dialogLayout.findViewById(R.id.downloadTitle);
            setStatusText(getString(R.string.dialogue_download_map));

            Button cancelButton = dialogLayout.findViewById(R.id.close_btn);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Download Failed !", Toast.LENGTH_SHORT).show();
                    // cancel(true) interrupts the background thread, and a cancelled AsyncTask
                    // does not get onPostExecute, so no result dialog follows.
                    MapDownloadTask.this.cancel(true);
                }
            });
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            downloadDialog.show();
        }

        @Override
        public String doInBackground(String... params) {
            try {
                URL url = new URL(mapUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();
                totalBytes = lengthOfFile;

                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = null;
                try {
                    File cacheDir = new File(cachePath);
                    if (!cacheDir.exists())
                        cacheDir.mkdirs();

                    // A fixed file name, so each download overwrites the previous archive.
                    output = new FileOutputStream(cachePath + "/" + packFileName);

                    // Each 1 KB read publishes a progress update before writing.
                    byte data[] = new byte[1024];

                    long total = 0;

                    int count;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));

                        // writing data to file
                        output.write(data, 0, count);
                    }
                    output.flush();
                } finally {
                    // closing streams, also when the download fails or is cancelled
                    if (output != null)
                        output.close();
                    input.close();
                }
                // An extraction that fails partway is reported as a failure.
                if (!unzip(cachePath + "/" + packFileName))
                    return failedMessage;


                return doneMessage;
            } catch (Exception e) {
                return failedMessage;

            }

        }

        /**
         * Walks the archive entries, resolving each name against the worlds folder; directory
         * entries create that directory and file entries create their parent and then copy the
         * bytes. Any Throwable inside the loop returns false, otherwise true. Opening the archive
         * file happens before the try, so a missing archive throws FileNotFoundException, which
         * doInBackground catches.
         */
        public final boolean unzip(String path) throws FileNotFoundException {

            java.io.InputStream is = new java.io.FileInputStream(path);
            java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(new java.io.BufferedInputStream(is));
            FileOutputStream fout = null;
            try {
                java.util.zip.ZipEntry ze;
                byte[] buffer = new byte[8192];
                int count;

                while ((ze = zis.getNextEntry()) != null) {
                    // For example an entry named "MyWorld/level.dat" maps to
                    // ".../minecraftWorlds/MyWorld/level.dat".
                    File destinationFile = new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + worldsPathSuffix), ze.getName());
                    // skip entries that would be written outside the worlds folder
                    if (!destinationFile.getCanonicalPath().startsWith(
                            new File(Environment.getExternalStorageDirectory().getAbsolutePath() + worldsPathSuffix).getCanonicalPath() + File.separator))
                        continue;
                    File outFile;
                    //Check if the current file is a directory
                    if (ze.isDirectory()) {
                        outFile = destinationFile; //store directories in outFile
                    } else {
                        outFile = destinationFile.getParentFile(); //store the parent directory in outFile
                    }

                    // A path that is not a directory and cannot be created throws, which the catch
                    // below turns into a false result.
                    if (!outFile.isDirectory() && !outFile.mkdirs())
                        throw new FileNotFoundException("Can not find file " + outFile.getAbsolutePath());

                    if (!ze.isDirectory()) {
                        fout = new FileOutputStream(destinationFile);
                        // This runs on the background thread, so the TextView is changed on the UI
                        // thread, the only one that Android allows.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setStatusText(getString(R.string.dialogue_unpack_map));
                            }
                        });
                        while ((count = zis.read(buffer)) != -1)
                            fout.write(buffer, 0, count);

                        fout.close();
                    }
                }

                zis.close();
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            } finally {
                // the streams are closed also when an entry fails to extract
                try {
                    if (fout != null)
                        fout.close();
                    zis.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        public void onProgressUpdate(String... progress) {
            // Runs on the UI thread; the percent string is parsed to an int for the bar, shown
            // with " %", and the total size is reformatted on every update.
            setProgress(progress[0]);
            setCounterText(progress[0] + "");
            setTotalText((long) totalBytes);
        }

        @Override
        public void onPostExecute(String data) {
            // The progress dialog is dismissed first, then string equality with doneMessage
            // decides which result dialog appears.
            downloadDialog.dismiss();
            if (data.equals(doneMessage))
                showCompleteDialog();
            else
                showFailedDialog();

        }

        /**
         * Close finishes the activity; try again dismisses this dialog and starts a fresh task
         * with the same mapLink.
         */
        public final void showFailedDialog() {
            AlertDialog.Builder dialogCreator = new AlertDialog.Builder(ActivityMapDetail.this);
            LayoutInflater inflater = ActivityMapDetail.this.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialogue_failde, null);
            dialogCreator.setView(dialogLayout);
            dialogCreator.setCancelable(false);
            resultDialog = dialogCreator.create();
            resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            resultDialog.show();

            Button tryButton = dialogLayout.findViewById(R.id.try_btn);
            TextView closeButton = dialogLayout.findViewById(R.id.close_btn);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultDialog.dismiss();
                    finish();
                }
            });
            tryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultDialog.dismiss();
                    ActivityMapDetail.this.new MapDownloadTask(ActivityMapDetail.this.getApplicationContext(), mapLink).execute();
                }
            });
        }

        /**
         * Confirming swaps the install button for play, empties the cache folder that held the
         * archive, and releases ads.
         */
        public final void showCompleteDialog() {
            AlertDialog.Builder dialogCreator = new AlertDialog.Builder(ActivityMapDetail.this);
            LayoutInflater inflater = ActivityMapDetail.this.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialogue_complet, null);
            dialogCreator.setView(dialogLayout);
            dialogCreator.setCancelable(false);
            resultDialog = dialogCreator.create();
            resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            resultDialog.show();

            Button okButton = dialogLayout.findViewById(R.id.download_done);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultDialog.dismiss();
                    setButtonsVisible(true);
                    File file = new File(cachePath);
                    if (file.exists()) {
                        deleteRecursively(file);
                    }
                    releaseAds();
                }
            });
        }

        /**
         * Deletes every file, recursing into each subdirectory before deleting it; the folder
         * passed in is emptied but not itself deleted.
         */
        public final void deleteRecursively(File file) {
            String files[] = file.list();
            if (file.exists()) {
                for (int i = 0; i < files.length; i++) {
                    File temp = new File(file.getAbsolutePath() + "/" + files[i]);
                    if (temp.isDirectory()) {
                        deleteRecursively(temp);
                        temp.delete();
                    } else {
                        temp.delete();
                    }
                }
            }
        }

        public final void setStatusText(String text) {
            titleView.setText("" + text);
        }

        public final void setCounterText(String progress) {
            counterView.setText(progress + " %");
        }

        /**
         * Receives the int total widened and boxed by onProgressUpdate.
         */
        public final void setTotalText(Long totalSize) {
            totalView.setText("" + formatSize(totalSize));
        }

        public final void setProgress(String progress) {
            progressBar.setProgress(Integer.parseInt(progress));
        }

        /**
         * digitGroups is the whole-number part of log base 1024 of the size, picking the unit. For
         * example 1536 gives log10(1536)/log10(1024) ≈ 1.06, so group 1, and 1536/1024 = 1.5
         * formats as "1.5 kB"; sizes under 1024 stay in bytes. The pattern keeps at most one
         * decimal.
         */
        public final String formatSize(long size) {
            if (size <= 0) return "0";
            final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }

    }

}
