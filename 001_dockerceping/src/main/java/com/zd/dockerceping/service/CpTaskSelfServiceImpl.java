/*
 * Runs an evaluation task inside the base directory taken from MyProperties. init downloads the
 * task archive through CepingFileService and unpacks it (a .zip with DecompressSelfUtils in Java,
 * anything else with tar). It then checks that the base directory and both scripts exist and calls
 * permAll777 on the directory. genFingerprint runs the feature script into fingerprint.txt and
 * uploads it, authorize stores the auth.dat it is given, and start runs the eval script with the
 * cycle, uploads result.html and reports its score and path. Scripts run with the base directory
 * as working directory, so a result.html the eval script writes relative to itself is where
 * baseFile looks. Every failure goes through fail, which writes an error line via LogSelfService
 * and hands back the BusinessException the caller throws.
 */
package com.zd.dockerceping.service;

import com.zd.dockerceping.config.MyProperties;
import com.zd.dockerceping.utils.DecompressSelfUtils;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class CpTaskSelfServiceImpl implements CpTaskSelfService {

  private static final Logger LOG = LoggerFactory.getLogger(CpTaskSelfServiceImpl.class);
  /**
   * These names are resolved by baseFile against the base directory, so downloads, script output
   * and uploads all share that one folder.
   */
  private static final String FINGERPRINT_FILE = "fingerprint.txt";
  private static final String AUTH_FILE = "auth.dat";
  private static final String RESULT_FILE = "result.html";

  @Autowired
  private MyProperties myProperties;
  @Autowired
  private LogSelfService logSelfService;
  @Autowired
  private CepingFileService cepingFileService;

  /**
   * 运行测评脚本，参数为轮次
   */
  @Async
  @Override
  public void start(String cycle) {
    logSelfService.startEval();
    // One appending Redirect serves both stdout and stderr, so each run adds to the task log that
    // tailLog reads instead of replacing it.
    Redirect log = Redirect.appendTo(myProperties.getTaskLogfile().toFile());
    // runShell throws on a non-zero exit, so upload and scoring are skipped; under @Async the HTTP
    // caller never sees that exception, only the error line fail writes.
    runShell(myProperties.getEvalShell(), log, log, cycle);
    // The upload comes before scoring, so an upload failure means neither done line is reported.
    saveResultFile();
    Path result = baseFile(RESULT_FILE);
    logSelfService.doneSimple(String.valueOf(calculateScore(result.toString())));
    logSelfService.doneFull(result.toString());
  }

  @Override
  public void init() {
    String taskFileName = myProperties.getTaskFileName();
    try {
      // The archive is saved under its own name in the base directory, which is exactly the path
      // decompress reads.
      cepingFileService.download(taskFileName, baseFile(taskFileName));
    } catch (IOException e) {
      throw fail("下载任务文件 " + taskFileName + " 出错：" + e.getMessage());
    }
    // The order matters: checkDir only finds the scripts after unpacking, and envConfig needs them
    // present.
    decompress();
    checkDir();
    envConfig();
  }

  @Override
  public void authorize(byte[] authFile) {
    logSelfService.startAuth();
    try {
      // Files.write with no options creates the file or truncates an existing auth.dat, so a
      // second authorization replaces the first.
      Files.write(baseFile(AUTH_FILE), authFile);
    } catch (IOException e) {
      throw fail("保存授权文件出错：" + e.getMessage());
    }
    logSelfService.authOk("授权完成");
  }

  @Override
  public String userMsg() {
    return logSelfService.userMsg();
  }

  @Deprecated
  @Override
  public Map<Integer, String> cmd(String exec) {
    try {
      Process process = new ProcessBuilder("bash", "-c", exec).redirectErrorStream(true).start();
      // The whole merged output is read before waitFor, so a script that writes a lot cannot block
      // on a full pipe; the map key is the exit code.
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      return Collections.singletonMap(process.waitFor(), output);
    } catch (IOException | InterruptedException e) {
      throw fail("执行 " + exec + " 出错：" + e.getMessage());
    }
  }

  @Override
  public ResponseEntity<byte[]> fingerprintFileData() {
    return attachment(FINGERPRINT_FILE);
  }

  @Override
  public ResponseEntity<byte[]> resultFileData() {
    return attachment(RESULT_FILE);
  }

  @Override
  public byte[] resultPageStr() {
    return readFile(baseFile(RESULT_FILE));
  }

  /**
   * 含 PASS 的行为通过，含 FAIL 的行为失败，分数 = 通过数 * 100 / (通过数 + 失败数)
   */
  @Override
  public Integer calculateScore(String resultFileAbsolutePath) {
    List<String> lines = readLines(Path.of(resultFileAbsolutePath));
    long passed = lines.stream().filter(line -> line.contains("PASS")).count();
    long failed = lines.stream().filter(line -> line.contains("FAIL")).count();
    // A line containing both words counts as passed and failed. With no counted line the result is
    // 0 rather than a division by zero. Integer division truncates: 2 passed and 1 failed give 200
    // / 3 = 66.
    return passed + failed == 0 ? 0 : (int) (passed * 100 / (passed + failed));
  }

  @Override
  public void saveFingerprintFile() {
    upload(baseFile(FINGERPRINT_FILE));
  }

  @Override
  public void saveResultFile() {
    upload(baseFile(RESULT_FILE));
  }

  @Override
  public void envRestart() {
    logSelfService.shutdown("重启测评环境");
  }

  @Override
  public List<String> tailLog() {
    Path logfile = myProperties.getTaskLogfile();
    if (Files.notExists(logfile)) {
      return Collections.emptyList();
    }
    List<String> lines = readLines(logfile);
    return lines.subList(Math.max(0, lines.size() - myProperties.getTailNum()), lines.size());
  }

  @Override
  public void decompress() {
    Path archive = baseFile(myProperties.getTaskFileName());
    try {
      // The extension check ignores case; everything else, .tar.gz included, goes to the tar
      // command, which also receives logSelfService.
      if (StringUtils.endsWithIgnoreCase(archive.toString(), ".zip")) {
        DecompressSelfUtils.decompressZipFile(archive, myProperties.getCepingBaseDir());
      } else {
        DecompressSelfUtils.decompressTarByTarCmd(archive, myProperties.getCepingBaseDir(), logSelfService);
      }
    } catch (IOException e) {
      throw fail("解压 " + archive + " 出错：" + e.getMessage());
    }
  }

  @Override
  public void checkDir() {
    // The base directory is checked first and the loop stops at the first missing path, so only
    // one error line is written.
    for (Path path : Arrays.asList(myProperties.getCepingBaseDir(), myProperties.getEvalShell(),
        myProperties.getFeatureShell())) {
      if (Files.notExists(path)) {
        throw fail("不存在 " + path);
      }
    }
  }

  @Override
  public void envConfig() {
    try {
      DecompressSelfUtils.permAll777(myProperties.getCepingBaseDir());
    } catch (IOException e) {
      throw fail("设置权限出错：" + e.getMessage());
    }
  }

  @Override
  public void genFingerprint() {
    // Redirect.to truncates fingerprint.txt on each run, and stderr goes to this JVM's own stderr;
    // the feature script gets no arguments.
    runShell(myProperties.getFeatureShell(), Redirect.to(baseFile(FINGERPRINT_FILE).toFile()), Redirect.INHERIT);
    // The file is uploaded before needAuth, so the user is asked to download it only once it was
    // saved.
    saveFingerprintFile();
    logSelfService.needAuth("请下载指纹文件 " + FINGERPRINT_FILE + " 申请授权");
  }

  private Path baseFile(String name) {
    // Path.resolve returns the argument itself when it is absolute, so an absolute task file name
    // bypasses the base directory.
    return myProperties.getCepingBaseDir().resolve(name);
  }

  /**
   * 报告错误，返回业务异常由调用方抛出
   */
  private BusinessException fail(String msg) {
    // The error line is written before the exception exists; callers write "throw fail(...)" so
    // the compiler sees the method end there.
    logSelfService.error(msg);
    return new BusinessException(msg);
  }

  private byte[] readFile(Path file) {
    try {
      return Files.readAllBytes(file);
    } catch (IOException e) {
      throw fail("读取文件 " + file + " 出错：" + e.getMessage());
    }
  }

  private List<String> readLines(Path file) {
    return new String(readFile(file), StandardCharsets.UTF_8).lines().collect(Collectors.toList());
  }

  private void upload(Path file) {
    try {
      cepingFileService.upload(file);
    } catch (IOException e) {
      throw fail("上传文件 " + file + " 出错：" + e.getMessage());
    }
  }

  private ResponseEntity<byte[]> attachment(String name) {
    Path file = baseFile(name);
    if (Files.notExists(file)) {
      // A missing file gives 404 with an empty body; if the file vanishes after this check,
      // readFile throws instead.
      return ResponseEntity.notFound().build();
    }
    return ResponseEntity.ok()
        .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(name).build().toString())
        .contentType(MediaType.APPLICATION_OCTET_STREAM)
        .body(readFile(file));
  }

  /**
   * 在测评目录下直接运行脚本（路径转为绝对路径），标准输出到 output，错误输出到 error，返回非 0 即失败
   */
  private void runShell(Path shell, Redirect output, Redirect error, String... args) {
    List<String> command = new ArrayList<>();
    // toAbsolutePath resolves a relative configured path against the JVM's current directory, not
    // against the base directory the process is started in.
    command.add(shell.toAbsolutePath().toString());
    command.addAll(Arrays.asList(args));
    if (LOG.isInfoEnabled()) {
      LOG.info("执行 {}", command);
    }
    try {
      Process process = new ProcessBuilder(command).directory(myProperties.getCepingBaseDir().toFile())
          .redirectOutput(output).redirectError(error).start();
      // waitFor has no timeout, so the calling thread waits as long as the script runs.
      int exitCode = process.waitFor();
      if (exitCode != 0) {
        throw fail("执行 " + shell + " 失败，返回 " + exitCode);
      }
    } catch (IOException e) {
      throw fail("执行 " + shell + " 出错：" + e.getMessage());
    } catch (InterruptedException e) {
      // Restores the interrupt flag that waitFor cleared, so code further up can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw fail("执行 " + shell + " 被中断");
    }
  }
}
