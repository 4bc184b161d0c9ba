/*
 * Checks that the browser panel loads in the background by polling its status label and table on
 * the Swing event thread until the status names the expected source. The first test follows a
 * design switch between two seeded projects, then stops the fixture and clicks the panel's button
 * to get the sample-data fallback. The second test uses a bare HTTP server that holds the first
 * project's answer until the second has been served. This shows that a late answer for a replaced
 * design does not overwrite the newer one.
 */
package com.ixdemex.capital.tcimport.plugin;

import capitalhost.CapitalHost;
import com.ixdemex.capital.tcimport.TcFixture;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class TcBrowserPanelTest {

    @TempDir
    Path dir;

    /** Waits until the status bar starts with {@code prefix}, then answers the rows' labels. */
    private static List<String> awaitRows(JPanel panel, String prefix) throws Exception {
        // Both widgets are located by type within the panel.
        JLabel status = Dialogs.find(panel, JLabel.class);
        JTable table = Dialogs.find(panel, JTable.class);
        // The budget is ten seconds, polled every 50 ms.
        long deadline = System.currentTimeMillis() + 10_000;
        AtomicReference<String> text = new AtomicReference<>();
        while (System.currentTimeMillis() < deadline) {
            // The label is read on the event thread, and the AtomicReference carries the text back
            // to the test thread.
            SwingUtilities.invokeAndWait(() -> text.set(status.getText()));
            // The table is read only once the status matches, so the rows belong to the load that
            // set that status.
            if (text.get().startsWith(prefix)) {
                List<String> rows = new ArrayList<>();
                SwingUtilities.invokeAndWait(() -> {
                    for (int i = 0; i < table.getRowCount(); i++) {
                        // Column 0 and column 1 are joined with " | ", so an empty second column
                        // leaves a trailing space, as in "Teamcenter: Demo Vehicle | ".
                        rows.add(table.getValueAt(i, 0) + " | " + table.getValueAt(i, 1));
                    }
                });
                return rows;
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached.
        fail("status stayed '" + text.get() + "', expected '" + prefix + "'");
        return null;
    }

    @Test
    void showsTheLiveBundleFollowsTheDesignAndFallsBackToSampleData() throws Exception {
        Path rig = dir.resolve("rig.json");
        // A copy of the example bundle with its project renamed to Rig A, seeded under that name
        // next to the original.
        Files.writeString(rig, Files.readString(TcFixture.EXAMPLE).replace("\"project\": \"Demo Vehicle\"",
                "\"project\": \"Rig A\""));
        Path rigDesign = dir.resolve("rig-design.json");
        // The design copy carries the name Rig A. With tc.project=auto, opening it makes the panel
        // load the Rig A bundle, as the later status check shows.
        Files.writeString(rigDesign, Files.readString(TcFixture.DESIGNS.resolve("platform.json"))
                .replace("\"Name\": \"Demo Vehicle\"", "\"Name\": \"Rig A\""));
        try (TcFixture tc = TcFixture.start(dir, "tc.project=auto").seed("Demo Vehicle", TcFixture.EXAMPLE)
                .seed("Rig A", rig)) {
            CapitalHost.Context context = new CapitalHost.Context(TcFixture.DESIGNS.resolve("platform.json"));
            TcBrowserPanel browser = new TcBrowserPanel();
            AtomicReference<JPanel> panel = new AtomicReference<>();
            // initialize runs on the event thread, and its panel is passed out through the
            // reference.
            SwingUtilities.invokeAndWait(() -> panel.set(browser.initialize(context)));

            List<String> rows = awaitRows(panel.get(), "Source: Teamcenter (live) — Demo Vehicle");
            assertEquals("Teamcenter: Demo Vehicle | ", rows.get(0));
            assertEquals("Structure (4) | ", rows.get(1));
            // Column 0 shows the level number, the name and the kind in brackets, and column 1 the
            // domain codes.
            assertEquals("[1] Vehicle Body  [SYSTEM] | SYS", rows.get(2));
            assertEquals("[2] Body Controller  [ECU] | ELEX +ELEC", rows.get(3));
            assertTrue(rows.contains("Connections (2) | "), rows.toString());
            assertTrue(rows.contains("TC-1003  —  TC-1001 | ELEX"), rows.toString());

            // After the open design is switched, update reloads for the new design's project.
            context.open(rigDesign);
            SwingUtilities.invokeAndWait(() -> browser.update(context));
            assertEquals("Teamcenter: Rig A | ", awaitRows(panel.get(), "Source: Teamcenter (live) — Rig A").get(0));

            // With the fixture stopped, the reload triggered by the button fails, and the panel
            // falls back to sample data whose project is Demo Vehicle Program.
            tc.stop();
            SwingUtilities.invokeAndWait(() -> Dialogs.find(panel.get(), JButton.class).doClick());
            rows = awaitRows(panel.get(), "Sample data (source unavailable: No answer from");
            assertEquals("Teamcenter: Demo Vehicle Program | ", rows.get(0));
            SwingUtilities.invokeAndWait(browser::destroy);
        }
    }

    @Test
    void aLoadThatADesignSwitchSupersededDoesNotOverwriteTheNewerOne() throws Exception {
        Path rigDesign = dir.resolve("rig-design.json");
        Files.writeString(rigDesign, Files.readString(TcFixture.DESIGNS.resolve("platform.json"))
                .replace("\"Name\": \"Demo Vehicle\"", "\"Name\": \"Rig A\""));
        // Teamcenter answers the first design's load only after the second design's load is served.
        CountDownLatch firstAsked = new CountDownLatch(1);
        // firstAsked signals that the first load has reached the server, secondServed releases the
        // held first answer, and firstServed confirms that the stale answer has gone out.
        CountDownLatch secondServed = new CountDownLatch(1);
        CountDownLatch firstServed = new CountDownLatch(1);
        HttpServer tc = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool lets the held first request and the second request run at once. With the
        // default executor, requests are handled one at a time, so the second would wait until the
        // ten-second hold expired.
        tc.setExecutor(Executors.newCachedThreadPool());
        tc.createContext("/", exchange -> {
            // The first design's request is recognised by "Demo" in its query string.
            boolean first = exchange.getRequestURI().getQuery().contains("Demo");
            if (first) {
                firstAsked.countDown();
                try {
                    secondServed.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Both answers are the example bundle, with the second renamed to Rig A.
            byte[] body = Files.readString(TcFixture.EXAMPLE)
                    .replace("Demo Vehicle", first ? "Demo Vehicle" : "Rig A").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            (first ? firstServed : secondServed).countDown();
        });
        tc.start();
        Path config = dir.resolve("tc-connection.properties");
        // Port 0 let the OS pick a free port, and the config points the plugin at that port with
        // project auto.
        Files.writeString(config, "tc.baseUrl=http://localhost:" + tc.getAddress().getPort() + "\ntc.project=auto\n");
        // The plugin reads its config path from this property. It is cleared in finally so later
        // tests do not pick it up.
        System.setProperty("tcimport.config", config.toString());
        try {
            CapitalHost.Context context = new CapitalHost.Context(TcFixture.DESIGNS.resolve("platform.json"));
            TcBrowserPanel browser = new TcBrowserPanel();
            AtomicReference<JPanel> panel = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> panel.set(browser.initialize(context)));
            // The design is switched only after the first request has reached the server, so that
            // load is truly in flight.
            assertTrue(firstAsked.await(10, TimeUnit.SECONDS));
            context.open(rigDesign);
            SwingUtilities.invokeAndWait(() -> browser.update(context));

            awaitRows(panel.get(), "Source: Teamcenter (live) — Rig A");
            // The test waits until the stale answer has been sent, then allows a second for the
            // panel to handle it.
            assertTrue(firstServed.await(10, TimeUnit.SECONDS));
            Thread.sleep(1000);
            // The prefix omits the project name so that either load would match, and the first row
            // decides which one is showing.
            assertEquals("Teamcenter: Rig A | ", awaitRows(panel.get(), "Source: Teamcenter (live) — ").get(0));
            SwingUtilities.invokeAndWait(browser::destroy);
        } finally {
            tc.stop(0);
            System.clearProperty("tcimport.config");
        }
    }
}
