/*
 * Hands one value between threads: awaitValue blocks on the lock until setValue stores the value
 * and marks it ready, and reset clears both for the next round.
 */
package sync;

import java.util.concurrent.atomic.AtomicBoolean;

public class BlockingValue<T> {
	public T value;
	public Object lock = new Object();
	public AtomicBoolean ready = new AtomicBoolean();
	
	public BlockingValue(){
		this.reset();
	}
	
	public T awaitValue() throws InterruptedException{
		synchronized(lock){
			while(!this.ready.get()) this.lock.wait();
		}
		return this.value;
	}
	
	public void reset(){
		synchronized(lock){
			this.value = null;
			this.ready.set(false);
		}
	}
	
	public void setValue(T value){
		synchronized(lock){
			this.value = value;
			this.ready.set(true);
			this.lock.notify();
		}
	}
}
