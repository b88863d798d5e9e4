/*
 * Runs Main against S3Proxy, the local S3 stand-in, over a filesystem blob store.
 */
package com.jallaro.omero.zarr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.*;
import org.junit.jupiter.api.*;

public class MainTest
{
    static BlobStore store;
    /**
     * JUnit creates a new test instance per test by default, so each test's assertions see only
     * its own stderr output.
     */
    ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
      Properties props = new Properties();
      // Keeps blob data in a fresh temporary directory on local disk.
      props.setProperty("jclouds.filesystem.basedir", Files.createTempDirectory("s3").toString());
      store = ContextBuilder.newBuilder("filesystem").overrides(props)
        .build(BlobStoreContext.class).getBlobStore();
      store.createContainerInLocation(null, "example-bucket");
      S3Proxy proxy = S3Proxy.builder().blobStore(store)
        .endpoint(URI.create("http://127.0.0.1:0")).build();
      proxy.start();
      while (!proxy.getState().equals("STARTED")) Thread.sleep(10);
      // Must be set before Main builds its AWS clients so their requests reach this proxy.
      System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + proxy.getPort());
      System.setProperty("aws.requestChecksumCalculation", "when_required");
      System.setProperty("aws.responseChecksumValidation", "when_required");
    }

    @BeforeEach
    void capture() {
      // Each test starts without datasets.csv, which the missing-object test relies on.
      store.removeBlob("example-bucket", "datasets.csv");
      System.setErr(new PrintStream(err, true));
    }

    @Test
    void probesAndDownloadsTwice() throws Exception {
      store.putBlob("example-bucket", store.blobBuilder("datasets.csv").payload("id\n1\n").build());
      Main.main(new String[0]);
      String[] lines = err.toString().split("\n");
      // The payload "id\n1\n" is 5 bytes, so each of the two downloads reports status 200 and
      // length 5.
      assertEquals("200 5 200 5", String.join(" ", lines[0], lines[1], lines[2], lines[3]));
      String[] clients = lines[4].split(" --- ");
      // The fifth line holds two values joined by " --- ", and they must differ.
      assertNotEquals(clients[0], clients[1]);
    }

    @Test
    void missingObjectPrintsNoticeOnly() throws Exception {
      // Nothing is seeded here, so only the missing notice should appear.
      new Main().doIt();
      assertEquals("Missing!\n", err.toString());
    }
}
