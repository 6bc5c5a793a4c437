/*
 * Drives the service's HTTP endpoints through MockMvc against the real application context, with
 * my.ceping-base-dir pointed at a temporary folder. Before each test the base folder holds only
 * task.tar.gz, built with tar from two small scripts, and the pipe file is emptied. Tests then
 * check HTTP status, files under BASE and the PREFIX:text lines found in the pipe file. A
 * BusinessException from the service reaches the test as the NestedServletException MockMvc
 * throws. Tests that need unpacked scripts call the task endpoint first, and the one shared
 * MyProperties bean is reset after each test.
 */
package com.zd.dockerceping;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.zd.dockerceping.config.MyProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.util.NestedServletException;

/**
 * 每个接口一个测试，经真实的 Spring 上下文；profile test 下 @Async 关闭，eval 同步执行
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class CpTaskSelfJobsTest {
    /**
     * Fixed absolute path; the tests expect each LogSelfService call to show up here as one
     * PREFIX:text line.
     */
    private static final Path PIPE = Path.of("/workspace/zd_pipe.txt");
    /**
     * Lies under the JVM temp directory and is shared by all tests, which is why it is rebuilt
     * before each one.
     */
    private static final Path BASE = Path.of(System.getProperty("java.io.tmpdir"), "ceping-test-base");

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private MyProperties myProperties;

    @DynamicPropertySource
    static void baseDir(DynamicPropertyRegistry registry) {
        // Registered before the context starts, so every path built from getCepingBaseDir lands in
        // BASE.
        registry.add("my.ceping-base-dir", BASE::toString);
    }

    /**
     * 测评目录中只有任务压缩包（含不可执行的 eval.sh、feature.sh），管道文件清空
     */
    @BeforeEach
    void taskArchive() throws Exception {
        Files.createDirectories(PIPE.getParent());
        // Truncating the pipe lets containsExactly see only the lines written by the current test.
        Files.write(PIPE, new byte[0]);
        // The script sources sit beside BASE, not in it, so the archive holds just the two scripts
        // at its top level.
        Path src = BASE.resolveSibling("ceping-test-src");
        for (Path dir : List.of(BASE, src)) {
            // Deleting and recreating removes auth.dat, result.html and other leftovers;
            // deleteRecursively simply returns false when the folder is absent.
            FileSystemUtils.deleteRecursively(dir);
            Files.createDirectories(dir);
        }
        // Prints the cycle to stdout, which goes to the task log, and writes three PASS lines and
        // one FAIL line, which should score 75.
        Files.writeString(src.resolve("eval.sh"), "#!/bin/bash\necho \"cycle $1\"\n"
                + "printf 'a PASS\\nb PASS\\nc PASS\\nd FAIL\\n' > result.html\n");
        Files.writeString(src.resolve("feature.sh"), "#!/bin/bash\necho fp-123\n");
        // writeString creates the scripts without execute permission and tar keeps that, so only
        // envConfig can make them runnable; waitFor makes sure the archive is complete before any
        // test runs.
        new ProcessBuilder("tar", "-czf", BASE.resolve("task.tar.gz").toString(), "-C", src.toString(),
                "eval.sh", "feature.sh").start().waitFor();
    }

    @AfterEach
    void restoreTaskFileName() {
        // MyProperties is a singleton in the cached context, so a test switching to task.zip would
        // otherwise change every later test.
        myProperties.setTaskFileName("task.tar.gz");
    }

    private static List<String> pipe() throws IOException {
        return Files.readAllLines(PIPE);
    }

    @Test
    void taskInitUnpacksChecksAndMakesShellsRunnable() throws Exception {
        // Besides unpacking, init must leave eval.sh executable and write a PROGRESSNUM line
        // ending in exit code 0.
        mockMvc.perform(post("/self/task")).andExpect(status().isOk());
        assertThat(Files.isExecutable(BASE.resolve("eval.sh"))).isTrue();
        assertThat(pipe()).anyMatch(line -> line.startsWith("PROGRESSNUM:") && line.endsWith("返回 0"));
    }

    /**
     * Writes task.zip with a single entry holding "echo"; the caller picks the entry name to test
     * both a nested path and a climbing one.
     */
    private static void zipTask(String entryName) throws IOException {
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(BASE.resolve("task.zip"))) {
            zip.putArchiveEntry(new ZipArchiveEntry(entryName));
            zip.write("echo".getBytes());
            zip.closeArchiveEntry();
        }
    }

    @Test
    void decompressZipArchive() throws Exception {
        myProperties.setTaskFileName("task.zip");
        zipTask("dir/eval.sh");
        mockMvc.perform(get("/self/decompress")).andExpect(status().isOk());
        // The entry's parent folder dir is created during extraction.
        assertThat(BASE.resolve("dir/eval.sh")).hasContent("echo");
    }

    @Test
    void decompressRefusesEntryClimbingOutOfBaseDir() throws Exception {
        myProperties.setTaskFileName("task.zip");
        zipTask("../evil.sh");
        // The rejected entry would land beside BASE as evil.sh, so both its absence and the ERROR
        // line are checked.
        assertThrows(NestedServletException.class, () -> mockMvc.perform(get("/self/decompress")));
        assertThat(BASE.resolveSibling("evil.sh")).doesNotExist();
        assertThat(pipe()).anyMatch(line -> line.startsWith("ERROR:解压 "));
    }

    @Test
    void decompressFailsWhenTarExitsNonZero() throws Exception {
        // Overwrites the prepared archive with plain text, so tar must fail; the expected exit
        // code is 2.
        Files.writeString(BASE.resolve("task.tar.gz"), "not an archive");
        assertThrows(NestedServletException.class, () -> mockMvc.perform(get("/self/decompress")));
        assertThat(pipe()).anyMatch(line -> line.startsWith("ERROR:解压 ") && line.endsWith("返回 2"));
    }

    @Test
    void checkDirFailsOnMissingShellWithErrorLine() throws IOException {
        assertThrows(NestedServletException.class, () -> mockMvc.perform(get("/self/checkDir")));
        // The archive was never unpacked and the base folder exists, so eval.sh is the first
        // missing path and checking stops there, giving exactly one line.
        assertThat(pipe()).containsExactly("ERROR:不存在 " + BASE.resolve("eval.sh"));
    }

    @Test
    void envConfigMakesShellsRunnable() throws Exception {
        // The status of this call is not checked; it only unpacks the scripts, which are not yet
        // executable.
        mockMvc.perform(get("/self/decompress"));
        assertThat(Files.isExecutable(BASE.resolve("feature.sh"))).isFalse();
        mockMvc.perform(get("/self/envConfig")).andExpect(status().isOk());
        assertThat(Files.isExecutable(BASE.resolve("feature.sh"))).isTrue();
    }

    @Test
    void genFingerprintWritesShellOutputAndAsksForAuth() throws Exception {
        // Init first, so feature.sh exists and is executable when the fingerprint is generated.
        mockMvc.perform(get("/self/task"));
        mockMvc.perform(get("/self/genFingerprint")).andExpect(status().isOk());
        assertThat(BASE.resolve("fingerprint.txt")).hasContent("fp-123");
        assertThat(pipe()).anyMatch(line -> line.startsWith("NEED_AUTH:"));
    }

    @ParameterizedTest
    @CsvSource({"/self/fingerprint-file, fingerprint.txt, fp-123", "/self/result-file, result.html, <p>PASS</p>"})
    void fileIsAnAttachmentOr404(String url, String name, String text) throws Exception {
        // Each CSV row gives endpoint, file name and text; the first request runs while the file
        // is still missing, then the file is written straight into BASE.
        mockMvc.perform(get(url)).andExpect(status().isNotFound());
        Files.writeString(BASE.resolve(name), text);
        mockMvc.perform(get(url))
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"" + name + "\""))
                .andExpect(content().string(text));
    }

    @Test
    void authorizeSavesAuthFile() throws Exception {
        // Only the uploaded bytes matter: "KEY" must end up in auth.dat, with exactly the start
        // and ok lines in the pipe.
        mockMvc.perform(multipart("/self/authorize").file(new MockMultipartFile("f", "auth.dat", null, "KEY".getBytes())))
                .andExpect(status().isOk());
        assertThat(BASE.resolve("auth.dat")).hasContent("KEY");
        assertThat(pipe()).containsExactly("AUTH_START:正在授权", "AUTH_OK:授权完成");
    }

    @Test
    void evalRunsShellWithCycleAndReportsScore() throws Exception {
        mockMvc.perform(get("/self/task"));
        // Cycle 2 reaches the script as its first argument, hence "cycle 2" in the task log. Three
        // PASS and one FAIL give 3 * 100 / 4 = 75. The later call without a cycle must give 400.
        mockMvc.perform(get("/self/eval").param("cycle", "2")).andExpect(status().isOk());
        assertThat(myProperties.getTaskLogfile()).hasContent("cycle 2");
        assertThat(pipe()).contains("EVAL_START:开始运行测试", "DONE_SIMPLE_:75",
                "DONE_FULL_:" + BASE.resolve("result.html"));
        mockMvc.perform(get("/self/eval")).andExpect(status().isBadRequest());
    }

    @Test
    void shellExitingNonZeroFailsWithErrorLine() throws Exception {
        mockMvc.perform(get("/self/task"));
        // Overwriting an existing file keeps its permissions, so the script stays executable and
        // fails only by its exit code 3.
        Files.writeString(BASE.resolve("feature.sh"), "#!/bin/bash\nexit 3\n");
        assertThrows(NestedServletException.class, () -> mockMvc.perform(get("/self/genFingerprint")));
        assertThat(pipe()).contains("ERROR:执行 " + BASE.resolve("feature.sh") + " 失败，返回 3");
    }

    @Test
    void resultPageIsHtml() throws Exception {
        Files.writeString(BASE.resolve("result.html"), "<p>PASS</p>");
        mockMvc.perform(get("/self/result-page"))
                .andExpect(content().contentType("text/html"))
                .andExpect(content().string("<p>PASS</p>"));
    }

    @Test
    void calculateScoreCountsPassAndFailLines() throws Exception {
        // "title" counts as neither; PASS, PASS and "x PASS" pass and FAIL fails, so 300 / 4 = 75.
        // The second content has no case lines and gives 0.
        Path result = Files.writeString(BASE.resolve("r.html"), "title\nPASS\nPASS\nFAIL\nx PASS\n");
        mockMvc.perform(get("/self/calculate-score").param("c", result.toString())).andExpect(content().string("75"));
        Files.writeString(result, "no cases\n");
        mockMvc.perform(get("/self/calculate-score").param("c", result.toString())).andExpect(content().string("0"));
    }

    @Test
    void tailLogGivesLastLinesOrEmpty() throws Exception {
        mockMvc.perform(get("/self/tail-log")).andExpect(jsonPath("$.data").isEmpty());
        Files.write(myProperties.getTaskLogfile(),
                IntStream.rangeClosed(1, 150).mapToObj(String::valueOf).collect(Collectors.toList()));
        mockMvc.perform(get("/self/tail-log"))
                .andExpect(jsonPath("$.data.length()").value(100))
                .andExpect(jsonPath("$.data[0]").value("51"))
                .andExpect(jsonPath("$.data[99]").value("150"));
    }

    @Test
    void msgGivesUserMessage() throws Exception {
        mockMvc.perform(get("/self/msg")).andExpect(jsonPath("$.msg").value("当前为admin模式，请查看系统日志"));
    }

    @Test
    void envRestartAsksHostToRestart() throws Exception {
        // This endpoint sits under /extra and must write exactly one SHUTDOWN line.
        mockMvc.perform(post("/extra/envRestart")).andExpect(status().isOk());
        assertThat(pipe()).containsExactly("SHUTDOWN:重启测评环境");
    }
}
