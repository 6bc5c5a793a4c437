/*
 * Extracts tar, tar.gz and zip archives into a destination directory, either in-process with
 * Commons Compress or by running the system tar command. It can also open up permissions on the
 * result. Each in-process entry path goes through resolveInside, which rejects names that
 * normalize outside the destination. Files and directories are written as the archive streams
 * past, while tar links are collected and created after the last entry. The external command
 * reports progress and errors through a LogSelfService.
 */
package com.zd.dockerceping.utils;

import com.zd.dockerceping.service.LogSelfService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.dump.UnsupportedCompressionAlgorithmException;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.io.file.SimplePathVisitor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecompressSelfUtils {
  private static final Logger LOG = LoggerFactory.getLogger(DecompressSelfUtils.class);

  /**
   * 解压 gz tar
   * 文件夹为目的地的目录
   */
  public static void decompressTarFile(Path tarFilePath, Path destDirPath) throws IOException {
    createDirectories(destDirPath);
    try (InputStream fin = Files.newInputStream(tarFilePath)) {
      // The match is on a case-insensitive suffix of the whole path, so "a.TAR.GZ" is gunzipped
      // first. "a.tgz" throws, and its message names the text after the last dot, "tgz".
      if (StringUtils.endsWithIgnoreCase(tarFilePath.toString(), "tar.gz")) {
        decompressTarGz(fin, destDirPath);
      } else if (StringUtils.endsWithIgnoreCase(tarFilePath.toString(), "tar")) {
        decompressTar(fin, destDirPath);
      } else {
        throw new UnsupportedCompressionAlgorithmException("不支持的格式 " + StringUtils.substringAfterLast(tarFilePath.toString(), "."));
      }
    }
  }

  /**
   * 使用外部 tar 命令进行解压
   */
  public static void decompressTarByTarCmd(Path tarFilePath, Path destDirPath, LogSelfService logSelfService) throws IOException {
    createDirectories(destDirPath);
    Runtime runtime = Runtime.getRuntime();
    // This string is only for messages. tar runs with -x to extract, -m to stamp files with the
    // current time, -f to name the archive and -C to extract into the destination.
    String cmd = MessageFormat.format("tar -xmf {0} -C {1}", tarFilePath, destDirPath);
    Process pro;
    try {
      // 以参数数组传入，路径中的空格不会被拆分
      pro = runtime.exec(new String[] {"tar", "-xmf", tarFilePath.toString(), "-C", destDirPath.toString()});
    } catch (IOException e) {
      String error = MessageFormat.format("执行 {0} 出错 {1}", cmd, e.getMessage());
      logSelfService.error(error);
      throw new RuntimeException(error);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    if (Objects.nonNull(pro)) {
      try {
        // Blocks until tar exits. The exit status is sent through progressNum even on failure, and
        // a non-zero status is thrown as an IOException with the same text.
        int re = pro.waitFor();
        if (LOG.isInfoEnabled()) {
          LOG.info("执行 `{}` 完毕，返回 {}", cmd, re);
        }
        String format = MessageFormat.format("执行 `{0}` 完毕，返回 {1}", cmd, re);
        logSelfService.progressNum(format);
        if (re != 0) {
          throw new IOException(format);
        }
      } catch (InterruptedException e) {
        String error = MessageFormat.format("pro.waitFor error：{0}", e.getMessage());
        throw new RuntimeException(error);
      }
    }
  }

  private static void decompressTarGz(InputStream fin, Path destDirPath) throws IOException {
    try (GZIPInputStream gzin = new GZIPInputStream(fin)) {
      doDecompressTar(gzin, destDirPath);
    }
  }

  private static void decompressTarXz(InputStream fin, Path destDirPath) throws IOException {
    XZCompressorInputStream xzin = new XZCompressorInputStream(fin);
    doDecompressTar(xzin, destDirPath);
  }

  private static void decompressTar(InputStream fin, Path destDirPath) throws IOException {
    doDecompressTar(fin, destDirPath);
  }


  /**
   * Links are deferred because their targets may come later in the archive. Symbolic links are
   * made before hard links.
   */
  private static void doDecompressTar(InputStream in, Path destDirPath) throws IOException {
    TarArchiveInputStream tarIn = new TarArchiveInputStream(in);
    TarArchiveEntry tarEntry;
    // 最后创建符号链接
    List<TarArchiveEntry> symbolicLinks = new ArrayList<>();
    // 最后创建硬链接
    List<TarArchiveEntry> hardLinks = new ArrayList<>();
    while ((tarEntry = tarIn.getNextTarEntry()) != null) {
      if (tarEntry.isSymbolicLink()) {
        symbolicLinks.add(tarEntry);
        continue;
      }
      if (tarEntry.isLink()) {
        hardLinks.add(tarEntry);
        continue;
      }
      doDecompress(tarEntry, destDirPath, tarIn);
    }
    for (TarArchiveEntry symbolic : symbolicLinks) {
      createSymbolicLink(symbolic, destDirPath);
    }
    for (TarArchiveEntry hard : hardLinks) {
      createHardLink(hard, destDirPath);
    }
  }

  /**
   * A tar hard link target is an archive path, so both ends resolve against the destination root.
   * The target must already exist. The old link path is deleted because createLink refuses to
   * overwrite.
   */
  private static void createHardLink(TarArchiveEntry tarEntry, Path destDirPath) throws IOException {
    Path link = resolveInside(destDirPath, tarEntry.getName());
    Path target = resolveInside(destDirPath, tarEntry.getLinkName());
    Files.deleteIfExists(link);
    Files.createLink(link, target);
    if (LOG.isTraceEnabled()) {
      LOG.trace("创建了硬链接 {} -> {}", link, target);
    }
  }

  private static void createSymbolicLink(TarArchiveEntry tarEntry, Path destDirPath) throws IOException {
    Path link = resolveInside(destDirPath, tarEntry.getName());
    // 目标可能是绝对路径或相对路径，相对路径按链接所在目录解析，须在解压目录内
    Path target = resolveInside(destDirPath, link.resolveSibling(tarEntry.getLinkName()).toString());
    Files.deleteIfExists(link);
    Files.createSymbolicLink(link, target);
    if (LOG.isTraceEnabled()) {
      LOG.trace("创建了软连接 {} -> {}", link, target);
    }
  }


  /**
   * 解压 zip，跳过软链接
   */
  public static void decompressZipFile(Path zipFile, Path destDirPath) throws IOException {
    createDirectories(destDirPath);
    try (InputStream fileIn = Files.newInputStream(zipFile)) {
      // Entry names are decoded with the GBK charset.
      ZipArchiveInputStream zipIn = new ZipArchiveInputStream(fileIn, "GBK");
      ZipArchiveEntry zipEntry;
      while ((zipEntry = zipIn.getNextZipEntry()) != null) {
        if (zipEntry.isUnixSymlink()) {
          // 软链接
          continue;
        }
        doDecompress(zipEntry, destDirPath, zipIn);
      }
    }
  }


  /**
   * Returns at once when the path exists, even as a file. An existing parent needs one
   * createDirectory; otherwise createDirectories builds every missing ancestor.
   */
  private static void createDirectories(Path dir) throws IOException {
    if (Files.exists(dir)) {
      return;
    }
    if (Files.exists(dir.toAbsolutePath().getParent())) {
      Files.createDirectory(dir);
    } else {
      Files.createDirectories(dir);
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("创建了目录 {}", dir);
    }
  }


  /**
   * Normalizing removes "." and ".." before the test, and startsWith compares whole name elements.
   * With base /out, a/../b gives /out/b and passes, ../etc/x gives /etc/x and throws, and /outside
   * is not under /out.
   */
  private static Path resolveInside(Path destDirPath, String name) throws IOException {
    Path base = destDirPath.toAbsolutePath().normalize();
    Path resolved = base.resolve(name).normalize();
    if (!resolved.startsWith(base)) {
      throw new IOException("条目路径超出解压目录 " + name);
    }
    return resolved;
  }

  /**
   * Copies from the archive stream at the current entry's data, which ends at the entry boundary,
   * so it must run before the caller advances.
   */
  private static void doDecompress(ArchiveEntry entry, Path destDirPath, InputStream inputStream) throws IOException {
    if (entry.isDirectory()) {
      Path entryFile = resolveInside(destDirPath, entry.getName());
      if (!Files.exists(entryFile)) {
        createDirectories(entryFile);
      }
    } else {
      String entryName = entry.getName();
      Path entryFile = resolveInside(destDirPath, entryName);
      // The parent is created on demand because archives need not list directory entries before
      // their files.
      if (!Files.exists(entryFile.getParent())) {
        createDirectories(entryFile.getParent());
      }
      Path fileName = entryFile.getFileName();
      if (fileName.toString().startsWith(".") && isWindows()) {
        // Windows 下点开头的文件先写入临时文件，再移动到目标位置
        Path tmp = entryFile.resolveSibling(UUID.randomUUID().toString());
        Files.copy(inputStream, tmp);
        Files.move(tmp, entryFile, StandardCopyOption.REPLACE_EXISTING);
      } else {
        // REPLACE_EXISTING lets a rerun or a duplicate entry overwrite, and the last entry of a
        // name wins.
        Files.copy(inputStream, entryFile, StandardCopyOption.REPLACE_EXISTING);
      }
      Files.setLastModifiedTime(entryFile, FileTime.from(entry.getLastModifiedDate().toInstant()));
      if (LOG.isTraceEnabled()) {
        LOG.trace("创建了文件 {}", entryFile);
      }
    }
  }

  private static final String OS_NAME = System.getProperty("os.name");

  private static boolean isWindows() {
    return OS_NAME.toUpperCase().startsWith("WINDOWS");
  }

  /**
   * 赋予目录下（最多 4 层）所有文件和目录读写执行权限
   */
  public static void permAll777(Path dir) throws IOException {
    Set<PosixFilePermission> perms = new HashSet<>();
    perms.add(PosixFilePermission.OWNER_READ);
    perms.add(PosixFilePermission.OWNER_WRITE);
    perms.add(PosixFilePermission.OWNER_EXECUTE);
    perms.add(PosixFilePermission.GROUP_READ);
    perms.add(PosixFilePermission.GROUP_WRITE);
    perms.add(PosixFilePermission.GROUP_EXECUTE);
    perms.add(PosixFilePermission.OTHERS_READ);
    perms.add(PosixFilePermission.OTHERS_WRITE);
    perms.add(PosixFilePermission.OTHERS_EXECUTE);
    // All nine bits give mode 777. Links are not followed, and the walk stops four levels below
    // dir; directories at that depth go to visitFile, so they also get the permissions, but their
    // contents are not visited.
    Files.walkFileTree(dir, Collections.emptySet(),
        4, new SimplePathVisitor() {
          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            Files.setPosixFilePermissions(file, perms);
            return super.visitFile(file, attrs);
          }

          @Override
          public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            // This is set before the children are visited, so an unreadable directory becomes
            // listable before the walk enters it.
            Files.setPosixFilePermissions(dir, perms);
            return super.preVisitDirectory(dir, attrs);
          }
        });
  }

}
