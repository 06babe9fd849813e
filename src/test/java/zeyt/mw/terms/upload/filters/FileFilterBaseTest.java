/*
 * Checks the file and directory filters that createFileFilter builds from a name rule, a name, an
 * extension rule and an extension, using one-byte files made in a temp folder.
 */
package zeyt.mw.terms.upload.filters;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileFilterBaseTest {

	static File file(Path dir, String name) throws Exception {
		return Files.write(dir.resolve(name), "x".getBytes()).toFile();
	}

	@Test
	void nameAndExtensionRulesAndSentFilesSkipped(@TempDir Path dir) throws Exception {
		File week = file(dir, "emp_week.csv");
		File xls = file(dir, "emp_week.xls");
		File other = file(dir, "other.csv");
		// A millisecond time and an underscore in front of the name is the shape the test treats
		// as already sent.
		File sent = file(dir, System.currentTimeMillis() + "_emp_week.csv");

		// Name rule 3 requires the name to start with emp, and extension rule 1 requires the
		// extension to equal csv.
		FileFilterBase startsCsv = FileFilterBase.createFileFilter("3", "emp", "1", "csv");
		assertTrue(startsCsv.accept(week));
		assertFalse(startsCsv.accept(xls), "extension must equal");
		assertFalse(startsCsv.accept(other), "name must start with emp");
		assertFalse(startsCsv.accept(sent), "a file renamed after sending is not picked up again");

		assertTrue(FileFilterBase.createFileFilter("2", "week", "3", "x").accept(xls), "contains / extension starts with");
		// Rule 4 takes a list: names are split on semicolons and extensions on commas.
		assertTrue(FileFilterBase.createFileFilter("4", "other;emp_week", "4", "csv,txt").accept(other), "in lists");
		assertTrue(FileFilterBase.createFileFilter("4", "other", "4", "csv").accept(other), "one name and one extension are lists too");
		assertFalse(FileFilterBase.createFileFilter("4", "a;b", "", "").accept(other));
		assertFalse(FileFilterBase.createFileFilter("1", "emp_week", "", "").accept(dir.toFile()), "folders are not files");

		// The directory filter works on the full path: rule 2 accepts inbox, whose path begins
		// with the in path, while rule 1 does not.
		assertTrue(DirectoryFilterBase.createFileFilter("2", dir.resolve("in").toString()).accept(Files.createDirectories(dir.resolve("inbox")).toFile()));
		assertFalse(DirectoryFilterBase.createFileFilter("1", dir.resolve("in").toString()).accept(dir.resolve("inbox").toFile()));
		assertThrows(IllegalArgumentException.class, () -> FileFilterBase.createFileFilter(null, "x", "", ""));
	}
}
