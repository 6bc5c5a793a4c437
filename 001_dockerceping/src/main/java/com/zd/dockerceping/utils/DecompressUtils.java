/*
 * Extracts tar, gzip-compressed tar and zip archives into a destination directory, and can grant
 * full permissions over a directory tree. Public entry points make sure the destination exists,
 * open the archive and pass a stream to the tar or zip walker. Each regular entry goes through
 * doDecompress, which maps its name with resolveEntry, so names that normalize outside the
 * destination are rejected with an IOException. Tar link entries are collected during the pass and
 * created only after all other entries are written, symbolic links first and then hard links.
 * decompressTarByTarCmd hands extraction to the system tar process instead.
 */
package com.zd.dockerceping.utils;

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

public class DecompressUtils {
    private static final Logger LOG = LoggerFactory.getLogger(DecompressUtils.class);

    /**
     * 解压 .tar.gz, .tar
     *
     * @param tarFilePath .tar.gz, .tar 文件路径
     * @param destDirPath 解压目的文件夹
     * @throws IOException
     */
    public static void decompressTarFile(final Path tarFilePath, final Path destDirPath) throws IOException {
        createDirectories(destDirPath);

        try (var fin = Files.newInputStream(tarFilePath);) {

            // The format is chosen by the file name's suffix, not its content; "a.tgz" matches
            // neither branch and fails naming "tgz".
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
     * 通过系统的 tar 命令解压文件
     *
     * @param tarFilePath .tar.gz, .tar 文件路径
     * @param destDirPath 解压目的文件夹
     * @throws IOException
     */
    public static void decompressTarByTarCmd(final Path tarFilePath, final Path destDirPath) throws IOException {
        createDirectories(destDirPath);
        final var runtime = Runtime.getRuntime();
        // This string is only used in log and error messages; the process itself is started from
        // the argument array below.
        final var cmd = MessageFormat.format("tar -xmf {0} -C {1}", tarFilePath, destDirPath);
        Process pro;
        try {
            // 以参数数组执行，路径中的空格不会拆分参数
            pro = runtime.exec(new String[] {"tar", "-xmf", tarFilePath.toString(), "-C", destDirPath.toString()});
        } catch (IOException e) {
            final var error = MessageFormat.format("执行 {0} 出错：{1}", cmd, e.getMessage());
            // The checked IOException from exec is rethrown as an unchecked RuntimeException
            // carrying only the message.
            throw new RuntimeException(error);
        }

        if (Objects.nonNull(pro)) {
            try {
                // Blocks until tar exits; a non-zero exit status is turned into an IOException
                // below.
                final var re = pro.waitFor();
                if (LOG.isInfoEnabled()) {
                    LOG.info("执行 `{}` 完毕，返回 {}", cmd, re);
                }
                if (re != 0) {
                    throw new IOException(MessageFormat.format("执行 `{0}` 失败，返回 {1}", cmd, re));
                }
            } catch (InterruptedException e) {
                final var error = MessageFormat.format("pro.waitFor error：{0}", e.getMessage());
                throw new RuntimeException(error);
            }
        }
    }

    private static void decompressTarGz(final InputStream fin, final Path destDirPath) throws IOException {
        // Decompresses on the fly, so the tar reader sees plain tar bytes.
        try (final var gzin = new GZIPInputStream(fin)) {
            doDecompressTar(gzin, destDirPath);
        }
    }

    private static void decompressTarXz(final InputStream fin, final Path destDirPath) throws IOException {
        final var xzin = new XZCompressorInputStream(fin);
        doDecompressTar(xzin, destDirPath);
    }

    private static void decompressTar(final InputStream fin, final Path destDirPath) throws IOException {
        doDecompressTar(fin, destDirPath);
    }

    private static void doDecompressTar(final InputStream in, final Path destDirPath) throws IOException {
        // tarIn is not closed here; the underlying stream is closed by the caller's
        // try-with-resources.
        final var tarIn = new TarArchiveInputStream(in);
        List<TarArchiveEntry> symbolicLinks = new ArrayList<>();
        List<TarArchiveEntry> hardLinks = new ArrayList<>();
        TarArchiveEntry tarEntry;

        // Each getNextTarEntry call moves to the next entry, and reads from tarIn return only the
        // current entry's data, which doDecompress consumes before the loop advances.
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

        // Links are made only after every regular file and directory exists, so hard link targets
        // are already on disk.
        for (var symbolic : symbolicLinks) {
          createSymbolicLink(symbolic, destDirPath);
        }

        for (var hard : hardLinks) {
          createHardLink(hard, destDirPath);
        }
    }


    private static void createHardLink(TarArchiveEntry tarEntry, Path destDirPath) throws IOException {
      Path link =  resolveEntry(destDirPath, tarEntry.getName());
      Path target = resolveEntry(destDirPath, tarEntry.getLinkName());
      // The existing file is deleted first because Files.createLink fails when the link path
      // already exists.
      Files.deleteIfExists(link);
      Files.createLink(link, target);
      if (LOG.isTraceEnabled()) LOG.trace("创建了硬链接 {} -> {}", link, target);
    }

    private static void createSymbolicLink(TarArchiveEntry tarEntry, Path destDirPath) throws IOException {
      Path link = resolveEntry(destDirPath, tarEntry.getName());
      // The link name is taken relative to the link's own directory, then checked against the
      // destination, so the symlink stores an absolute target; e.g. link dest/a/b/l with "../c"
      // becomes dest/a/b/../c, which normalizes to dest/a/c.
      Path target = resolveEntry(destDirPath, link.resolveSibling(tarEntry.getLinkName()).toString());
      Files.deleteIfExists(link);
      Files.createSymbolicLink(link, target);
      if (LOG.isTraceEnabled()) LOG.trace("创建了软连接 {} -> {}", link, target);
    }

    /**
     * 解压 .zip 文件
     *
     * @param zipFile     zip 文件
     * @param destDirPath 解压的目的文件夹
     * @throws IOException
     */
    public static void decompressZipFile(final Path zipFile, final Path destDirPath) throws IOException {

        createDirectories(destDirPath);

        try (var fileIn = Files.newInputStream(zipFile);) {

            // GBK is the charset for entry names that are not marked as UTF-8.
            final var zipIn = new ZipArchiveInputStream(fileIn, "GBK");
            ZipArchiveEntry zipEntry;

            while ((zipEntry = zipIn.getNextZipEntry()) != null) {
                // Zip symlink entries are skipped, so nothing is written for them.
                if (zipEntry.isUnixSymlink()) continue;

                doDecompress(zipEntry, destDirPath, zipIn);

            }

        }

    }

    private static void createDirectories(Path destDirPath) throws IOException {
        // Returns early whenever the path exists, whether or not it is a directory.
        if (Files.exists(destDirPath)) {
            return;
        }
        // With the parent present, a single createDirectory is enough; otherwise the whole missing
        // chain is created.
        if (Files.exists(destDirPath.toAbsolutePath().getParent())) {
            Files.createDirectory(destDirPath);
        } else {
            Files.createDirectories(destDirPath);
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("创建了目录 {}", destDirPath);
        }
    }

    private static Path resolveEntry(final Path destDirPath, final String name) throws IOException {
        // The comparison is made on absolute, normalized paths; e.g. base /d with name "../x"
        // gives /x, which does not start with /d and is rejected.
        final var base = destDirPath.toAbsolutePath().normalize();
        final var resolved = base.resolve(name).normalize();
        // Path.startsWith compares whole name elements, so /d2 does not count as inside /d.
        if (!resolved.startsWith(base)) {
            throw new IOException("条目路径超出解压目录: " + name);
        }
        return resolved;
    }

    private static void doDecompress(ArchiveEntry entry, Path destDirPath, final InputStream inputStream) throws IOException {
        // Directory entries only create the directory; their modification time is not applied.
        if (entry.isDirectory()) {
            final var entryFile = resolveEntry(destDirPath, entry.getName());
            if (!Files.exists(entryFile)) {
                createDirectories(entryFile);
            }

        } else {
            final var entryName = entry.getName();
            final var entryFile = resolveEntry(destDirPath, entryName);

            // Parents are created here because an archive can list a file before its directory
            // entry, or leave that entry out.
            if (!Files.exists(entryFile.getParent())) {
                createDirectories(entryFile.getParent());
            }
            final var fileName = entryFile.getFileName();
            // Windows 下以 . 开头的文件先写入临时文件，然后重命名
            if (fileName.toString().startsWith(".") && isWindows()) {
                // The temporary file gets a random UUID name in the same directory, then replaces
                // the target.
                final var tmp = entryFile.resolveSibling(UUID.randomUUID().toString());
                Files.copy(inputStream, tmp);
                Files.move(tmp, entryFile, StandardCopyOption.REPLACE_EXISTING);
            } else {
                // REPLACE_EXISTING lets a later entry or an earlier run's file be overwritten
                // instead of failing.
                Files.copy(inputStream, entryFile, StandardCopyOption.REPLACE_EXISTING);
            }


            // 创建文件后修改最后修改时间
            Files.setLastModifiedTime(entryFile, FileTime.from(entry.getLastModifiedDate().toInstant()));
            
            if (LOG.isTraceEnabled()) LOG.trace("创建了文件 {}", entryFile);
        }
    }

    /**
     * Read once when the class loads.
     */
    private final static String OS_NAME = System.getProperty("os.name");

    private static boolean isWindows() {
        // The comparison ignores case and checks only the prefix.
        return OS_NAME.toUpperCase().startsWith("WINDOWS");
    }

    public static void permAll777(final Path dir) throws IOException {
        // All nine read, write and execute bits for owner, group and others, matching mode 777.
        final Set<PosixFilePermission> perms = new HashSet<>();
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_EXECUTE);

        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.GROUP_WRITE);
        perms.add(PosixFilePermission.GROUP_EXECUTE);

        perms.add(PosixFilePermission.OTHERS_READ);
        perms.add(PosixFilePermission.OTHERS_WRITE);
        perms.add(PosixFilePermission.OTHERS_EXECUTE);

        // No FOLLOW_LINKS option is passed, so symbolic links are not followed. With max depth 4,
        // entries exactly four levels down still reach visitFile, even if they are directories,
        // but their contents are not visited. On a non-POSIX file system, setPosixFilePermissions
        // throws UnsupportedOperationException.
        Files.walkFileTree(dir, Collections.emptySet(), 4, new SimplePathVisitor() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.setPosixFilePermissions(file, perms);
                return super.visitFile(file, attrs);
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Permissions are set before the directory's children are visited, so the walk can
                // still read and enter it.
                Files.setPosixFilePermissions(dir, perms);
                return super.preVisitDirectory(dir, attrs);
            }
        });
    }
}
