package app.call.state;

import filter.view.FilterReader;
import filter.view.FilterWriter;
import java.util.ArrayList;

/**
 * Result of an SMS task: one PhoneRecord per message sent.
 */
public class RecordList extends RecordBase implements FilterReader, FilterWriter {
	public ArrayList<PhoneRecord> items;

	public RecordList() {
	}

	/**
	 * Shallow copy; every field added here must also be copied, or the copies made by
	 * toWriter() and toReader() lose it.
	 */
	public RecordList(RecordList other) {
		super(other);
		items = other.items;
	}

	@Override
	public FilterWriter toWriter() {
		return new RecordList(this);
	}

	@Override
	public FilterReader toReader() {
		return new ReadOnlyRecordList(this);
	}

	public ArrayList<PhoneRecord> getRecords() {
		return items;
	}
}
