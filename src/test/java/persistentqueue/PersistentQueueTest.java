/*
 * Tests for PersistentQueue of strings. Each test gets a fresh queue named "q" in a temporary
 * folder, opened before the test and closed after it. Tests drive the queue through add, remove,
 * peek and close-then-reopen, then check the results and the sorted listing of the folder. That
 * listing shows ten-digit numbered segment files, gzipped finished segments, and read and write
 * pointer files. Some tests change files on disk directly (timestamps, bytes, gzip, deletion) to
 * check recovery and purging.
 */
package persistentqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentQueueTest {
	// With a 1 KB limit and elements of some 200 bytes, each segment holds five elements.
	static final String PADDING = new String(new char[200]).replace('\0', 'x');

	/**
	 * JUnit makes a new folder for each test and deletes it afterwards, so no files carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The folder that open, files and segment work in; tests that point it at a new subfolder
	 * leave the queue from openQueue in the root.
	 */
	File dir;
	PersistentQueue<String> queue;

	@Before
	public void openQueue() throws IOException {
		dir = temp.getRoot();
		queue = open("q");
	}

	@After
	public void closeQueue() {
		// Tests that reopen the queue assign the new instance to this field, so the last one
		// opened is the one closed here.
		queue.close();
	}

	PersistentQueue<String> open(String name) throws IOException {
		// Every queue opened here gets the smallest limit, so a few adds are enough to roll over
		// to new segments.
		return new PersistentQueue<String>(dir, name, 1);
	}

	static String element(int i) {
		// The numeric prefix keeps elements distinct: element(12) is "12" followed by 200 x's.
		return i + PADDING;
	}

	void addElements(int count) {
		for (int i = 0; i < count; i++)
			assertTrue(queue.add(element(i)));
	}

	String files() {
		// The list order is not fixed, so it is sorted; digits sort before "read" and "write", and
		// "q+." sorts before "q.".
		String[] names = dir.list();
		Arrays.sort(names);
		return String.join(" ", names);
	}

	File segment(int index) {
		// For example, segment(3) names "q.0000000003".
		return new File(dir, String.format("q.%010d", index));
	}

	static void gzip(File file) throws IOException {
		// Leaves a compressed copy named with ".gz" appended and deletes the original, as rollover
		// does to finished segments.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file.getPath() + ".gz"))) {
			Files.copy(file.toPath(), out);
		}
		assertTrue(file.delete());
	}

	@Test
	public void removeGivesElementsInOrderAddedAndNullWhenEmpty() {
		assertNull(queue.remove());
		queue.add("a");
		queue.add("b");
		queue.add("c");
		assertEquals("a", queue.remove());
		assertEquals("b", queue.remove());
		assertEquals("c", queue.remove());
		assertNull(queue.remove());
	}

	@Test
	public void peekGivesHeadWithoutTakingIt() throws IOException {
		queue.add("a");
		queue.add("b");
		assertEquals("a", queue.peek());
		assertEquals("a", queue.peek());
		assertEquals("a", queue.remove());
		queue.close();

		queue = open("q");
		assertEquals("b", queue.peek());
		assertFalse(queue.isEmpty());
		queue.close();

		queue = open("q");
		assertEquals("b", queue.remove());
		assertNull(queue.remove());
	}

	@Test
	public void isEmptyFollowsAddsAndRemoves() {
		assertTrue(queue.isEmpty());
		queue.add("a");
		assertFalse(queue.isEmpty());
		queue.remove();
		assertTrue(queue.isEmpty());
	}

	@Test
	public void newInstanceResumesWherePointerFilesSay() throws IOException {
		queue.add("a");
		queue.add("b");
		queue.add("c");
		assertEquals("a", queue.remove());
		queue.close();

		queue = open("q");
		assertEquals("b", queue.remove());
		assertEquals("c", queue.remove());
		assertNull(queue.remove());
	}

	@Test
	public void rolloverGzipsFinishedSegmentsAndReadingRestoresThem() throws IOException {
		addElements(20);
		// Twenty elements fill segments 0 to 3; segment 0 stays plain as the read segment and
		// segment 3 as the write segment.
		assertEquals("q.0000000000 q.0000000001.gz q.0000000002.gz q.0000000003 q.read q.write", files());

		for (int i = 0; i < 20; i++) {
			// This peek moves the reader on to segment 1; a new instance must still find the element.
			if (i == 5) {
				assertEquals(element(i), queue.peek());
				queue.close();
				queue = open("q");
			}
			assertEquals(element(i), queue.remove());
		}
		assertNull(queue.remove());
		assertEquals("q.0000000003 q.read q.write", files());

		// A limit of 4 GB (in KB) must not overflow to 0 bytes, which rolls over at each add.
		dir = temp.newFolder();
		// In bytes this is 2^32, one past the int range, which wraps to 0.
		try (PersistentQueue<String> large = new PersistentQueue<String>(dir, "q", 4 * 1024 * 1024)) {
			large.add("a");
			large.add("b");
		}
		assertEquals("q.0000000000 q.read q.write", files());
	}

	@Test
	public void purgeLeavesAFreshEmptyQueue() {
		addElements(20);
		queue.peek();
		queue.purge();
		// Both the reader (segment 0) and the writer (segment 3) go back to a single segment 0.
		assertEquals("q.0000000000 q.read q.write", files());
		assertNull(queue.remove());

		queue.add("a");
		assertEquals("a", queue.remove());
	}

	@Test
	public void staticPurgeDeletesOnlyThatQueuesFiles() throws IOException {
		addElements(20);
		queue.close();
		try (PersistentQueue<String> other = open("q+")) {
			other.add("o");
		}

		PersistentQueue.purge(dir, "q");
		// The "q+" files survive even though their names start with "q".
		assertEquals("q+.0000000000 q+.read q+.write", files());
		PersistentQueue.purge(dir, "q+");
		assertEquals("", files());
		// A folder that does not exist is not an error.
		PersistentQueue.purge(new File(dir, "missing"), "q");
	}

	@Test
	public void openingIgnoresSegmentsOfAQueueWhoseNameItPrefixes() throws IOException {
		dir = temp.newFolder();
		try (PersistentQueue<String> longer = open("qq")) {
			longer.add("theirs");
		}

		try (PersistentQueue<String> shorter = open("q")) {
			assertNull(shorter.remove());
		}
	}

	@Test
	public void oldestFileTimestampIsThatOfTheReadSegment() {
		addElements(6);
		long time = 1_000_000_000_000L;
		assertTrue(segment(0).setLastModified(time));
		assertEquals(time, queue.getOldestFileTimestamp());

		assertTrue(segment(0).delete());
		// With the read segment gone, the timestamp is 0.
		assertEquals(0, queue.getOldestFileTimestamp());
	}

	@Test
	public void purgeOlderThanKeepsReadAndWriteSegmentsOrPurgesAllWhenAllAreOld() throws IOException {
		addElements(20);
		File readTwin = new File(dir, "q.0000000000.gz");
		assertTrue(readTwin.createNewFile());
		// cutoff is an hour before now, rounded down to a whole second; old is an hour earlier
		// still.
		long cutoff = System.currentTimeMillis() / 1000 * 1000 - 3_600_000;
		long old = cutoff - 3_600_000;
		for (File file : new File[] { segment(0), readTwin, new File(dir, "q.0000000001.gz"), segment(3) })
			assertTrue(file.setLastModified(old));

		// Files stamped exactly at the given time are kept, so nothing goes.
		assertEquals(0, queue.purgeOlderThan(old));
		// Only segment 1 goes: segment 0 and its twin belong to the read segment, segment 3 is the
		// write segment, and segment 2 is new.
		assertEquals(1, queue.purgeOlderThan(cutoff));
		assertEquals("q.0000000000 q.0000000000.gz q.0000000002.gz q.0000000003 q.read q.write", files());

		for (int i = 0; i < 20; i++)
			if (i < 5 || i >= 10)
				assertEquals(element(i), queue.remove());
		assertNull(queue.remove());

		assertTrue(readTwin.setLastModified(old));
		assertTrue(segment(3).setLastModified(old));
		// Now every remaining segment is old, so the twin and segment 3 are removed and the queue
		// restarts at segment 0.
		assertEquals(2, queue.purgeOlderThan(cutoff));
		assertEquals("q.0000000000 q.read q.write", files());
		assertNull(queue.remove());

		try (PersistentQueue<String> other = open("q+")) {
			other.add("o");
			assertTrue(new File(dir, "q+.0000000000").setLastModified(old));
			// A queue whose only segment is both read and write segment is purged whole when that
			// segment is old.
			assertEquals(1, other.purgeOlderThan(cutoff));
		}
	}

	@Test
	public void removeSkipsAnElementWithACorruptStreamHeader() throws IOException {
		queue.add("a");
		long offset = segment(0).length();
		queue.add("b");
		queue.add("c");
		try (RandomAccessFile file = new RandomAccessFile(segment(0), "rw")) {
			file.seek(offset);
			// The zero overwrites the start of the record for "b", which began where the file
			// ended after "a" was added.
			file.writeShort(0);
		}

		assertEquals("a", queue.remove());
		assertEquals("c", queue.remove());
	}

	@Test
	public void openingRecoversAMissingReadSegment() throws IOException {
		addElements(15);
		assertEquals(element(0), queue.remove());
		queue.close();

		// While the queue is closed, the read segment exists only gzipped; reopening must read
		// element 1 from it.
		gzip(segment(0));
		queue = open("q");
		assertEquals(element(1), queue.remove());
		queue.close();

		assertTrue(segment(0).delete());
		// With segment 0 gone, reading resumes at the start of segment 1, so elements 2 to 4 are
		// lost.
		queue = open("q");
		assertEquals(element(5), queue.remove());
	}

	@Test
	public void deleteFileAndIsNumeric() throws IOException {
		File file = temp.newFile();
		PersistentQueue.deleteFile(file);
		assertFalse(file.exists());
		// A second delete of a missing file must not throw.
		PersistentQueue.deleteFile(file);

		assertTrue(PersistentQueue.isNumeric("0123456789"));
		assertTrue(PersistentQueue.isNumeric(""));
		assertFalse(PersistentQueue.isNumeric("12a"));
	}

	@Test(expected = FileNotFoundException.class)
	public void folderThatCannotBeMadeThrows() throws IOException {
		// The parent of "sub" is a regular file, so the folder cannot be made.
		new PersistentQueue<String>(new File(temp.newFile(), "sub"), "q", 1);
	}
}
