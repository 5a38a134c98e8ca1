/*
 * Uploads statistics CSV files to a server on a ten-minute loop driven by a Handler. Once the
 * upload period stored in the options has passed, a run copies the current CSV files from external
 * storage into upload_temp on the removable SD card under a timestamped name, deletes the
 * originals and records the time. Every run then sends each file waiting in upload_temp through
 * Retrofit. A file is deleted after the server's CRC32 matches a local checksum of its content,
 * moved to crc_failed on a mismatch, and kept for the next run on a network failure.
 */
package com.android.BuergerBus.statistics.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.BuergerBus.activities.settings.NetworkSettingsActivity;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.fileOperations.StatisticsFileOperations;
import com.android.BuergerBus.statistics.rest.CsvStatisticsService;
import com.android.BuergerBus.statistics.rest.RestClient;
import com.android.BuergerBus.statistics.rest.model.CsvStatisticDto;
import com.android.BuergerBus.statistics.rest.model.CsvStatisticRequestDto;
import com.android.BuergerBus.statistics.rest.model.CsvStatisticResponseDto;
import com.android.BuergerBus.util.ChecksumUtil;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.FileUtil;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StatisticsUploadService extends Service {
    private static final String TAG = "StatisticsUploadService";
    private static final String UPLOAD_DIR_NAME = "upload_temp";
    private static final String CRC_FAILED_DIR_NAME = "crc_failed";
    public static final int UPLOAD_DELAY_MILLIS = 1000 * 60 * 10; // 10 minutes
    private final Handler handler = new Handler();
    /**
     * Format of the stored last-upload time: writeLastUpdateTime prints with it and lastUploadTime
     * parses with it, so both sides stay in step.
     */
    private final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private Runnable uploadStatistics;
    private OptionsDbAdapter optionsDbAdapter;

    @Override
    public void onCreate() {
        Log.i(TAG, "StatisticsUploadService onCreate");
        optionsDbAdapter = new OptionsDbAdapter(this).open();
        setupUploadStatistics();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        optionsDbAdapter.close();
        handler.removeCallbacks(uploadStatistics);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clearing the pending run first keeps repeated start commands from starting a second
        // loop.
        handler.removeCallbacks(uploadStatistics);
        handler.postDelayed(uploadStatistics, 0);

        return 0;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void setupUploadStatistics() {
        uploadStatistics = new Runnable() {
            public void run() {
                Log.v(TAG, "statistics upload service running, will only upload stats if it's time");

                // Created before files are copied into it or listed; mkdir creates only the last
                // path element.
                ensureDirExists(getUploadPath());

                // With the && the period check is only consulted for the move when the options
                // adapter is open.
                if (databasesOpen() && timeForUpload()) {
                    final DateTime now = DateTime.now();
                    Log.v(TAG, "updloading statistics...");
                    // Files are moved before the time is recorded, and every file in this batch
                    // gets the same timestamp prefix from now.
                    moveCsvFilesToUploadDir(now);
                    writeLastUpdateTime(now);
                } else {
                    Log.v(TAG, "Not uploading, because");
                    Log.v(TAG, "databasesOpen(): " + databasesOpen());
                    Log.v(TAG, "timeForUpload():" + timeForUpload());
                }

                // Runs on every pass regardless of the period, so files left by a failed or
                // unconfirmed upload are retried every ten minutes.
                if (areFilesWaitingForUpload()) {
                    Log.d(TAG, "Files are waiting for upload!");
                    uploadTempfiles();
                } else {
                    Log.v(TAG, "No files waiting for upload!");
                }

                Log.v(TAG, "scheduling next upload check");

                handler.postDelayed(uploadStatistics, UPLOAD_DELAY_MILLIS);
            }
        };
    }

    private String getUploadPath() {
        return ExternalSDCard.getRemovableSDCardPath() + "/" + UPLOAD_DIR_NAME;
    }

    private String getCrcFailedPath() {
        return ExternalSDCard.getRemovableSDCardPath() + "/" + CRC_FAILED_DIR_NAME;
    }

    /**
     * File.list() returns null when the path is not a directory or an I/O error occurs, which
     * counts as nothing waiting.
     */
    private boolean areFilesWaitingForUpload() {
        final File uploadDir = new File(getUploadPath());
        return uploadDir.list() != null && uploadDir.list().length > 0;
    }

    private void moveCsvFilesToUploadDir(DateTime now) {
        // A pattern without spaces or colons, since it becomes part of file names: x.csv moved at
        // 14:05:09 becomes yyyy-MM-dd_14-05-09_x.csv with the date filled in.
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd_HH-mm-ss");
        final String[] files = StatisticsFileOperations.getExistingFiles().toArray(new String[0]);

        for (String filename : files) {
            final String sourcePath = ExternalSDCard.getExternalStoragePath() + "/" + filename;
            final File csv = new File(sourcePath);
            final String tmpFilePath = getUploadPath() + "/" + formatter.print(now) + "_" + filename;
            final File tempCsv = new File(tmpFilePath);

            Log.d(TAG, "Trying to  move move file: " + csv.getAbsolutePath() + " to upload-temp: "
                    + tempCsv.getAbsolutePath());

            // The source is deleted only if the copy reports success; otherwise it stays in place
            // for a later move.
            if (FileUtil.naiveCopyFile(sourcePath, tmpFilePath)) {
                Log.d(TAG, "Successfully renamed, deleting: " + csv.getAbsolutePath());
                deleteAndLog(csv);
            } else {
                Log.d(TAG, "Failed to move file: + " + csv.getAbsolutePath() + " to upload-temp: "
                        + tempCsv.getAbsolutePath());
            }
        }
    }

    private void ensureDirExists(String path) {
        final File uploadDir = new File(path);

        if (!uploadDir.exists()) {
            uploadDir.mkdir();
        }
    }

    /**
     * Due when now is strictly after the last upload time plus one day, week or month, per the
     * stored period name; for WEEKLY with a last upload on a Monday at 09:00 it becomes due just
     * after 09:00 the following Monday. Any other constant never uploads.
     */
    private boolean timeForUpload() {
        final DateTime lastUploadTime = lastUploadTime();
        final DateTime now = DateTime.now();

        Log.v(TAG, "lastUploadTime: " + lastUploadTime());
        Log.v(TAG, "now: " + now);

        NetworkSettingsActivity.UploadPeriod uploadPeriod =
                NetworkSettingsActivity.UploadPeriod.valueOf(optionsDbAdapter.getStringOption(
                        "option_statistics_upload_period"));

        switch (uploadPeriod) {
            case DAILY:
                Log.v(TAG, "Starting daily upload");
                return now.isAfter(lastUploadTime.plusDays(1));
            case WEEKLY:
                Log.v(TAG, "Starting weekly upload");
                return now.isAfter(lastUploadTime.plusWeeks(1));
            case MONTHLY:
                Log.v(TAG, "Starting monthly upload");
                return now.isAfter(lastUploadTime.plusMonths(1));
            default:
                Log.v(TAG, "Not time for upload");
                return false;
        }
    }

    /**
     * A value that does not parse is overwritten with the current time and that time is returned,
     * so the period restarts from now instead of triggering an upload.
     */
    private DateTime lastUploadTime() {
        try {
            final String lastUploadTimeStr = optionsDbAdapter
                    .getStringOption("option_statistics_upload_last_datetime");
            return formatter.parseDateTime(lastUploadTimeStr);
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "Wrong datetime format in OPTION_STATISTICS_UPLOAD_LAST_DATETIME, overwriting with current datetime");
            writeLastUpdateTime(DateTime.now());
            return DateTime.now();
        }
    }

    private void uploadTempfiles() {
        final File uploadDir = new File(getUploadPath());
        // Called only after areFilesWaitingForUpload found the directory non-empty; each file gets
        // its own call, all enqueued without waiting.
        final String[] files = uploadDir.list();

        for (String csvFilename : files) {
            Log.d(TAG, "Trying to upload: " + csvFilename);
            final String csvPath = getUploadPath() + "/" + csvFilename;
            final String csvContent = FileUtil.readFile(csvPath);

            // Empty files are deleted without a request, so they never linger in upload_temp.
            if (csvContent.length() > 0) {
                final Call<CsvStatisticResponseDto> call = createUploadCall(csvFilename, csvContent);
                final Callback<CsvStatisticResponseDto> callback = createCallback(csvFilename, csvContent);
                call.enqueue(callback);
            } else {
                Log.d(TAG, "Deleting empty tempfile without trying to upload: " + csvPath);
                deleteAndLog(new File(csvPath));
            }
        }
    }

    /**
     * Prepares but does not execute the REST call!
     * @param csvFilename Filename of the CSV file to upload
     * @param csvContent Contents of the CSV file to upload
     * @return The REST call to execute
     */
    private Call<CsvStatisticResponseDto> createUploadCall(String csvFilename, String csvContent) {
        // A fresh client per call picks up the current URL option; the file name travels as the
        // DTO type.
        final CsvStatisticsService csvStatisticsService = new RestClient(getUrl()).getCsvStatisticsService();
        return csvStatisticsService.upload(getApiKey(), new CsvStatisticRequestDto(new CsvStatisticDto(csvFilename, csvContent)));
    }

    /**
     * Creates the callback to handle the response of the call created by
     * {@link #createUploadCall(String, String)}
     * @param csvFilename Filename of the CSV file to upload
     * @param csvContent Contents of the CSV file to upload
     * @return The callback
     */
    private Callback<CsvStatisticResponseDto> createCallback(final String csvFilename, final String csvContent) {
        // Captures the exact content sent, so the CRC32 check compares what the server received
        // with what was uploaded, not a re-read of the file.
        return new Callback<CsvStatisticResponseDto>() {
            @Override
            public void onResponse(Call<CsvStatisticResponseDto> call, Response<CsvStatisticResponseDto> response) {
                final CsvStatisticResponseDto responseDto = response.body();
                if (responseDto != null && responseDto.getData() != null) {
                    final File tempCsv = new File(getUploadPath() + "/" + csvFilename);
                    final String ourCrc32 = ChecksumUtil.crc32(csvContent);
                    final String responseCrc32 = responseDto.getData().getCrc32();

                    if (ourCrc32.equals(responseCrc32)) {
                        Log.i(TAG, String.format("Successfully uploaded %s with CRC32: %s", csvFilename, ourCrc32));
                        deleteAndLog(tempCsv);
                    } else {
                        Log.e(TAG, String.format("Upload for %s failed CRC32 check," +
                                " NOT deleting local CSV file. Our CRC32: %s, Response CRC32: %s", csvFilename, ourCrc32, responseCrc32));
                        // The file leaves upload_temp only after the copy to crc_failed succeeds;
                        // if the copy fails it is uploaded again next run.
                        ensureDirExists(getCrcFailedPath());

                        final String crcFailedPath = getCrcFailedPath() + "/" + csvFilename;

                        if (FileUtil.naiveCopyFile(tempCsv.getAbsolutePath(), crcFailedPath)) {
                            deleteAndLog(tempCsv);
                        }
                    }
                } else {
                    // With no data the file stays in upload_temp and is retried on the next run.
                    Log.e(TAG, "Error deleting " + csvFilename + " response.data was NULL");
                }
            }

            @Override
            public void onFailure(Call<CsvStatisticResponseDto> call, Throwable t) {
                // The file stays in upload_temp and is sent again on the next run.
                Log.e(TAG, "Failed to upload " + csvFilename + " NOT deleting local CSV file, exception: ", t);
            }
        };
    }

    private String getApiKey() {
        return optionsDbAdapter.getStringOption("option_api_key");
    }

    private String getUrl() {
        return optionsDbAdapter.getStringOption("option_server_url");
    }

    /**
     * The outcome is only logged; callers continue either way.
     */
    private void deleteAndLog(File tempCsv) {
        if (tempCsv.delete()) {
            Log.i(TAG, "successfully deleted: " + tempCsv.getAbsolutePath());
        }
        else {
            Log.e(TAG, "failed to delete: " + tempCsv.getAbsolutePath());
        }
    }

    /**
     * Reopens the adapter when needed, so it can be called from paths that did not check it, such
     * as the fallback in lastUploadTime.
     */
    private void writeLastUpdateTime(DateTime now) {
        if (!optionsDbAdapter.isOpen()) {
            optionsDbAdapter.open();
        }
        Log.v(TAG, "saving last upload time: " + formatter.print(now));
        optionsDbAdapter.updateOption("option_statistics_upload_last_datetime", formatter.print(now));
    }

    /**
     * The options adapter is the only one this service uses, so it is the single one checked.
     */
    private boolean databasesOpen() {
        return optionsDbAdapter.isOpen();
    }
}
