/*
 * A disk-backed FIFO queue of Serializable objects stored across numbered segment files named
 * queueName.NNNNNNNNNN. add appends Java-serialized objects to the write segment and rolls over to
 * the next index once the segment grows past the size limit, gzipping the finished segment if the
 * reader is not on it. remove reads from the oldest segment, deletes each segment once it is fully
 * read, and restores a gzipped successor before opening it. Two pointer files (.read and .write)
 * hold the current segment name and byte offset; they are rewritten after every read or write so a
 * new instance resumes where the last one stopped. All public instance methods are synchronized on
 * the queue.
 */
package persistentqueue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.UTFDataFormatException;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings(value = { "serial", "unchecked" })
public class PersistentQueue<E extends Serializable> implements AutoCloseable {
	static Logger logger = LoggerFactory.getLogger(PersistentQueue.class);

	// Matches the %010d width in FILE_NAME_FORMAT; MAX_INDEX is the largest 10-digit index, after
	// which nextName wraps to 0.
	static final int FILE_INDEX_LENGTH = 10;
	static final long MAX_INDEX = 9_999_999_999L;
	static final String FILE_NAME_FORMAT = "%s.%010d";
	static final String READ = ".read";
	static final String WRITE = ".write";
    static final String GZIP = ".gz";

	// Each pointer file holds a writeUTF segment name followed by an 8-byte offset, always
	// rewritten from offset 0.
	RandomAccessFile writePointer;
	RandomAccessFile readPointer;

	volatile FileHandler write;
	volatile FileHandler read;
	// Holds an element that peek has already read from disk; the read pointer file still records
	// the offset before it until remove hands it out.
	volatile E cache;

	final long fileSizeLimit;
	final String queueName;
	final File folder;

	/**
	 * Constructor for Persistent Queue
	 *
	 * @param folder
	 *            Target folder
	 * @param queueName
	 *            Name of this queue instance
	 * @param maxBufferFileSizeKB
	 *            If single file increases above this value, Q puts new data in
	 *            new files.
	 * @throws IOException
	 */
	public PersistentQueue(File folder, String queueName, int maxBufferFileSizeKB) throws IOException {
		// Computed in long arithmetic, so 2 GB or more does not overflow; 1024 KB gives 1,048,576 bytes.
		this.fileSizeLimit = maxBufferFileSizeKB * 1024L;
		this.queueName = queueName;
		this.folder = folder;
		initialize(folder, queueName);
	}

	// The pointer files must be opened before loadExistingQueue, which reads them; with no
	// segments on disk, index 0 becomes both the read and the write segment.
	void initialize(File folder, String queueName) throws IOException {
		if( !folder.exists() && !folder.mkdirs())
			throw new FileNotFoundException(folder.getAbsolutePath());

		readPointer = createPointer(folder, queueName, READ);
		writePointer = createPointer(folder, queueName, WRITE);
		if( !loadExistingQueue(folder, queueName)) {
			File queueFile = new File(folder, fileName(queueName, 0));
			createQueue(queueFile, queueFile);
		}
	}

    // Mode "rw" creates the file when it does not exist, so a fresh queue starts with empty
    // pointer files.
    private static RandomAccessFile createPointer(File folder, String queueName, String extension)
            throws FileNotFoundException {
        return new RandomAccessFile(new File(folder, queueName + extension), "rw");
    }

	/**
	 * @return TRUE if no more to read
	 */
	public synchronized boolean isEmpty() {
		// Empty when no element is cached by peek and the reader has caught up with the writer
		// inside the same segment, or the read index is past the write index; an I/O error is
		// reported as empty.
		try {
			return cache == null && ((sameFileIO() && read.getFilePointer() >= write.getFilePointer())
					|| read.index() > write.index());
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
			return true;
		}

	}

	/**
	 * Closes the File handlers.
	 */
	@Override
	public synchronized void close() {
		IOUtils.closeQuietly(read);
		IOUtils.closeQuietly(readPointer);
		IOUtils.closeQuietly(write);
		IOUtils.closeQuietly(writePointer);
	}

	/**
	 * Removes all related files by force
	 */
	public synchronized void purge() {
		// Handles are closed first so the files can be deleted; initialize then starts a fresh
		// segment 0 with empty pointer files. An element that peek cached is dropped with them.
		close();
		cache = null;
		purge(folder, queueName);

		try {
			initialize(folder, queueName);
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Removes all associated files
	 *
	 * @param folder
	 * @param queueName
	 */
	public static void purge(File folder, String queueName) {
        // Matches the queue name taken literally, a dot, exactly ten digits and an optional .gz
        // suffix, e.g. "q.0000000003.gz"; the pointer files do not match and are deleted separately.
        final String regex = Pattern.quote(queueName) + "\\.\\d{" + FILE_INDEX_LENGTH + "}(\\" + GZIP + ")?";
		File[] queueFiles = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(regex);
			}
		});

		// A missing folder lists as null and holds no segments.
		if (queueFiles != null)
			for (File file : queueFiles) {
				deleteFile(file);
			}

        deleteFile(new File(folder, queueName + READ));
        deleteFile(new File(folder, queueName + WRITE));
	}

	/**
	 * @return The last modified timestamp of the current read buffer file, or 0
	 *         if that file does not exist.
	 */
	public synchronized long getOldestFileTimestamp() {
		File readFile = read.file;

		if (readFile.exists())
			return readFile.lastModified();

		return 0;
	}

	/**
	 * Purge only buffer files last-modified before the cutoff time. Writing or
	 * reading buffer file will not be deleted. If all buffer files are older
	 * than the cutoff time, purge all buffer files.
	 *
	 * @param cutoffMillis
	 *            The cutoff timestamp in milliseconds.
	 * @return The number of purged buffer files.
	 */
	public synchronized int purgeOlderThan(final long cutoffMillis) {
        final String regex = Pattern.quote(queueName) + "\\.\\d{" + FILE_INDEX_LENGTH + "}(\\" + GZIP + ")?";
		File[] queueFiles = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(regex);
			}
		});

		if (queueFiles == null || queueFiles.length == 0)
			return 0;

		// if all files too old, purge the entire queue
		boolean allExpired = true;
		// A file with an unknown timestamp (0) or one at or after the cutoff blocks the full
		// purge.
		for (File file : queueFiles) {
			if(file.lastModified() <= 0 || file.lastModified() >= cutoffMillis) {
				allExpired = false;
				break;
			}
		}

		// The count is taken before purge() deletes the files, drops the cache and recreates
		// segment 0.
		if (allExpired) {
			int count = queueFiles.length;
			logger.info(String.format("All %d buffer files expired, purging entire queue [%s]", count, queueName));
			purge();
			return count;
		}

		int purged = 0;

		// Zero-padded names sort in index order.
		Arrays.sort(queueFiles);
        String writeFileName = write.file.getName();
		String readFileName = read.file.getName();

		for (File file : queueFiles) {
            String name = file.getName();
            // The .gz suffix is stripped so a compressed twin of the active read or write segment
            // is also kept.
            String baseName = name.endsWith(GZIP) ? name.substring(0, name.length() - GZIP.length()) : name;
			if (baseName.equals(writeFileName) || baseName.equals(readFileName))
				continue;

			if (file.lastModified() > 0 && file.lastModified() < cutoffMillis) {
				deleteFile(file);
				purged++;
			}
		}

		return purged;
	}

	/**
	 * Add entry to head of the queue.
	 *
	 * @param data
	 */
	public synchronized boolean add(E data) {
		try {
			// The limit is checked before writing, so a segment can exceed it by up to one object,
			// and rollover needs length strictly greater than the limit.
			if (write.length() > fileSizeLimit) {
				logger.debug("File limit reached. Switching to next file.");
				write.close();

				// The segment the reader has open stays uncompressed; compress deletes the plain
				// file only when gzipping succeeds.
				if (!sameFileIO())
                    compress(write.file);

				write = write.next();
				logger.debug("New write to " + write.file.getName());
			}

			// Each add starts a new ObjectOutputStream, so every object is preceded by its own
			// stream header; doRead opens a matching ObjectInputStream per object and
			// findNextObjectInputStream resyncs on that header.
			ObjectOutputStream stream = new ObjectOutputStream(Channels.newOutputStream(write.getChannel()));
			stream.writeObject(data);
			stream.flush();
			// Persisted only after the flush, so the stored write offset always follows a fully
			// written object.
			updatePosition(writePointer, write);
			return true;
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		return false;
	}

    private void compress(File file) {
        repack(file, true);
    }

    private void decompress(File file) {
        repack(file, false);
    }

    // Compressing copies file to file.gz; decompressing copies file.gz back to file, byte by byte
    // through buffered streams. The source is deleted only after a copy without exceptions,
    // otherwise both copies remain.
    private void repack(File file, boolean compress) {
        File gzip = new File(file.getParentFile(), file.getName() + GZIP);
        boolean succeed = false;

        try (OutputStream out = getOutputStream(compress ? gzip : file, compress);
                InputStream in = getInputStream(compress ? file : gzip, !compress)) {
            int b;
            
            while ((b = in.read()) != -1)
                out.write(b);
            
            succeed = true;
        }
        catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        if (succeed)
            deleteFile(compress ? file : gzip);
    }

    private InputStream getInputStream(File file, boolean gzip) throws IOException {
        InputStream stream = new BufferedInputStream(new FileInputStream(file));

        return gzip ? new GZIPInputStream(stream) : stream;
    }

    private OutputStream getOutputStream(File file, boolean gzip) throws IOException {
        OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));

        return gzip ? new GZIPOutputStream(stream) : stream;
    }

	/**
	 * Store current read/write file pointers.
	 *
	 * @param pointer
	 * @param fileHandler
	 * @throws IOException
	 */
	private void updatePosition(RandomAccessFile pointer, FileHandler fileHandler) throws IOException {
		updatePosition(pointer, fileHandler.file.getName(), fileHandler.getFilePointer());
	}

    // Overwrites from the start; stale trailing bytes are harmless because loading reads only one
    // name and one long.
    private static void updatePosition(RandomAccessFile pointer, String name, long position) throws IOException {
        pointer.seek(0);
        pointer.writeUTF(name);
        pointer.writeLong(position);
    }

	/**
	 * Returns next element from tail
	 *
	 * @return topmost element
	 */
	public synchronized E peek() {
		// Repeated peeks return the same object without touching disk; if remove finds nothing,
		// cache stays null and the next peek tries again. The read pointer file is set back to the
		// element's start, offset 0 when remove moved on to the next segment, so a new instance
		// still finds it.
		if (cache == null) {
			logger.debug("Not cached read.");
			try {
				File file = read.file;
				long position = read.getFilePointer();
				cache = remove();
				if (cache != null)
					updatePosition(readPointer, read.file.getName(), read.file.equals(file) ? position : 0);
			}
			catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}

		return cache;
	}

	/**
	 * Removes top element
	 *
	 * @return topmost element
	 */
	public synchronized E remove() {
		// An element taken by peek is handed out first, since its bytes have already been consumed
		// from the file; only now does the read pointer file move past it.
		if (cache != null) {
			E result = cache;
			cache = null;
			try {
				updatePosition(readPointer, read);
			}
			catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
			return result;
		}

		try {
			// Loops because doRead can return null after skipping corrupt bytes to the end of a
			// segment, and because the reader may need to advance through several segments before
			// finding data.
			while (true) {
				boolean hasMoreToReadInCurrentFile = read.hasMoreToRead();
				if (hasMoreToReadInCurrentFile || !isEmpty()) {

					if (hasMoreToReadInCurrentFile) {
						E e = doRead();
						if (e != null)
							return e;
					}
					else {
						switchToNextReadFile();
					}
				}
				else {
					break;
				}
			}
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		return null;
	}

	// The successor is restored from .gz if needed, opened in "r" mode, recorded in the pointer
	// file, and only then is the finished segment deleted.
	private void switchToNextReadFile() throws IOException {
		File oldFile = read.file;
        logger.info(String.format("Finished reading buffer segment [%s]; advancing to [%s].",
                oldFile.getName(), read.nextFile.getName()));
		read.close();

        if (!read.nextFile.exists()) {
            decompress(read.nextFile);
        }

		read = read.next();

		updatePosition(readPointer, read);
		deleteFile(oldFile);
	}

	// Reads one object at the current offset; on a corrupt stream header or string it scans
	// forward and retries while bytes remain, returning null if the segment ends without a
	// readable object. ClassNotFoundException escapes as an unchecked RuntimeException, which
	// remove does not catch.
	protected E doRead() throws IOException {
		logger.debug("Try to read next entry from buffer file");

		do {
			try {
				ObjectInputStream stream = new ObjectInputStream(Channels.newInputStream(read.getChannel()));

				try {
					E element = (E) stream.readObject();
					// Recording the offset right after the object makes the read durable before it
					// is returned.
					updatePosition(readPointer, read);
					return element;
				}
				catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
			catch (StreamCorruptedException e) {
				logger.error("StreamCorruptedException at " + read.getFilePointer() + " : " + e.getMessage());
				findNextObjectInputStream();
			}
			catch (UTFDataFormatException e) {
				logger.error("UTFDataFormatException at " + read.getFilePointer() + " : " + e.getMessage());
				findNextObjectInputStream();
			}
		}
		while (read.hasMoreToRead());

		return null;
	}

	// 0xAC is the first byte of the serialization stream magic that every add writes.
	private void findNextObjectInputStream() throws IOException {
		logger.info("Trying to find next entry until end of the file");

		// Skip forward to the first byte of the next serialization stream header
		while ((read.readByte() != (byte) 0xAC) && read.hasMoreToRead())
			;
		// Steps back one byte so the next ObjectInputStream starts on the header byte just
		// consumed.
		read.seek(read.getFilePointer() - 1);
	}

	/**
	 * Delete file from FS
	 *
	 * @param file
	 */
	public static void deleteFile(File file) {
		// A missing file is a no-op; a failed delete falls back to deletion at JVM exit.
		if (file.exists()) {
			String path = file.getAbsolutePath();

			if (!file.delete()) {
				logger.error(String.format("Failed to delete used buffer file. Scheduled to delete on exit: %s", path));
				file.deleteOnExit();
			}
			else {
				logger.debug("Removed file: " + path);
			}
		}
	}

	private boolean sameFileIO() {
		return read.file.equals(write.file);
	}

    // An empty string counts as numeric, because the loop never runs.
    public static boolean isNumeric(String str) {
        for (char c : str.toCharArray())
            if (!Character.isDigit(c))
                return false;
        
        return true;
    }

	// Restores read and write handles from the pointer files, falling back to the first and last
	// listed segments at offset 0 when a pointer file is empty. Returns false when the folder was
	// missing or holds no segments, so initialize creates segment 0.
	private boolean loadExistingQueue(File folder, final String queueName) throws IOException, FileNotFoundException {
		if( !folder.exists()) {
			if( !folder.mkdirs())
				logger.error("Failed to create directory: " + folder.getAbsolutePath());
			
			return false;
		}

		// List of existing files
		File[] queueFiles = folder.listFiles(new FilenameFilter() {
			// E.g. "orders.0000000004.gz" gives "0000000004", accepted; "orders.read" gives
			// "read", rejected as non-numeric.
			public boolean accept(File dir, String name) {
                if (name.endsWith(GZIP))
                    name = name.substring(0, name.lastIndexOf(GZIP));

                String extension = name.substring(name.lastIndexOf('.') + 1);
                return name.equals(queueName + "." + extension) && extension.length() <= FILE_INDEX_LENGTH && isNumeric(extension);
            }
		});

		logger.info(String.format("%s existing files found", queueFiles.length));
		// No existing queues
		if (queueFiles.length == 0)
			return false;

		// restore queue
		Arrays.sort(queueFiles);

        String readFilename;
        long readPosition;
		// The pointer file was just opened, so readUTF starts at offset 0, where updatePosition
		// always writes.
		if (readPointer.length() > 0) {
			readFilename = readPointer.readUTF();
			readPosition = readPointer.readLong();
		}
		else {
			readFilename = queueFiles[0].getName();
			readPosition = 0;
		}

        String writeFilename;
        long writePosition;
		if (writePointer.length() > 0) {
			writeFilename = writePointer.readUTF();
			writePosition = writePointer.readLong();
		}
		else {
			// The fallback name can end in .gz; createQueue restores the plain file in that case.
			writeFilename = queueFiles[queueFiles.length - 1].getName();
			writePosition = 0;
		}

		File writeFile = new File(folder, writeFilename);
		File readFile = new File(folder, readFilename);

		// The read segment is missing on disk: use its compressed twin if present,
		// otherwise skip forward to the next existing segment, otherwise align the
		// read side with the write segment.
		boolean readRelocated = false;
		if (!readFile.exists()) {
            File gzipTwin = new File(folder, readFilename + GZIP);
            // The offset is kept because it refers to the uncompressed contents, which createQueue
            // restores.
            if (gzipTwin.exists()) {
                readFile = gzipTwin;
            }
            else {
                File nextExisting = firstExistingSegmentFrom(queueFiles, readFilename);
                if (nextExisting != null) {
                    logger.error(String.format(
                            "Read segment [%s] is missing. Recovering by skipping to next existing segment [%s].",
                            readFilename, nextExisting.getName()));
                    readFile = nextExisting;
                }
                else {
                    logger.error(String.format(
                            "Read segment [%s] is missing and no later segment exists. Aligning read to write segment [%s].",
                            readFilename, writeFile.getName()));
                    readFile = writeFile;
                }
                readPosition = 0;
                readRelocated = true;
            }
        }

		// The handlers exist only after createQueue, so the seeks must follow it.
		createQueue(readFile, writeFile);
		read.seek(readPosition);
		write.seek(writePosition);

		// The relocated offset is stored so a later restart does not try the missing segment
		// again.
		if (readRelocated)
			updatePosition(readPointer, read);

		return true;
	}

	// The parameters shadow the fields; when both name the same file, two separate handles are
	// opened, one "rw" and one "r".
	private void createQueue(File read, File write) throws IOException {
        read = decompressIfGZIP(read);
        write = decompressIfGZIP(write);
		logger.info(String.format("Creating queue [ read %s ; write %s ]", read.getName(), write.getName()));
		this.write = new FileHandler(write, "rw");
		this.read = new FileHandler(read, "r");
	}

	/**
	 * Returns the given file itself if it is not compressed otherwise
	 * returns the decompressed file.
	 */
    private File decompressIfGZIP(File file) {
        String name = file.getName();
        if (name.endsWith(GZIP)) {
            String decompressedFileName = name.substring(0, name.length() - GZIP.length());
            File decompressed = new File(file.getParent(), decompressedFileName);
            decompress(decompressed);
            return decompressed;
        }
        return file;
    }

    /**
     * Picks the existing segment with the smallest index that is >= the missing
     * segment's index. Used as a forward-skip recovery target when the read
     * pointer references a segment file that no longer exists on disk.
     */
    private static File firstExistingSegmentFrom(File[] sortedQueueFiles, String missingSegmentName) {
        long missingIndex;
        try {
            missingIndex = segmentIndex(missingSegmentName);
        }
        catch (NumberFormatException e) {
            missingIndex = 0;
        }

        File best = null;
        long bestIndex = Long.MAX_VALUE;

        for (File file : sortedQueueFiles) {
            String name = file.getName();
            if (name.endsWith(GZIP))
                name = name.substring(0, name.length() - GZIP.length());

            long index;
            try {
                index = segmentIndex(name);
            }
            catch (NumberFormatException e) {
                continue;
            }

            if (index >= missingIndex && index < bestIndex) {
                best = file;
                bestIndex = index;
            }
        }

        return best;
    }

    // Takes the digits after the last dot; a non-numeric suffix throws NumberFormatException,
    // which callers use to skip or default.
    private static long segmentIndex(String fileName) {
        int i = fileName.lastIndexOf('.');
        return Long.parseLong(fileName.substring(i + 1));
    }

	// A RandomAccessFile bound to one segment that precomputes its successor; next() opens that
	// successor in the same mode.
	class FileHandler extends RandomAccessFile {
		final File file;
		final File nextFile;
		final String mode;

		public FileHandler(File file, String mode) throws FileNotFoundException {
			super(file, mode);
			this.file = file;
			this.mode = mode;
			nextFile = nextFile();
		}

		public FileHandler next() throws FileNotFoundException {
			return new FileHandler(nextFile, mode);
		}

		public boolean hasMoreToRead() throws IOException {
			long filePointer = getFilePointer();
			// Uses the length of the queue's current read handler, which is this same object
			// everywhere hasMoreToRead is called here.
			long fileLength = read.length();
			logger.debug(String.format("%s of %s", filePointer, fileLength));
			return filePointer < fileLength;
		}

		private File nextFile() {
			return new File(file.getParentFile(), nextName());
		}

		/**
		 * E.g. index 9,999,999,999 wraps to 0, giving "name.0000000000".
		 */
		private String nextName() {
			long fileIndex = index();
            if (fileIndex == MAX_INDEX)
				fileIndex = 0;
			else
				fileIndex++;
			return fileName(queueName, fileIndex);
		}

		/**
		 * The name never ends in .gz here, because createQueue restores plain files before opening
		 * them.
		 */
		public long index() {
            String name = file.getName();
            int i = name.lastIndexOf('.');
			return Long.parseLong(name.substring(i + 1));
		}
	}

    // E.g. fileName("q", 7) gives "q.0000000007".
    private String fileName(final String queueName, long fileIndex) {
        return String.format(FILE_NAME_FORMAT, queueName, fileIndex);
    }
}
