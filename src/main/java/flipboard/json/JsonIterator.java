package flipboard.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

/**
 * An interface for a lazy JSON deserialization iterator.
 *
 * @param <T> The object type to iterate over
 */
public interface JsonIterator<T>
		extends Iterator<T> {

	void close();

	/** Reads every remaining object into a list, then closes the iterator. */
	static <T> java.util.List<T> readAll(JsonIterator<T> iterator) {
		java.util.List<T> all = new java.util.ArrayList<>();
		while (iterator.hasNext()) {
			T item = iterator.next();
			if (item != null) {
				all.add(item);
			}
		}
		iterator.close();
		return all;
	}

	class EmptyJsonIterator<T>
			implements JsonIterator<T> {
		@Override
		public void close() {}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public T next() {
			return null;
		}

		@Override
		public void remove() {}
	}

	/**
	 * Reads one JSON object per line from the reader.
	 */
	class ReaderJsonIterator<T>
			implements JsonIterator<T> {
		private final BufferedReader reader;
		private final Class<T> type;

		ReaderJsonIterator(BufferedReader reader, Class<T> type) {
			this.reader = reader;
			this.type = type;
		}

		@Override
		public void close() {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Peeks one character and rewinds it, so the next line is not consumed. A read of 0 or -1
		 * (end of stream) ends the iteration; any read error also reports no more items.
		 */
		@Override
		public boolean hasNext() {
			try {
				reader.mark(1);
				boolean result = reader.read() > 0;
				reader.reset();
				return result;
			} catch (RuntimeException | IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Returns null at end of input or when a line fails to parse, so callers must null-check
		 * rather than rely on hasNext alone.
		 */
		@Override
		public T next() {
			try {
				T next = null;
				String line = reader.readLine();
				if (line != null) {
					next = JsonUtils.fromJson(line, type);
				}
				return next;
			} catch (RuntimeException | IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void remove() {}
	}
}
