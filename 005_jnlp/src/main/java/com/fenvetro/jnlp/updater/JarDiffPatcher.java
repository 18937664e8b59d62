/*
 * Rebuilds a new jar from an old jar file plus a jardiff archive whose first entry is an index
 * listing old entries to remove. The index is read into an ignore set, the old jar's entries are
 * sorted with directories first and then by name, and the patch entries are merged with them in a
 * single pass. When both sides have an entry of the same name the patch entry is written and the
 * old one skipped, and removed old entries are never written. The result streams to the output
 * file through a JarOutputStream.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

class JarDiffPatcher {
	public final static String VERSION_HEADER = "version 1.0";
	public final static String INDEX_NAME = "META-INF/INDEX.JD";
	public final static String REMOVE_COMMAND = "remove";
	public final static String MOVE_COMMAND = "move";

	private final static int DEFAULT_READ_SIZE = 8 * 1024;
	/**
	 * One shared copy buffer used by writeEntry for every entry.
	 */
	private static byte[] new_bytes = new byte[DEFAULT_READ_SIZE];

	private JarDiffPatcher() { }

	/**
	 * Both streams are closed even when patching fails part way.
	 */
	public static void applyPatch(File input, byte[] patch, File output) throws IOException {
		JarInputStream jis = null;
		FileOutputStream fos = null;
		try {
			jis = new JarInputStream(new ByteArrayInputStream(patch));
			fos = new FileOutputStream(output);
			applyPatch(input, jis, fos);
		}
		finally {
			IOUtils.close(jis);
			IOUtils.close(fos);
		}
	}

	/**
	 * Orders names ending in "/" before all file names, and names within each group lexically;
	 * e.g. "META-INF/" sorts before "A.class".
	 */
	private static int compare(Object o1, Object o2) {
		String s1 = (String)o1;
		String s2 = (String)o2;

		if (s1.endsWith("/")) {
			if (s2.endsWith("/")) {
				// Both are directory names
				return s1.compareTo(s2);
			}
			// s1 is directory
			return -1;
		}
		if (s2.endsWith("/")) {
			// s2 is directory
			return 1;
		}
		// Both are file names.
		return s1.compareTo(s2);
	}

	private static void applyPatch(File input, JarInputStream is, OutputStream result) throws IOException {
		JarOutputStream jos = null;
		JarFile old_jar = null;
		Set<String> ignore_set = new HashSet<String>();

		try {
			old_jar = new JarFile(input);
			jos = new JarOutputStream(result);

			// Read the index and collect removed entries.
			determineNameMapping(is, ignore_set);

			// Merge patch entries with the entries of the old jar.
			JarEntry jde = is.getNextJarEntry();
			// Sorting the old entries with the same ordering lets the loop merge both sequences by
			// comparing only the two current heads.
			List<JarEntry> old_entries = Collections.list(old_jar.entries());
			Collections.sort(old_entries, new Comparator<JarEntry>() {
				public int compare(JarEntry a, JarEntry b) {
					return JarDiffPatcher.compare(a.getName(), b.getName());
				}
			});
			Enumeration ejoe = Collections.enumeration(old_entries);
			JarEntry joe = getNextEntry(ejoe, ignore_set);
			while (jde != null || joe != null) {
				if (jde != null && joe != null) {
					int t = compare(jde.getName(), joe.getName());
					// A patch name equal to or lower than the old one is written from the patch.
					if (t <= 0) {
						JarDiffPatcher.writeEntry(jos, jde, is);
						jde = is.getNextJarEntry();
					} else if (t > 0) {
						JarDiffPatcher.writeEntry(jos, joe, old_jar);
						joe = getNextEntry(ejoe, ignore_set);
					}
					// On equal names the old entry is also advanced, so the patch version replaces
					// it.
					if (t == 0)
						joe = getNextEntry(ejoe, ignore_set);
				} else if (jde == null) {
					JarDiffPatcher.writeEntry(jos, joe, old_jar);
					joe = getNextEntry(ejoe, ignore_set);
				} else if (joe == null) {
					JarDiffPatcher.writeEntry(jos, jde, is);
					jde = is.getNextJarEntry();
				}
			}
		} finally {
			IOUtils.close(jos);
			IOUtils.close(old_jar);
		}
	}

	/**
	 * Consumes the index entry from the patch stream, so the next getNextJarEntry returns the
	 * first real patch entry.
	 */
	private static void determineNameMapping(JarInputStream jarDiff, Set<String> ignore_set) throws IOException {
		// Read index table
		JarEntry je = jarDiff.getNextJarEntry();
		if (!(je.getName().equals(INDEX_NAME))) {
			throw new IOException("Bad jar diff archive! Index file expected, but " + je.getName() + " found.");
		}

		LineNumberReader indexReader = new LineNumberReader(new InputStreamReader(jarDiff, "UTF-8"));
		String line = indexReader.readLine();
		// The first index line must equal VERSION_HEADER exactly, otherwise the patch is rejected.
		if (line == null || !line.equals(VERSION_HEADER)) {
			throw new IOException("Invalid jardiff header: " + line);
		}

		while ((line = indexReader.readLine()) != null) {
			// Each remove line must name exactly one path; move lines and any other non-blank line
			// abort the patch.
			if (line.startsWith(REMOVE_COMMAND)) {
				List<String> sub = getSubpaths(line.substring(REMOVE_COMMAND.length()));
				if (sub.size() == 1) {
					ignore_set.add(sub.get(0));
				} else {
					throw new IOException("Invalid remove command: " + line);
				}
			} else if (line.startsWith(MOVE_COMMAND)) {
				throw new IOException("Unknown command 'move'  " + line);
			} else if (line.length() > 0) {
				throw new IOException("Invalid command: " + line);
			}
		}
	}

	// Splits the line into whitespace-separated paths; "\ " is an escaped space.
	private static List<String> getSubpaths(String path) {
		// Example: " a\ b c" yields ["a b", "c"]; the backslash is dropped and the escaped space
		// stays in the path.
		int index = 0;
		final int length = path.length();
		ArrayList<String> sub = new ArrayList<String>();
		while (index < length) {
			for (; index < length && Character.isWhitespace(path.charAt(index)); index++);
			if (index < length) {
				int last = index;
				String subString = null;
				for (; index < length; index++) {
					char aChar = path.charAt(index);
					if (aChar == '\\' && index + 1 < length && path.charAt(index + 1) == ' ') {
						if (subString == null)
							subString = path.substring(last, index);
						else
							subString += path.substring(last, index);
						// Skips the backslash; the space after it starts the next piece copied
						// into the path.
						last = ++index;
					} else if (Character.isWhitespace(aChar)) {
						break;
					}
				}
				if (last != index) {
					if (subString == null)
						subString = path.substring(last, index);
					else
						subString += path.substring(last, index);
				}
				sub.add(subString);
			}
		}
		return sub;
	}

	private static void writeEntry(JarOutputStream jos, JarEntry entry, JarFile file) throws IOException {
		writeEntry(jos, entry, file.getInputStream(entry));
	}

	private static void writeEntry(JarOutputStream jos, JarEntry entry, InputStream data) throws IOException {
		// The compressed size is cleared so the stream recomputes it when it recompresses the
		// data.
		entry.setCompressedSize(-1);
		jos.putNextEntry(entry);
		// Copy the data.
		int size;
		while ((size = data.read(new_bytes)) != -1) {
			jos.write(new_bytes, 0, size);
		}
	}

	/**
	 * Returns null once every remaining entry is in the ignore set or none are left, which ends
	 * the old-jar side of the merge.
	 */
	private static JarEntry getNextEntry(Enumeration en, Set ignore) {
		while (en.hasMoreElements()) {
			JarEntry je = (JarEntry)en.nextElement();
			if (!ignore.contains(je.getName()))
				return je;
		}
		return null;
	}

}
