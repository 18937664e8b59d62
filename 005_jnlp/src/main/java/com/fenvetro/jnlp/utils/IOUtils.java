package com.fenvetro.jnlp.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * I/O utilities.
 */
public class IOUtils {

    /**
     * Used to read from/to files/streams/etc.
     */
    public static final int BUFFER_SIZE = Integer.getInteger("IOUtils.BufferSize", 64 * 1024 - 1);
    public static final boolean KEEP_BACKUP = Boolean.parseBoolean(System.getProperty("IOUtils.KeepBackup", "true"));
    private static final String MANUAL_BACKUP_PREFIX = "backup.";

    private final static Logger log = Logger.getInstance();

    private IOUtils() {
        // stateless
    }

    /**
     * Ensures that file exists on the local disk. If there is a directory with the same name as the specified file, it
     * is deleted before the file creation. Missing parent directories are created.
     *
     * @param f        target file
     */
    public static void ensureFileExists(File f) throws IOException {
        if (f.isFile()) {
            return;
        }

        if (!f.exists()) {
            ensureDirectoryExists(f.getAbsoluteFile().getParentFile());
            if (!f.createNewFile()) {
                throw new IOException("Can't create target file - " + f.getAbsolutePath());
            }
        } else {
            if (!deleteDirectory(f)) {
                throw new IOException(String.format("Can't ensure that the file '%s' exists. " +
                        "Reason: it points to the directory and it's not possible to delete it at the moment",
                        f.getAbsolutePath()));
            } else {
                ensureFileExists(f);
            }
        }
    }

    /**
     * Ensures that directory exists on the local disk. Fails if the directory or one of its missing parents is a
     * file.
     *
     * @param dir target    directory
     */
    public static void ensureDirectoryExists(File dir) throws IOException {
        if (dir.isDirectory()) {
            return;
        }

        boolean created = dir.mkdirs();
        if (!created) {
            // tell why the directory can't be created
            if (dir.isFile()) {
                throw new IOException(String.format("Cannot create dir '%s' because it is file", dir.getAbsolutePath()));
            }

            // everything isn't ok with dir, try harder to create all directories
            log.out(String.format("Can't create target directory (%s) via File.mkdirs(). Trying to create it explicitly", dir.getAbsolutePath()));
            Stack<File> directoriesToCreate = getMissingFiles(dir);

            while (!directoriesToCreate.isEmpty()) {
                File dirToCreate = directoriesToCreate.pop();
                if (dirToCreate.isFile()) {
                    throw new IOException(String.format("Cannot create dir '%s'. Reason: one of directories mentioned as its parent directory is a file - '%s'",
                            dir.getAbsolutePath(), dirToCreate.getAbsolutePath()));
                }

                created = dirToCreate.mkdir();
                if (!created) {
                    throw new IOException(String.format("Cannot create dir '%s'. Reason: can't create one of its parent directories - '%s'",
                            dir.getAbsolutePath(), dirToCreate.getAbsolutePath()));
                }
            }
            log.out(String.format("Failed to create target directory (%s) via File.mkdirs() but succeeded in that using manual one-by-one creadtion", dir.getAbsolutePath()));
        }
    }

    /**
     * retrieves all paths listed between provided directory and the first parent directory of the specified target dir that actualy exists
     */
    public static Stack<File> getMissingFiles(File dir) throws IOException {
        Stack<File> result = new Stack<File>();
        // get canonical path and go up on it determining what directories do not exist
        if (dir.exists())
            return result; // everything is fine

        File tmp = dir.getCanonicalFile();
        while (tmp != null && !tmp.exists()) {
            result.push(tmp);
            tmp = tmp.getParentFile();
        }
        return result;
    }

    /**
     * Returns default backup file (<tt>f.getParent()/f.getName()+".bak"</tt>) for specified file (f).
     *
     * @param f file
     * @return backup file
     */
    public static File getDefaultBackupFile(File f) {
        return f != null ? new File(f.getParent(), f.getName() + ".bak") : null;
    }

    /**
     * Deletes the specified directory with all containig files and subdirectories and returns success status.
     *
     * @param dirToDelete directory to be deleted
     * @return whether the directory is successfully deleted with all of its content
     */
    public static boolean deleteDirectory(File dirToDelete) {
        if (dirToDelete == null || !dirToDelete.isDirectory()) {
            return true;
        }
        File[] files = dirToDelete.listFiles();
        if (files == null) {
            return false;
        }
        boolean result = true;
        for (int i = 0; i < files.length && result; i++) {
            if (files[i].isDirectory()) {
                result = deleteDirectory(files[i]);
            } else {
                result = files[i].delete();
            }
        }
        return result && dirToDelete.delete();
    }

    /**
     * Silently closes specified {@link Closeable} object.
     *
     * @param f Closeable object or null.
     */
    public static void close(Closeable f) {
        try {
            if (f != null) {
                f.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Silently closes specified {@link ZipFile} object.
     *
     * @param f ZipFile object or null.
     */
    public static void close(ZipFile f) {
        try {
            if (f != null) {
                f.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Silently delete specified {@link File} if exists.
     *
     * @param f file to delete
     * @return <tt>true</tt> if the file does not exist or is successfully deleted; <tt>false</tt> otherwise
     */
    public static boolean deleteFile(File f) {
        return !f.exists() || f.delete();
    }

    /**
     * Silently delete each specified {@link File} if exists.
     *
     * @param f files to delete
     * @return <tt>true</tt> if all files do not exist or are successfully deleted; <tt>false</tt> at the first failure
     */
    public static boolean deleteFiles(File... f) {
        for (File f1 : f) {
            if (!deleteFile(f1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copy contents of one file to another file, continuing from the current length of the target file. Fails if the
     * target file is changed concurrently.
     *
     * @param src  source file
     * @param dest target file
     * @throws IOException if file not exists or some io error
     */
    public static void copyFileThreadsafe(File src, File dest) throws IOException {

        int read;
        byte buffer[] = new byte[BUFFER_SIZE];
        long expected;

        RandomAccessFile in_r = null;
        RandomAccessFile out_r = null;

        try {
            in_r = new RandomAccessFile(src, "r");
            out_r = new RandomAccessFile(dest, "rw");

            expected = out_r.length();

            in_r.seek(expected);
            while ((read = in_r.read(buffer)) != -1) {
                out_r.seek(expected);
                out_r.write(buffer, 0, read);
                expected += read;
                if (expected != out_r.length()) {
                    throw new IOException("Another thread upgrade this module.");
                }
            }

        } finally {
            IOUtils.close(in_r);
            IOUtils.close(out_r);
        }
    }

    /**
     * Copy contents of one file to another file.
     *
     * @param from source file
     * @param to   target file
     * @throws IOException if file not exists or some io error
     */
    public static void copyFile(String from, String to) throws IOException {
        copyFile(new File(from), new File(to));
    }

    /**
     * Copy contents of one file to another file.
     *
     * @param from source file
     * @param to   target file
     * @throws IOException if file not exists or some io error
     */
    public static void copyFile(File from, File to) throws IOException {
        FileInputStream is = new FileInputStream(from);
        FileOutputStream os = new FileOutputStream(to);
        try {
            copyStream(is, os);
        } finally {
            IOUtils.close(is);
            IOUtils.close(os);
        }
    }

    /**
     * Copy contents of one stream to another stream and returns size of copied data.
     *
     * @param is input stream
     * @param os output stream
     * @return size of copied data
     * @throws IOException if some io error
     */
    public static int copyStream(InputStream is, OutputStream os) throws IOException {
        return copyStream(is, os, null);
    }

    private static final Cancelable defaultCancelable = new Cancelable() {
        public boolean isCancelled() {
            return false;
        }
    };

    /**
     * Copy contents of one stream to another stream and returns size of copied data.
     *
     * @param is         input stream
     * @param os         output stream
     * @param cancelable cancellation action
     * @return size of copied data
     * @throws IOException if some io error
     */
    public static int copyStream(InputStream is, OutputStream os, Cancelable cancelable) throws IOException {
        if (cancelable == null) {
            cancelable = defaultCancelable;
        }
        int read;
        byte buffer[] = new byte[BUFFER_SIZE];
        int size = 0;
        while (!cancelable.isCancelled() && (read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
            size += read;
        }
        os.flush();
        return size;
    }

    /**
     * Creates tmp file with give file prefix in same directory.
     *
     * @param f target file
     * @return tmp file
     * @throws java.io.IOException if some io error
     */
    public static File createTmpFile(File f) throws IOException {
        return File.createTempFile(f.getName() + ".tmp", "", f.getAbsoluteFile().getParentFile());
    }

    /**
     * Safe copy file. First copy 'from' file into tmp file, in the target's directory and after rename it into target
     * file via. File.renameTo() method.<br/> Nothing is copied if the source is not a file or the target file already
     * exists. If the rename fails, the tmp file is deleted.
     *
     * @param from source file
     * @param to   target file
     * @return <tt>true</tt> if and only if the renaming succeeded;
     *         <tt>false</tt> otherwise
     * @throws IOException if some io error
     */
    public static boolean safeCopyFile(File from, File to) throws IOException {
        if (!from.isFile()) {
            return false;
        }
        if (to.isFile()) {
            return false;
        }
        File ftmp = createTmpFile(to);
        copyFile(from, ftmp);
        boolean res = ftmp.renameTo(to);
        if (!res) {
            deleteFile(ftmp);
        }
        return res;
    }

    /**
     * Safe rename file. Rename current file to backup file and then rename new file to current file. If the new file
     * can't be renamed, the backup file is renamed back to current file.
     *
     * @param current current file
     * @param backup  backup file, may be null.
     * @param newf    new file
     * @return true, if new file replaced current file
     * @throws IOException if some io error
     */
    public static boolean safeRenameFile(File current, File backup, File newf) throws IOException {
        return safeRenameFile(current, backup, newf, KEEP_BACKUP);
    }

    public static boolean safeRenameFile(File current, File backup, File newf, boolean keepBackup) throws IOException {
        if (backup != null) {
            if (backup.isFile() && !backup.delete()) {
                return false;
            }
            if (current.isFile() && !current.renameTo(backup)) {
                return false;
            }
        } else {
            if (current.isFile() && !current.delete()) {
                return false;
            }
        }
        if (!newf.renameTo(current)) {
            if (backup != null && backup.renameTo(current)) {
                return false;
            }
            throw new IOException("IOUtils.safeRenameFile crashed. current file=\"" + current + "\";" +
                " backup file=\"" + backup + "\";" +
                " new file=\"" + newf + "\"");
        }
        if (backup != null && !keepBackup) {
            deleteFile(backup);
        }
        return true;
    }

    /**
     * Returns manual backup file (<tt>f.getParent()/"backup."+f.getName()</tt>) for specified file (f).
     */
    public static File getManualBackupFile(File f) {
        return new File(f.getParentFile(), MANUAL_BACKUP_PREFIX + f.getName());
    }

    /**
     * Returns the file that the manual backup file was made of.
     */
    public static File getOriginalFileForManualBackupFile(File backup) {
        String name = backup.getName();
        return new File(backup.getParentFile(), name.startsWith(MANUAL_BACKUP_PREFIX) ? name.substring(MANUAL_BACKUP_PREFIX.length()) : name);
    }

    /**
     * Returns file name without its extension.
     */
    public static String getFileNameWoExt(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Copies the directory with all its content; missing directories are created.
     */
    public static void copyDirectory(File from, File to) throws IOException {
        ensureDirectoryExists(to);
        File[] files = from.listFiles();
        if (files == null) {
            throw new IOException("Cannot list " + from);
        }
        for (File f : files) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) {
                copyDirectory(f, target);
            } else {
                copyFile(f, target);
            }
        }
    }

    /**
     * Copies the stream to the file and closes the stream.
     */
    public static void copyStreamToFile(InputStream is, File to) throws IOException {
        ensureFileExists(to);
        FileOutputStream os = new FileOutputStream(to);
        try {
            copyStream(is, os);
        } finally {
            IOUtils.close(is);
            IOUtils.close(os);
        }
    }

    /**
     * Extracts all entries of the zip file into the directory.
     */
    public static void unzipFile(File zip, File toDir) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(toDir, entry.getName());
                if (!target.getCanonicalFile().toPath().startsWith(toDir.getCanonicalFile().toPath())) {
                    throw new IOException("Zip entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    ensureDirectoryExists(target);
                } else {
                    copyStreamToFile(zipFile.getInputStream(entry), target);
                }
            }
        } finally {
            IOUtils.close(zipFile);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text split by the line break and closes the stream.
     */
    public static Collection<String> readLines(InputStream is, String lineBreak) throws IOException {
        try {
            return Arrays.asList(new String(is.readAllBytes(), StandardCharsets.UTF_8).split(lineBreak, -1));
        } finally {
            IOUtils.close(is);
        }
    }

    /**
     * Returns SAX parser factory that resolves no external entities and loads no external DTDs.
     */
    public static SAXParserFactory newSafeSAXParserFactory() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory;
    }
}
