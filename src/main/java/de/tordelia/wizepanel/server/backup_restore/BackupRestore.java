package de.tordelia.wizepanel.server.backup_restore;

import de.tordelia.wizepanel.server.http.WpUpiServerLocator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The full state of the server as a ZIP file: the conf/ and system/ folders of the server home,
 * without the live job store (system/db/).
 */
public class BackupRestore {
	private static final String[] DIRS = {"conf", "system"};

	public static void exportTo(String zip_file) throws IOException {
		Path home = new File(WpUpiServerLocator.getWpServerHome()).toPath();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(zip_file).toPath()))) {
			for (String dir : DIRS) {
				if (!Files.isDirectory(home.resolve(dir)))
					continue;
				List<Path> files;
				try (Stream<Path> walk = Files.walk(home.resolve(dir))) {
					files = walk.filter(f -> Files.isRegularFile(f) && !f.startsWith(home.resolve("system/db"))).collect(Collectors.toList());
				}
				for (Path f : files) {
					zip.putNextEntry(new ZipEntry(home.relativize(f).toString().replace(File.separatorChar, '/')));
					Files.copy(f, zip);
					zip.closeEntry();
				}
			}
		}
	}

	/**
	 * Writes every entry of the ZIP file but the job store into the server home, replacing files of
	 * the same name.
	 */
	public static void importFrom(String zip_file) throws IOException {
		Path home = new File(WpUpiServerLocator.getWpServerHome()).toPath().toAbsolutePath().normalize();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(zip_file).toPath()))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				Path target = home.resolve(e.getName()).normalize();
				if (!target.startsWith(home))
					throw new IOException("Invalid entry in backup: " + e.getName());
				if (e.isDirectory() || e.getName().startsWith("system/db/"))
					continue;
				Files.createDirectories(target.getParent());
				Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
