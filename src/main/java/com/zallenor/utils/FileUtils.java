package com.zallenor.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public final class FileUtils {
    /**
     * File copy overwrite flags:<br>
     * - no overwrite.<br>
     * - rename old file by appending ".old" to old filename.<br>
     * - rename new file by appending ".new" to the original file name.<br>
     * - overwrite if src is newer
     * (i.e. (src.lastModified() > dest.lastModified()).<br>
     * - overwrite existing file.
     */
    public static final int OVERWRITE_OFF = 0;
    public static final int OVERWRITE_RENAME_OLD = 1;
    public static final int OVERWRITE_RENAME_NEW = 2;
    public static final int OVERWRITE_NEWER = 3;
    public static final int OVERWRITE_ALL = 4;

    public static final boolean DIR_NOT_COPY = false;
    public static final boolean DIR_COPY = true;

    public static final boolean DATE_NOT_CHANGED = false;
    public static final boolean DATE_CHANGED = true;

    public static final CopyConfig DEFAULT_COPY_CONFIG = new DefaultCopyConfig();

    private FileUtils() {
    }

    /**
     * _dummy_filter accepts every file, so this lists all regular files under dir.
     */
    public static Collection<File> findFiles(File dir) {
        return findFiles(dir, _dummy_filter);
    }

    public static Collection<File> findFilesMatchs(File dir, final String name) {
        // Matches when the file name equals the last path segment and the absolute path ends with
        // the whole given path, both ignoring case; "conf/app.xml" matches ".../Conf/App.xml".
        return findFiles(dir, new FilePathFilter(name) {
            public boolean accept(final File file) {
                if (_name.equalsIgnoreCase(file.getName())
                        && file.getAbsolutePath().toLowerCase().endsWith(_path))
                    return true;
                else
                    return false;
            }
        });
    }

    public static Collection<File> findFilesStartsWith(File dir, final String prefix) {
        return findFiles(dir, new FileFilter() {
            public boolean accept(File file) {
                return file.getName().startsWith(prefix);
            }
        });
    }

    public static Collection<File> findFilesEndsWith(File dir, final String suffix) {
        return findFiles(dir, new FileFilter() {
            public boolean accept(File file) {
                return file.getName().endsWith(suffix);
            }
        });
    }

    public static Collection<File> findFilesContents(File dir, final String substring) {
        return findFiles(dir, new FileFilter() {
            public boolean accept(File file) {
                return file.getName().indexOf(substring) >= 0;
            }
        });
    }

    /**
     * <p>Non-recursive file searching without depth limit using LinkedList.</p>
     * @param dir
     * @param filter file filter
     * @return Collection of File objects.
     */
    public static Collection<File> findFiles(File dir, FileFilter filter) {
        // Breadth-first walk using tmps as a queue. Directories are expanded but never returned,
        // and the filter sees only non-directories. If dir is itself a file, it alone is tested.
        if (dir != null && dir.exists()) {
            final LinkedList<File> files = new LinkedList<>();
            final LinkedList<File> tmps = new LinkedList<>();
            File file = dir;
            tmps.add(file);
            while (!tmps.isEmpty()) {
                file = tmps.removeFirst();
                if (file.isDirectory()) {
                    final File[] children = file.listFiles();
                    // listFiles returns null on an I/O error; that directory is skipped.
                    if (children == null) continue;
                    for (int i = 0; i < children.length; i++)
                        tmps.add(children[i]);
                } else {
                    if (filter.accept(file))
                        files.add(file);
                }
            }
            // Returns the immutable shared empty list when nothing matched, so callers must not
            // add to the result.
            return files.isEmpty() ? Collections.EMPTY_LIST : files;
        } else {
            return Collections.EMPTY_LIST;
        }
    }

    public static class CopyConfig {
        // Default copy config: no overwrite, copy directories, change date.
        private int _overwrite = OVERWRITE_OFF;
        private boolean _copy_dir = DIR_COPY;
        private boolean _modify_date = DATE_CHANGED;

        public CopyConfig() {
        }

        public int getOverwrite() {
            return _overwrite;
        }

        public boolean getCopyDir() {
            return _copy_dir;
        }

        public boolean getModifyDate() {
            return _modify_date;
        }

        public CopyConfig setOverwrite(int overwrite) {
            _overwrite = overwrite;
            return this;
        }

        public CopyConfig setCopyDir(boolean copy_dir) {
            _copy_dir = copy_dir;
            return this;
        }

        public CopyConfig setModifyDate(boolean modify_date) {
            _modify_date = modify_date;
            return this;
        }
    }

    /**
     * Setters ignore their arguments, so the shared DEFAULT_COPY_CONFIG always stays at no
     * overwrite, copy directories, change date.
     */
    private static final class DefaultCopyConfig extends CopyConfig {
        public DefaultCopyConfig() {
        }

        public CopyConfig setOverwrite(int overwrite) {return this;}

        public CopyConfig setCopyDir(boolean copy_dir) {return this;}

        public CopyConfig setModifyDate(boolean modify_date) {return this;}
    }

    private static final DummyFilter _dummy_filter = new DummyFilter();

    private static final class DummyFilter implements FileFilter {
        private DummyFilter() {
        }

        public boolean accept(File file) {
            return true;
        }
    }

    public static abstract class FilePathFilter implements FileFilter {
        String _path;
        String _name;

        public FilePathFilter(String path) {
            this._path = path.toLowerCase().replace('/', File.separatorChar);
            // With no separator idx is 0, and with a trailing separator idx equals the length. In
            // both cases _name is the whole path.
            int idx = _path.lastIndexOf(File.separatorChar) + 1;
            if (idx > 0 && idx < _path.length())
                this._name = _path.substring(idx);
            else
                this._name = _path;
        }
    }

    public static abstract class MultiFilter implements FileFilter {
        protected List filters = Collections.EMPTY_LIST;

        public boolean add(FileFilter filter) {
            // The shared immutable empty list is replaced on the first add. An empty OR filter
            // rejects every file; an empty AND filter accepts every file.
            if (filters == Collections.EMPTY_LIST)
                filters = new ArrayList();
            return filters.add(filter);
        }
    }

    public static class MultiORFilter extends MultiFilter {
        public boolean accept(final File file) {
            Iterator it = filters.iterator();
            while (it.hasNext()) {
                FileFilter filter = (FileFilter) it.next();
                if (filter.accept(file)) return true;
            }
            return false;
        }
    }

    public static class MultiANDFilter extends MultiFilter {
        public boolean accept(final File file) {
            Iterator it = filters.iterator();
            while (it.hasNext()) {
                FileFilter filter = (FileFilter) it.next();
                if (!filter.accept(file)) return false;
            }
            return true;
        }
    }


    /**
     * Returns false only when dest exists and overwriting is OFF, or when it is NEWER and dest is
     * not older than the source. The rename modes are handled in resolveTempFile.
     */
    public static boolean verifyFile(long srcModified, File dest, CopyConfig config) {
        if (dest.exists()) {
            if (config.getOverwrite() == OVERWRITE_OFF) {
                return false;
            } else if (config.getOverwrite() == OVERWRITE_NEWER) {
                if (dest.lastModified() >= srcModified) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean ensureParentDir(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // Returns true only when directories were created; an existing parent also gives
            // false, so callers ignore the result.
            return parent.mkdirs();
        }
        return false;
    }

    public static boolean isRoot(File file) {
        if (file == null)
            return false;
        else {
            File[] roots = File.listRoots();
            for (int i = roots.length - 1; i >= 0; i--)
                if (file.equals(roots[i]))
                    return true;
            return false;
        }
    }

    public static File createNewFile(String filename) throws IOException {
        File file = new File(filename);
        ensureParentDir(file);
        file.createNewFile();
        return file;
    }

    public static File normalize(final File file) {
        try {
            String path = file.getAbsolutePath();
            if ('/' == File.separatorChar)
                path = path.replace('\\', File.separatorChar);
            else
                path = path.replace('/', File.separatorChar);
            // On IOException the original file is returned unchanged.
            return new File(path).getCanonicalFile();
        } catch (IOException e) {
            e.printStackTrace();
            return file;
        }
    }

    /**
     * A method to return a relative path of a specified file 
     * from a given context file (ie: a JSP or a Servlet).
     * 
     * @param context0 the context file for which a relative path is required.
     * @param file0 the file for which a relative path is required.
     * @return the relative path.
     */
    public static File getRelativeFile(final File context0, final File file0) {
        File context0_ = context0.isFile() ? context0.getParentFile() : context0;
        
        context0_ = normalize(context0_);
        String contextPath = context0_.getPath();
        // First characters are compared to tell drive roots apart, ignoring case. Different roots
        // return the absolute file.
        char contextRoot = Character.toLowerCase(contextPath.charAt(0));
        
        File file0_ = normalize(file0);
        String filePath = file0_.getPath();
        char fileRoot = Character.toLowerCase(filePath.charAt(0));
        
        if (contextRoot != fileRoot)
            return file0_;
        
        // Trailing separators make both paths end on a segment boundary, so separatorIndex lands
        // after whole common segments.
        if (!contextPath.endsWith(File.separator))
            contextPath += File.separatorChar;
        if (file0_.isDirectory() && !filePath.endsWith(File.separator))
            filePath += File.separatorChar;
        
        char c1, c2;
        
        // save the index after the last slash they have in common
        int separatorIndex = 0;
        
        // get the number of characters to compare
        int len = Math.min(contextPath.length(), filePath.length());

        // compare the file path to the folder path and keep track of the
        // number of common slashes
        for (int i = 0; i<len; i++) {
            c1 = contextPath.charAt(i);
            c2 = filePath.charAt(i);
            if (c1 != c2)
                break;
            if (c1 == File.separatorChar)
                separatorIndex = i;
        }

        StringBuffer buf = new StringBuffer();

        // For each remaining level in the path, add a ../
        for (StringTokenizer tokens = new StringTokenizer(contextPath.substring(separatorIndex), File.separator);
                tokens.countTokens() > 0; tokens.nextToken() ) {
                buf.append("../");
        }

        buf.append(filePath.substring(separatorIndex+1));
        if (buf.length() == 0)
            buf.append('.');
        return new File(buf.toString());
    }

    public static void resolveTempFile(File temp, File dest, CopyConfig config, long srcModified) throws IOException {
        if (dest.exists()) {
            if (config.getOverwrite() == OVERWRITE_RENAME_OLD) {
                File alt = getAltFile(dest, ".old");
                if (!dest.renameTo(alt))
                    throw new IOException(new StringBuilder("Failed to rename file \"").append(dest).append("\" to \"").append(alt).append("\"").toString());
                else if (!temp.renameTo(dest))
                    throw new IOException(new StringBuilder("Failed to rename file \"").append(temp).append("\" to \"").append(dest).append("\"").toString());
            } else if (config.getOverwrite() == OVERWRITE_RENAME_NEW) {
                File alt = getAltFile(dest, ".new");
                if (!temp.renameTo(alt))
                    throw new IOException(new StringBuilder("Failed to rename file \"").append(temp).append("\" to \"").append(alt).append("\"").toString());
                // dest now names the ".new" copy, so the timestamp below is set on it and the
                // existing file is left untouched.
                dest = alt;
            } else {
                // Reached for NEWER and ALL. OFF never gets here, because copyFile rejects it
                // first.
                if (!dest.delete()) {
                    throw new IOException(new StringBuilder("Failed to delete file \"").append(dest).append("\"").toString());
                }
                if (!temp.renameTo(dest))
                    throw new IOException(new StringBuilder("Failed to rename file \"").append(temp).append("\" to \"").append(dest).append("\"").toString());
            }
        } else if (!temp.renameTo(dest))
            throw new IOException(new StringBuilder("Failed to rename file \"").append(temp).append("\" to \"").append(dest).append("\"").toString());
        // When the date is not to change, the copy takes the source's modification time.
        if (!config.getModifyDate())
            dest.setLastModified(srcModified);        
    }

    /**
     * Getting alternate file of "file."
     *
     * @param file
     * @param suffix filename sufix
     * @return alternate file.
     */
    public static File getAltFile(File file, String suffix) {
        final String name = new StringBuilder(file.getName()).append(suffix).toString();
        String idxValue = "";
        final File parent = file.getParentFile();
        // Tries name+suffix, then name+suffix+"1", "2" and so on. After the "101" candidate it
        // stops and returns that name even if it exists.
        for (int idx = 0; (file = new File(parent, new StringBuilder(name).append(idxValue).toString())).exists();
             idx++, idxValue = String.valueOf(idx)) {
            if (idx > 100)	// give up after 100 attempts
                break;
        }
        return file;
    }

    /**
     * <p> Move src to dest file using simple file rename operation, if rename failed then copy to dest
     * and delete src.
     * All necessary parent directories of dest will be created if not exist.
     *
     * @param src source file, must be exist or an exception will be throw.
     * @param dest destination file
     * @param config the copy configuration used if rename failed.
     * @throws IOException if the copy fails or src cannot be deleted afterwards.
     */
    public static void moveFile(File src, File dest, CopyConfig config) throws IOException {
        ensureParentDir(dest);
        // Rename is tried first. The copy-and-delete fallback, and with it config, applies only
        // when rename fails.
        if (src.renameTo(dest)) {
            return;
        }
        copyFile(src, dest, config);
        if (!src.delete()) {
            throw new IOException(new StringBuilder("Failed to delete file \"").append(src).append("\"").toString());
        }
    }

    /**
     * The default copyFile copying src to dest.<br>
     * Parent direcory of dest will be created if it dose not exist.
     *
     * @param src
     * @param dest
     * @throws IOException iff ANY problems encountered.
     */
    public static void copyFile(File src, File dest) throws IOException {
        // The default config is OVERWRITE_OFF, so this throws if dest already exists.
        copyFile(src, dest, DEFAULT_COPY_CONFIG);
    }

    /**
     * The copyFile method copying src to dest.<br>
     * The parent direcory of dest will be created if it dose not exist.
     *
     * @param src source to be copied.
     * @param dest destination file.
     * @param config the copy configuration, deciding how an existing dest is handled.
     * Default is {@link #OVERWRITE_OFF OFF}{@link #DIR_COPY T}{@link #DATE_CHANGED T}.
     * @throws IOException iff ANY problems encountered.
     */
    public static void copyFile(File src, File dest, CopyConfig config) throws IOException {
        if (!verifyFile(src.lastModified(), dest, config))
            throw new IOException(new StringBuilder("File \"").append(dest).append("\" exists, not overwritten").toString());
        ensureParentDir(dest);
        // Data is written to a sibling temp file first, so a failed copy never leaves a partial
        // dest. The same directory keeps the final rename on one filesystem.
        final File temp = getAltFile(dest, ".temp");

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(temp));
            IOUtils.copyIO(in, out);
        } finally {
            // Closing flushes the buffered output, so this must complete before the temp file is
            // renamed.
            IOUtils.closeQuitely(in, out);
        }

        resolveTempFile(temp, dest, config, src.lastModified());
    }
}
