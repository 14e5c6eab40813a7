/*
 * Packs a folder into a zip archive, unpacks an archive into a folder, and deletes files or whole
 * trees, mainly the leftovers of a log export. zipFolder and unZip turn every IOException into a
 * logged false, deleteFolder throws, and removeTempFiles builds its list of paths from the agents'
 * addresses plus fixed names and catches each deleteFolder failure on its own.
 */
package com.hp.mvisor.misc;

import com.hp.mvisor.misc.agent.DefaultAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips, unzips and deletes the files of the log export. Zip and unzip report a failure by
 * logging it and returning false, so one missing or broken archive does not stop the others.
 */
public final class FileHandler {

    private static final Logger log = LoggerFactory.getLogger(FileHandler.class);

    private FileHandler() {
    }

    /**
     * Zips the content of folder recursively into zipFile, entry names relative to folder.
     */
    public static boolean zipFolder(String folder, String zipFile) {
        Path source = Paths.get(folder).toAbsolutePath().normalize();
        Path target = Paths.get(zipFile).toAbsolutePath().normalize();
        if (!Files.isDirectory(source)) {
            log.warn("Folder {} to zip does not exist", source);
            return false;
        }
        try {
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            List<Path> paths;
            try (Stream<Path> walk = Files.walk(source)) {
                // The root is skipped because its relative name is empty, and the target because
                // an archive written inside the folder would otherwise be zipped into itself;
                // sorting puts each directory before its content.
                paths = walk.filter(p -> !p.equals(source) && !p.equals(target)).sorted().collect(Collectors.toList());
            }
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
                for (Path p : paths) {
                    // Entry names always use forward slashes: source /data/logs and file
                    // /data/logs/a/b.log give the entry a/b.log.
                    String name = source.relativize(p).toString().replace(File.separatorChar, '/');
                    if (Files.isDirectory(p)) {
                        zip.putNextEntry(new ZipEntry(name + "/"));
                    } else if (Files.isRegularFile(p)) {
                        zip.putNextEntry(new ZipEntry(name));
                        Files.copy(p, zip);
                    } else {
                        // Paths that are neither directory nor regular file, such as broken links,
                        // get no entry, and continue skips closeEntry because none was opened.
                        continue;
                    }
                    zip.closeEntry();
                }
            }
            return true;
        } catch (IOException e) {
            log.error("Unable to zip {} into {}: {}", source, target, e.toString());
            try {
                // A half-written archive is removed so a truncated zip is not left under the
                // expected name.
                Files.deleteIfExists(target);
            } catch (IOException ignored) {
                // nothing more to do
            }
            return false;
        }
    }

    /**
     * Extracts zipFile into destDir. An entry that would land outside destDir stops the
     * extraction.
     */
    public static boolean unZip(String zipFile, String destDir) {
        Path dest = Paths.get(destDir).toAbsolutePath().normalize();
        try (InputStream in = Files.newInputStream(Paths.get(zipFile)); ZipInputStream zip = new ZipInputStream(in)) {
            Files.createDirectories(dest);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Each name is resolved against dest and normalized before the check: entry ../x
                // with dest /tmp/out becomes /tmp/x, fails startsWith and ends with false, leaving
                // entries already written in place.
                Path out = dest.resolve(entry.getName()).normalize();
                if (!out.startsWith(dest)) {
                    log.error("Zip entry {} of {} points outside {}, extraction stopped", entry.getName(), zipFile, dest);
                    return false;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parents are created because an archive may list a file without an entry for
                    // its folder.
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            log.warn("Unable to unzip {} into {}: {}", zipFile, dest, e.toString());
            return false;
        }
    }

    /**
     * Deletes folder (or a single file) and all it holds; links are deleted, not followed. A
     * missing folder is no error.
     */
    public static void deleteFolder(File folder) throws IOException {
        Path root = folder.toPath();
        // NOFOLLOW_LINKS makes a dangling link count as existing, so it is still deleted.
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // walkFileTree does not follow links by default, so a link reaches visitFile and is
        // deleted itself; directories are deleted after their content.
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                // A failure while listing a directory is rethrown, ending the walk instead of
                // deleting a folder that may still hold files.
                if (e != null) {
                    throw e;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Deletes what a log export leaves in baseDir: each agent's {@code <ip>.zip},
     * {@code controllerLog.zip} and the folder {@code NetworkVisualizerConsolidatedLog};
     * {@code NetworkVisualizerlog.zip} is kept.
     */
    public static void removeTempFiles(List<DefaultAgent> agents, String baseDir) {
        List<Path> temp = new ArrayList<>();
        // A null agent list only skips the per-agent archives; the two fixed paths are still
        // removed.
        if (agents != null) {
            agents.forEach(agent -> temp.add(Paths.get(baseDir, agent.ip() + ".zip")));
        }
        temp.add(Paths.get(baseDir, "controllerLog.zip"));
        temp.add(Paths.get(baseDir, "NetworkVisualizerConsolidatedLog"));
        // A failure on one path is logged and the loop goes on; paths that do not exist are passed
        // over by deleteFolder.
        for (Path p : temp) {
            try {
                deleteFolder(p.toFile());
            } catch (IOException e) {
                log.error("Unable to remove the temporary file {} of the log export: {}", p, e.toString());
            }
        }
    }
}
