/*
 * Holds call measurements in public boxed fields and serves as both filter reader and writer.
 * toWriter copies the record into a new, writable CallState, while toReader copies it into a
 * NoOpCallState whose overridden setters do nothing, so the reader's values can be read but not
 * changed through those setters. Both copies are snapshots: later changes to this object do not
 * reach them, though the JobResult in cause is shared by reference.
 */
package app.call.state;

import app.call.model.JobResult;
import filter.view.FilterReader;
import filter.view.FilterWriter;

public class CallState extends RecordBase implements FilterReader, FilterWriter{

	public JobResult cause;
	public Double score;
	public Integer rank;
	public Integer tier;
	public Integer slot;
	public Integer index;
	public Long duration;
	public Double peak;
	public Double floor;
	public Double ceiling;
	public Double average;
	public Integer level;
	public Integer group;
	public Integer zone;
	public Integer mode;
	public Integer band;
	public Integer channel;
	public Integer pair;
	public Integer spot;
	
	/**
	 * These six fields have no setter or getter in this class; they are filled only by direct
	 * assignment or by the copy constructor.
	 */
	public Double lowScore;
	public Double highScore;
	public Double sampleMin;
	public Double sampleMax;
	public Double sampleMean;
	public Double sampleSum;

	/**
	 * Leaves every field of this class null.
	 */
	public CallState(){
		
	}

	@Override
	public FilterWriter toWriter(){ return new CallState(this); }

	@Override
	public FilterReader toReader(){ return new NoOpCallState(this); }
	
	/**
	 * Passes the source to the RecordBase constructor, then copies all twenty-five fields of this
	 * class one by one; a field added to the class but not copied here is left null in every
	 * writer and reader copy.
	 */
	public CallState(CallState callState){
		super(callState);
		this.cause = callState.cause;
		this.duration = callState.duration;
		this.mode = callState.mode;
		this.level = callState.level;
		this.group = callState.group;
		this.zone = callState.zone;
		this.pair = callState.pair;
		this.band = callState.band;
		this.channel = callState.channel;
		this.spot = callState.spot;
		this.rank = callState.rank;
		this.tier = callState.tier;
		this.slot = callState.slot;
		this.index = callState.index;
		this.lowScore = callState.lowScore;
		this.highScore = callState.highScore;
		this.sampleMin = callState.sampleMin;
		this.sampleMax = callState.sampleMax;
		this.sampleMean = callState.sampleMean;
		this.sampleSum = callState.sampleSum;
		this.score = callState.score;
		this.ceiling = callState.ceiling;
		this.floor = callState.floor;
		this.peak = callState.peak;
		this.average = callState.average;
	}

	public void setCause(JobResult cause) {
		this.cause = cause;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public void setTier(Integer tier) {
		this.tier = tier;
	}

	public void setSlot(Integer slot) {
		this.slot = slot;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public void setPeak(Double peak) {
		this.peak = peak;
	}

	public void setFloor(Double floor) {
		this.floor = floor;
	}

	public void setCeiling(Double ceiling) {
		this.ceiling = ceiling;
	}

	public void setAverage(Double average) {
		this.average = average;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public void setGroup(Integer group) {
		this.group = group;
	}

	public void setZone(Integer zone) {
		this.zone = zone;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public void setBand(Integer band) {
		this.band = band;
	}

	public void setChannel(Integer channel) {
		this.channel = channel;
	}

	public void setPair(Integer pair) {
		this.pair = pair;
	}

	public void setSpot(Integer spot) {
		this.spot = spot;
	}

	/**
	 * Only cause, score, duration, peak, level and mode have getters; all other fields must be
	 * read directly.
	 */
	public JobResult getCause(){
		return cause;
	}

	public Double getScore(){
		return score;
	}

	public Long getDuration(){
		return duration;
	}

	public Double getPeak(){
		return peak;
	}

	public Integer getLevel(){
		return level;
	}

	public Integer getMode(){
		return mode;
	}

}
