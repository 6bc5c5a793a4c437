/*
 * Starts the stub in a separate JVM with the java launcher in source-file mode and reads its port
 * from the first line it prints. It then builds one shared CepingFileServiceOss against it, with
 * 100 KiB parts and a 200 KiB threshold. Tests check round trips of file and byte uploads, an
 * object large enough for the multipart path, the byte-upload size limit, presigned URLs and a
 * missing key. The stub checks no signature, so these tests prove paths and contents, not
 * authentication.
 */
package com.zd.dockerceping.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 通过 stubs/OssStub.java（OSS 的本地替身）测试 CepingFileServiceOss
 */
class CepingFileServiceOssTest {
    /**
     * Small sizes keep the tests fast: exactly MULTIPART_LIMIT bytes is uploaded as single.bin,
     * and half a part more as multi.bin.
     */
    private static final long PART_SIZE = 100 * 1024;
    private static final long MULTIPART_LIMIT = 200 * 1024;

    private static Process stub;
    private static CepingFileServiceOss service;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStub() throws IOException {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // Port 0 lets the stub choose a free port; the relative script path resolves against the
        // test JVM's working directory.
        stub = new ProcessBuilder(java.toString(), "../stubs/OssStub.java", "0").start();
        // 第一行为 "OssStub listening on 127.0.0.1:PORT"
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        String endpoint = "http://" + line.substring(line.lastIndexOf(' ') + 1);
        service = new CepingFileServiceOss("ceping", endpoint, "id", "secret", PART_SIZE, MULTIPART_LIMIT);
    }

    @AfterAll
    static void stopStub() {
        // The service is shut down before the stub process it talks to.
        service.destroy();
        stub.destroy();
    }

    private static byte[] randomBytes(long size) {
        byte[] data = new byte[(int) size];
        // Seeding with the size makes each size give the same bytes on every run, so a failure can
        // be reproduced.
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    void uploadFileThenDownloadAndRead() throws IOException {
        byte[] data = randomBytes(MULTIPART_LIMIT);
        Path file = Files.write(dir.resolve("single.bin"), data);
        service.upload(file);

        Path saved = dir.resolve("saved.bin");
        service.download("single.bin", saved);
        assertArrayEquals(data, Files.readAllBytes(saved));
        assertArrayEquals(data, service.read("single.bin"));
    }

    @Test
    void fileOverLimitGoesMultipartAndReadsBackWhole() throws IOException {
        // 2.5 个分片：最后一片较短，拼接顺序错误或漏片都会使内容不同
        byte[] data = randomBytes(MULTIPART_LIMIT + PART_SIZE / 2);
        service.upload(Files.write(dir.resolve("multi.bin"), data));
        assertArrayEquals(data, service.read("multi.bin"));
    }

    @Test
    void uploadBytesAndOverLimitError() throws IOException {
        byte[] data = "fingerprint".getBytes();
        service.upload(data, "bytes.txt");
        assertArrayEquals(data, service.read("bytes.txt"));
        // One byte over the limit, 200 KiB + 1, must be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.upload(randomBytes(MULTIPART_LIMIT + 1), "big.bin"));
    }

    @Test
    void genUrlServesTheObject() throws IOException {
        byte[] data = "result".getBytes();
        service.upload(data, "result.html");
        URL url = service.genUrl("result.html", Duration.ofMinutes(5));
        // The stub ignores the signature, so this only shows the URL names the right bucket and
        // key.
        try (InputStream in = url.openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    void readMissingKeyFails() {
        // The stub answers a missing key with 404 NoSuchKey, which the service is expected to
        // surface as an IOException.
        assertThrows(IOException.class, () -> service.read("missing.txt"));
    }
}
