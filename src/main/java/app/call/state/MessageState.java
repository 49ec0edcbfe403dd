/*
 * Holds message results in public fields and acts as both filter reader and writer: toWriter
 * returns a writable MessageState copy, and toReader returns a NoOpMessageState copy whose setters
 * ignore calls. Either copy is a snapshot taken at the time of the call, so later edits to this
 * object do not show in it.
 */
package app.call.state;

import app.call.model.JobResult;
import filter.view.FilterReader;
import filter.view.FilterWriter;

public class MessageState extends RecordBase implements FilterReader, FilterWriter{

	public Integer rank;
	public Integer tier;
	public Integer slot;
	public JobResult cause;
	public JobResult reason;
	public Integer index;
	public Integer group;
	public String label;
	public String title;
	public String summary;
	/**
	 * bufferingTime has a getter but no setter in this class; it changes only by direct assignment
	 * or through the copy constructor.
	 */
	public Integer bufferingTime;

	/**
	 * The getters and setters here are plain field accessors; reader copies keep these getters
	 * working because only the setters are overridden there.
	 */
	public Integer getIndex(){
		return index;
	}
	public JobResult getReason(){
		return reason;
	}
	public Integer getTier(){
		return tier;
	}
	public Integer getSlot(){
		return slot;
	}

	/**
	 * Leaves all fields null; callers fill them through setters or the public fields.
	 */
	public MessageState(){
		
	}

	@Override
	public FilterWriter toWriter(){ return new MessageState(this); }

	@Override
	public FilterReader toReader(){ return new NoOpMessageState(this); }

	/**
	 * Shallow copy of all eleven fields; cause and reason share their JobResult references with the
	 * source. A new field must be added here, or every copy will drop it.
	 */
	public MessageState(MessageState messageState){
		super(messageState);
		this.rank = messageState.rank;
		this.tier = messageState.tier;
		this.slot = messageState.slot;
		this.cause = messageState.cause;
		this.reason = messageState.reason;
		this.index = messageState.index;
		this.group = messageState.group;
		this.label = messageState.label;
		this.title = messageState.title;
		this.summary = messageState.summary;
		this.bufferingTime = messageState.bufferingTime;
	}

	public void setCause(JobResult cause) {
		this.cause = cause;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setGroup(Integer group) {
		this.group = group;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public void setReason(JobResult reason) {
		this.reason = reason;
	}

	public void setTier(Integer tier) {
		this.tier = tier;
	}

	public void setSlot(Integer slot) {
		this.slot = slot;
	}

	public JobResult getCause(){
		return cause;
	}

	public Integer getRank(){
		return rank;
	}

	public String getLabel(){
		return label;
	}

	public String getTitle(){
		return title;
	}

	public String getSummary(){
		return summary;
	}

	public Integer getGroup(){
		return group;
	}



	public Integer getBufferingTime(){
		return bufferingTime;
	}
}
