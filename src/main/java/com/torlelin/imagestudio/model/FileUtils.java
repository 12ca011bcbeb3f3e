/*
 * Static helpers for copying files, parsing and printing XML, creating, extracting and rewriting
 * zip archives, cleaning file names and checking paths. Zip writing and extraction share a
 * per-thread map. When copy(InputStream, File) cannot create its target, it writes to a
 * counter-named substitute in the same folder and records the intended name in that map. If the
 * substitute is later zipped on the same thread, relativeEntryName uses the recorded name as the
 * entry name. getUniqueFile keeps a static set of the files it has handed out, so repeated calls
 * skip a file already returned even before that file exists on disk.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.utils.TempFileManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class FileUtils {
	/**
	 * Per-thread map from a substitute file to the name it stands in for. copy(InputStream, File)
	 * fills it and relativeEntryName reads it, so both must run on the same thread for the name to
	 * carry over.
	 */
	private static ThreadLocal<Map<File, String>> renamedFiles = new ThreadLocal<Map<File, String>>();
	/**
	 * Seeded with the current time so substitute names from separate runs are unlikely to collide.
	 * It is incremented once per substitute.
	 */
	private static AtomicLong uniqueCounter = new AtomicLong(
			System.currentTimeMillis());

	/**
	 * Depth-first walk that appends each non-directory file under baseDir that passes filter to
	 * files. Directories themselves are never tested against the filter. A null listing, for a
	 * non-directory or an unreadable folder, simply ends that branch.
	 */
	public static void collectFiles(File baseDir, FilenameFilter filter,
			List<File> files) {
		File[] subFiles = baseDir.listFiles();
		if (subFiles == null) {
			return;
		}
		for (int i = 0; i < subFiles.length; i++) {
			if (subFiles[i].isDirectory()) {
				collectFiles(subFiles[i], filter, files);
			} else {
				if (filter.accept(subFiles[i].getParentFile(),
						subFiles[i].getName())) {
					files.add(subFiles[i]);
				}
			}
		}
	}

	public static void main(String... args) {
		File file = new File(
				"\\\\Computer\\Galaxy Nexus\\Internal Storage\\com.imdb.mobile.Home.1.apk");
		System.out.println(file.exists());
		for (File f : File.listRoots()) {
			System.out.println(f);
		}
	}

	/**
	 * Builds a fresh DOM parser on each call. Any configuration or parse failure, including an
	 * unsupported feature, is rethrown unchecked.
	 */
	public static Document parseXmlStream(InputStream in, boolean validating) {
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory
					.newInstance();
			domFactory.setValidating(validating);
			// Do not resolve external entities
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			return builder.parse(in);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Creates this thread's map on first use, so callers always get a non-null map that only this
	 * thread sees.
	 */
	public static Map<File, String> getRenamedFiles() {
		Map<File, String> map = renamedFiles.get();
		if (map == null) {
			map = new HashMap<File, String>();
			renamedFiles.set(map);
		}
		return map;
	}

	public static Document parseXmlFile(String fileName, boolean validating) {
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory
					.newInstance();
			domFactory.setValidating(validating);
			// Do not resolve external entities
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			return builder.parse(new File(fileName));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Creates any missing parent directories first, then streams the data in 4 KB chunks,
	 * overwriting an existing dst. IOExceptions escape unchecked through SneakyThrows.
	 */
	@SneakyThrows
	public static void copyFile(File src, File dst) {
		if (dst.getParentFile() != null && !dst.getParentFile().exists()) {
			dst.getParentFile().mkdirs();
		}
		try (FileInputStream is = new FileInputStream(src);
				FileOutputStream os = new FileOutputStream(dst)) {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
		}
	}

	/**
	 * Null-tolerant close that swallows IOException, so a failed close in a cleanup path cannot
	 * mask the main result.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Decodes as UTF-8 line by line and joins the lines with '\n', so CR LF endings become LF.
	 * trim then drops outer whitespace; for example, "\n a\r\nb \n" gives "a\nb". The stream is
	 * not closed.
	 */
	public static String read(InputStream input) throws IOException {
		BufferedReader bis = new BufferedReader(new InputStreamReader(input,
				"UTF-8"));
		StringBuffer response = new StringBuffer();
		String ans = null;
		while ((ans = bis.readLine()) != null) {
			response.append(ans).append('\n');
		}
		return response.toString().trim();
	}

	/**
	 * Closes both the output file and the input stream, even on failure, so the caller hands
	 * ownership of in to this method.
	 */
	public static void saveInputStreamToFile(InputStream in, File outputFile)
			throws IOException {
		if (outputFile.getParentFile() != null) {
			outputFile.getParentFile().mkdirs();
		}
		FileOutputStream fout = new FileOutputStream(outputFile);
		try {
			byte[] buf = new byte[4000];
			int size;
			while ((size = in.read(buf)) != -1) {
				fout.write(buf, 0, size);
			}
		} finally {
			fout.close();
			in.close();
		}
	}

	/**
	 * Control characters, characters rejected in Windows file names, and both path separators.
	 */
	private static final String[] invalidNameChars = { "\n", "\r", "\t", "\0",
			"\f", "`", "?", "*", "<", ">", "|", "\"", ":", "\\", "/" };

	/**
	 * Text for user messages; it covers only part of invalidNameChars.
	 */
	public static final String invalidCharsText = "`, ?, *, <, > |, \", :";

	/**
	 * Returns false if any listed character occurs anywhere in name; an empty name passes.
	 */
	public static boolean isValidFileName(String name) {
		for (String ch : invalidNameChars) {
			if (name.indexOf(ch) >= 0) {
				return false;
			}
		}
		return true;
	}

	public static String removeInvalidChars(String name) {
		for (String ch : invalidNameChars) {
			// Quoting is required because ?, *, | and \ are regex metacharacters; unquoted,
			// replaceAll would throw or match the wrong text.
			ch = Pattern.quote(ch);
			name = name.replaceAll(ch, "");
		}

		return name;
	}

	/**
	 * Cleans the name and tries it unchanged first, then falls back to prefix_N.ext with N
	 * counting up from 1, so photo.png becomes photo_1.png, then photo_2.png. A candidate is
	 * skipped if it exists on disk or is already in usedFiles, and the chosen file is added to
	 * that set. Only the last dot splits off the extension, so a.tar.gz becomes a.tar_1.gz.
	 */
	public static File getUniqueFile(File dir, String fileName) {
		fileName = removeInvalidChars(fileName);

		{
			File file = new File(dir, fileName);
			if (!file.exists() && !usedFiles.contains(file)) {
				usedFiles.add(file);
				return file;
			}
		}
		String postfix, prefix;
		int idx = fileName.lastIndexOf('.');
		if (idx < 0) {
			prefix = fileName;
			postfix = "";
		} else {
			prefix = fileName.substring(0, idx);
			postfix = fileName.substring(idx);
		}
		int i = 1;
		File file = null;
		while ((file == null) || file.exists() || usedFiles.contains(file)) {
			file = new File(dir, prefix + "_" + (i++) + postfix);
		}
		usedFiles.add(file);
		return file;
	}

	/**
	 * Files already returned by getUniqueFile. This class never removes entries, so the set only
	 * grows.
	 */
	public static HashSet<File> usedFiles = new HashSet<File>();

	/**
	 * Adds directories and files in pre-order and prints each canonical path. An IOException from
	 * getCanonicalPath stops the listing of the current directory, and the exception is printed.
	 */
	public static void listAllFiles(File dir, List<File> fileList) {

		try {
			for (File file : dir.listFiles()) {
				fileList.add(file);
				if (file.isDirectory()) {
					System.out.println("directory:" + file.getCanonicalPath());
					listAllFiles(file, fileList); // Calls same method again.
				} else {
					System.out.println("     file:" + file.getCanonicalPath());
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the deque as a stack, so the archive is filled depth-first. Each directory gets its own
	 * entry ending in '/', and entry names are relative to directory unless the per-thread renamed
	 * map supplies one.
	 */
	public static void zip(File directory, File zipfile) throws IOException {
		URI base = directory.toURI();
		Deque<File> queue = new LinkedList<File>();
		queue.push(directory);
		if (!zipfile.getParentFile().exists()) {
			zipfile.getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(zipfile);
		// res tracks the outermost stream opened so far, so the finally block closes the
		// ZipOutputStream, and with it the file, once it exists, or the raw file stream if the zip
		// stream was never created.
		Closeable res = out;
		try {
			ZipOutputStream zout = new ZipOutputStream(out);
			res = zout;
			while (!queue.isEmpty()) {
				directory = queue.pop();
				for (File kid : directory.listFiles()) {
					String name = relativeEntryName(base, kid);
					if (kid.isDirectory()) {
						queue.push(kid);
						// File.toURI adds a trailing slash for an existing directory, so a slash
						// is appended here only when it is missing.
						name = name.endsWith("/") ? name : name + "/";
						zout.putNextEntry(new ZipEntry(name));
					} else {
						zout.putNextEntry(new ZipEntry(name));
						copy(kid, zout);
						zout.closeEntry();
					}
				}
			}
		} finally {
			res.close();
		}
	}

	/**
	 * Unlike zip, this stores only the regular files directly inside directory; subdirectories and
	 * their contents are left out.
	 */
	public static void zipDirectory(File directory, File zipfile)
			throws IOException {
		URI base = directory.toURI();

		if (!zipfile.getParentFile().exists()) {
			zipfile.getParentFile().mkdirs();
		}

		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipfile))) {
			for (File kid : directory.listFiles()) {
				String name = relativeEntryName(base, kid);
				if (!kid.isDirectory()) {
					zout.putNextEntry(new ZipEntry(name));
					copy(kid, zout);
					zout.closeEntry();
				}
			}
		}
	}

	/**
	 * Prefers the name recorded when copy(InputStream, File) wrote a substitute, so the archive
	 * shows the intended name. Otherwise it uses the path relative to base; for example, base
	 * file:/data/out/ with kid /data/out/a/b.png gives a/b.png.
	 */
	private static String relativeEntryName(URI base, File kid) {
		String name = getRenamedFiles().get(kid);
		if (name != null) {
			return name;
		}
		name = base.relativize(kid.toURI()).getPath();
		return name;
	}

	@SneakyThrows
	public static void unzip(File zipFile, File directory, boolean override) {
		try (ZipFile zfile = new ZipFile(zipFile)) {
			Path basePath = new File(directory, "").getCanonicalFile().toPath();
			Enumeration<? extends ZipEntry> entries = zfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(directory, entry.getName());
				// Rejects any entry whose canonical target lies outside directory, such as ../x,
				// before anything is written for it.
				if (!file.getCanonicalFile().toPath().startsWith(basePath)) {
					throw new IOException("Entry " + entry.getName() + " is outside of " + directory);
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					if (file.exists() && !override) {
						continue;
					}
					try (InputStream in = zfile.getInputStream(entry)) {
						// This copy may write a counter-named substitute when the entry's name
						// cannot be created.
						copy(in, file);
					}
				}
			}
		}
	}

	/**
	 * Copies only the first entry whose name equals name exactly. If no entry matches, the zip is
	 * closed and an unchecked exception is thrown.
	 */
	public static void extractEntryByName(File zipFile, File outputFile, String name) throws IOException {
		try (ZipFile zfile = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (name.equals(entry.getName())) {
					try (InputStream in = zfile.getInputStream(entry)) {
						copy(in, outputFile);
					}
					return;
				}
			}
		}
		throw new RuntimeException("Entry " + name + " wasn't found");
	}

	/**
	 * Works like extractEntryByName, but takes the first entry in archive order whose name ends
	 * with suffix.
	 */
	public static void extractEntryBySuffix(File zipFile, File outputFile, String suffix) throws IOException {
		try (ZipFile zfile = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().endsWith(suffix)) {
					try (InputStream in = zfile.getInputStream(entry)) {
						copy(in, outputFile);
					}
					return;
				}
			}
		}
		throw new RuntimeException("Entry " + suffix + " wasn't found");
	}

	/**
	 * Copies until end of stream in 1 KB chunks; neither stream is flushed or closed.
	 */
	public static void copy(InputStream in, OutputStream out)
			throws IOException {
		byte[] tempByte = new byte[1024];
		int size = 0;
		while (true) {
			size = in.read(tempByte);
			if (size < 0)
				break;
			out.write(tempByte, 0, size);
		}
	}

	/**
	 * Always closes the file it reads, but leaves to open so the next zip entry can be written.
	 */
	private static void copy(File from, OutputStream to) throws IOException {
		try (InputStream in = new FileInputStream(from)) {
			copy(in, to);
		}
	}

	private static Logger _log = com.torlelin.logging.Log4jConfig
			.getLogger(FileUtils.class);

	/**
	 * If the file cannot be created and does not already exist, writes to a counter-named file in
	 * the same folder instead and records the original name in this thread's renamed map. An
	 * existing file is overwritten, and input is not closed.
	 */
	@SneakyThrows
	public static void copy(InputStream input, File file) {
		boolean fileCreated = false;
		try {
			fileCreated = file.createNewFile();
		} catch (IOException ex) {
			_log.warn("Could not create file " + file + ", will try substitute");
		}
		if (!fileCreated && !file.exists()) {
			// Write to a numbered substitute file in the same folder and
			// remember the original name for it
			String name = file.getName();
			String substituteName = "" + uniqueCounter.incrementAndGet();
			file = new File(file.getAbsoluteFile().getParent(), substituteName);
			FileUtils.getRenamedFiles().put(file, name);
		}
		try (FileOutputStream os = new FileOutputStream(file)) {
			copy(input, os);
		}
	}

	/*
	 * Copies {@code zipFile} into {@code newZipFile}, leaving out entries whose
	 * names start with one of the given prefixes.
	 */
	public static void rewriteZipSkippingPrefixes(File zipFile, File newZipFile, String[] prefixes)
			throws IOException {
		byte[] buf = new byte[1024];

		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(newZipFile))) {
			ZipEntry entry = zin.getNextEntry();
			int len;
			while (entry != null) {
				String name = entry.getName();
				boolean ignoreFile = false;

				// An entry is dropped if its name starts with any of the prefixes; an empty prefix
				// therefore drops every entry.
				for (String prefix : prefixes) {
					if (name != null && name.startsWith(prefix)) {
						ignoreFile = true;
						break;
					}
				}
				if (!ignoreFile) {
					// The file isn't ignored, so we need to write it to the
					// zip file.
					// STORED entries are copied through a temporary file
					// while their CRC is computed.
					if (entry.getMethod() == ZipEntry.STORED) {

						File inflatedFile = TempFileManager.getInstance().findOrCreateTempFile("tmp", null, null,
								true);
						ZipEntry newEntry = new ZipEntry(name);
						newEntry.setMethod(ZipEntry.STORED); // Tell ZipStream
																// this entry
																// isn't
																// deflated!
						newEntry.setSize(entry.getSize());
						CRC32 checksum = new CRC32();
						// Inflate the file into temporary file
						try (FileOutputStream fos = new FileOutputStream(inflatedFile)) {
							// transfer bytes from the ZIP file to the output
							// file
							while ((len = zin.read(buf)) > 0) {
								fos.write(buf, 0, len);
								checksum.update(buf, 0, len);
							}
							fos.flush();
						}

						// Set file size and CRC
						newEntry.setCompressedSize(inflatedFile.length());
						newEntry.setCrc(checksum.getValue()); // Set the CRC of
																// the entry
						out.putNextEntry(entry); // Write the entry to the new
													// zip file
						// Write entry's contents back
						try (FileInputStream fis = new FileInputStream(inflatedFile)) {
							// transfer bytes from the temporary file to the zip
							// output stream
							while ((len = fis.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
						}
						inflatedFile.delete(); // Clear temporary disk space

					} else {
						// The file isn't stored, we can write it as is.
						ZipEntry ne = new ZipEntry(name);
						out.putNextEntry(ne);
						// transfer bytes from the ZIP file to the output file
						while ((len = zin.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					}
				} // end if - ignore file check

				// Start processing the next file in the ZIP
				entry = zin.getNextEntry();
			} // end while
		}
	}

	/**
	 * Returns true as soon as a name directly in parentDir2 also appears directly in parentDir1.
	 * Both folders must exist and parentDir1 must be non-empty. Subdirectories are matched by name
	 * only and are not searched.
	 */
	public static boolean containsSameNamedFile(File parentDir1, File parentDir2) {
		if (parentDir1 != null && parentDir1.exists() && parentDir2 != null && parentDir2.exists()
				&& parentDir1.listFiles() != null && parentDir1.listFiles().length > 0) {
			for (File file1 : parentDir2.listFiles()) {
				if (file1 != null && file1.exists() && file1.getName() != null) {
					for (File file2 : parentDir1.listFiles()) {
						if (file2 != null && file2.exists() && file2.getName() != null
								&& file2.getName().equals(file1.getName())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Rewrites the whole file with every line ending as CR LF, including a final one, then applies
	 * the replacement. Reading and writing both use the platform default charset. On any I/O
	 * failure it logs the error and returns false.
	 */
	public static boolean replaceInFile(File file, CharSequence target, CharSequence replacement) {

		String text = "";
		try {
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line;
				while ((line = reader.readLine()) != null) {
					text += line + "\r\n";
				}
			}

			try (FileWriter writer = new FileWriter(file)) {
				writer.write(text.replace(target, replacement));
				return true;
			}
		} catch (IOException ex) {
			_log.error(ex);
		}

		return false;
	}

	/**
	 * Pretty-prints the document into a string through DOM Load and Save; serializer errors are
	 * rethrown unchecked.
	 */
	public static String toString(Document doc) {
		DOMImplementationLS domImplLS = (DOMImplementationLS) doc.getImplementation();
		LSSerializer serializer = domImplLS.createLSSerializer();
		serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);

		LSOutput output = domImplLS.createLSOutput();
		output.setEncoding("UTF-8");
		StringWriter stringWriter = null;
		try {
			stringWriter = new StringWriter();
			output.setCharacterStream(stringWriter);

			serializer.write(doc, output);
		} catch (LSException e) {
			throw new RuntimeException("Error converting to String", e);
		}
		return stringWriter.toString();
	}

	/**
	 * Each line, including the last, ends with '\n' in the result, so an empty file gives an empty
	 * string.
	 */
	public static String readFileText(File file, Charset encoding) throws IOException {
		String output = "";
		for(String line : Files.readAllLines(file.toPath(), encoding)) {
			output += line + "\n";
		}
		return output;
	}

	/**
	 * Walks the whole tree under path first, then returns the first match the collector holds, or
	 * null when there is none.
	 */
	public static Path findFile(Path path, String pattern) throws IOException {
		GlobFileCollector collector = new GlobFileCollector(pattern);
		
		Files.walkFileTree(path, collector);
		if (collector.hasMatches()) {
			return collector.getMatchedPaths().get(0);
		} else {
			return null;
		}

	}

	/**
	 * Returns -1 for a null file. File.length returns 0 for a file that does not exist.
	 */
	public static Long fileLength(File apkFile) {
		if (apkFile == null) {
			return -1L;
		} else {
			return apkFile.length();
		}
	}

	/**
	 * True when the string parses as a path on the default file system. null and malformed strings
	 * give false, and whether the file exists is not checked.
	 */
	public static boolean isFilePath(String path) {
		try {
			Paths.get(path);
		} catch (InvalidPathException | NullPointerException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Uses the same parsing rule as isFilePath, then reports whether the path is absolute, such as
	 * one with a leading '/' on Unix.
	 */
	public static boolean isAbsolutePath(String path) {
		try {
		    Path p = Paths.get(path);
		    return p.isAbsolute();
		} catch (InvalidPathException | NullPointerException ex) {
		    return false;
		}
	}
    
}
