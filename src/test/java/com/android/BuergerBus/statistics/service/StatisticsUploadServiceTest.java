/*
 * Runs StatisticsUploadService against a local ReplacementServer, with the card set to a temporary
 * folder and a last upload time far in the past. The statistics and protocol files on primary
 * external storage are moved into upload_temp on the card and posted. Once the server holds both
 * and the folder is empty, the test checks the originals are gone and the received contents. It
 * then makes the server answer a wrong checksum, drops a file into upload_temp, and starts the
 * service again. That file must end up unchanged in crc_failed on the card.
 */
package com.android.BuergerBus.statistics.service;

import android.app.Application;
import android.os.Environment;

import com.android.BuergerBus.ServerTestSupport;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.util.ExternalSDCard;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import server.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class StatisticsUploadServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReplacementServer server;

    @After
    public void stopServer() {
        // The server is assigned in the test itself; this stops it after the test.
        server.stop();
    }

    @Test
    public void movesDueFilesUploadsThemAndKeepsOnlyCrcFailures() throws Exception {
        server = new ReplacementServer(0, "key", null, null);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        File card = folder.getRoot();
        ExternalSDCard.setRemovableSDCardPath(card.getPath());
        OptionsDbAdapter options = ServerTestSupport.createServerOptions(app, "http://127.0.0.1:" + server.getPort(), "key");
        // A last upload time long past makes the existing files due at once.
        options.createOption(OptionsDbAdapter.OPTION_STATISTICS_UPLOAD_LAST_DATETIME, "2000-01-01 00:00:00");
        options.close();
        File statistics = new File(Environment.getExternalStorageDirectory(), "buerger_bus_statistiken.csv");
        File protocol = new File(Environment.getExternalStorageDirectory(), "buerger_bus_protokoll.csv");
        Files.write(statistics.toPath(), "Route gestartet;R1;01.02.2024\n".getBytes(StandardCharsets.UTF_8));
        Files.write(protocol.toPath(), "angekommen;Markt;01.02.2024\n".getBytes(StandardCharsets.UTF_8));
        File uploadDir = new File(card, "upload_temp");

        ServiceController<StatisticsUploadService> service =
                Robolectric.buildService(StatisticsUploadService.class).create().startCommand(0, 1);
        // Waits until both files have arrived and upload_temp is empty again.
        ServerTestSupport.idleUntil(() -> server.getCsvStatistics().size() == 2 && uploadDir.list().length == 0);

        assertFalse(statistics.exists());
        assertFalse(protocol.exists());
        Map<String, String> received = new HashMap<>();
        for (JsonObject csv : server.getCsvStatistics()) {
            // Strips the leading yyyy-MM-dd_HH-mm-ss_ prefix from the received type, leaving the
            // file name as the map key.
            received.put(csv.get("type").getAsString().replaceFirst("^\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_", ""),
                    csv.get("content").getAsString());
        }
        assertEquals("Route gestartet;R1;01.02.2024\n", received.get("buerger_bus_statistiken.csv"));
        assertEquals("angekommen;Markt;01.02.2024\n", received.get("buerger_bus_protokoll.csv"));

        // A server that answers another checksum: the file goes to crc_failed instead.
        server.route("POST", "/api/csv_statistics", (exchange, body) -> {
            JsonObject data = new JsonObject();
            data.addProperty("crc32", "0");
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            return new ReplacementServer.Reply(200, answer);
        });
        // Placed straight into upload_temp; the next start picks it up without a due check on
        // external storage.
        Files.write(new File(uploadDir, "late.csv").toPath(), "x;y\n".getBytes(StandardCharsets.UTF_8));
        // A second start command on the same running service.
        service.startCommand(0, 2);
        File failed = new File(card, "crc_failed/late.csv");
        ServerTestSupport.idleUntil(() -> failed.exists() && uploadDir.list().length == 0);
        // The file kept its content when it was moved to crc_failed.
        assertArrayEquals("x;y\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(failed.toPath()));
        service.destroy();
    }
}
