import java.io.File;

import persistentqueue.PersistentQueue;

/**
 * QueueExample FOLDER [WORD...]: opens the queue "example" in FOLDER; adds the words given, or,
 * given none, removes and prints every element the queue holds, one a line.
 */
public class QueueExample {
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: QueueExample FOLDER [WORD...]");
			return;
		}

		try (PersistentQueue<String> queue = new PersistentQueue<String>(new File(args[0]), "example", 1024)) {
			for (int i = 1; i < args.length; i++)
				queue.add(args[i]);

			if (args.length == 1) {
				String word;
				while ((word = queue.remove()) != null)
					System.out.println(word);
			}
		}
	}
}
