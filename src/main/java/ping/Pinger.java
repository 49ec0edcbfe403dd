/*
 * Runs the system ping command once against a destination on a background PingThread and turns its
 * text output into a round-trip time in whole milliseconds. startPing validates the arguments,
 * fixes the packet size and starts the thread. awaitResult must follow: it blocks until the thread
 * signals completion, then clears the thread so another ping can start. PingThread feeds each
 * output line to a small state machine that runs from notStarted through started and statistics to
 * ended.
 */
package ping;

import app.analytics.CommonUtils;
import app.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.Vector;

public class Pinger {
	public PingThread thread;
	/**
	 * Starts as ping, -n and the one-packet option; startPing appends the size option and the
	 * destination.
	 */
	public Vector<String> command = null;
	public int packetSize = 0;
	public Logger logger;

	public Pinger(Logger logger){
		this.logger = logger;
		this.command = new Vector<String>();
		this.command.add("ping");
		this.command.add("-n");
		this.command.add("-c 1"); // Send one ping
	}
	
	public enum PingState{
		 notStarted, started, statistics, ended
	}
	
	public class PingThread extends Thread{
		public PingState state = PingState.notStarted;
		public Integer result = null;
		public boolean hostKnown = true;
		public boolean finished = false;
		
		/**
		 * Moves at most one state per line. "unknown host" ends parsing with no result, and a
		 * header line with " bytes of data." starts it. The " ping statistics ---" line moves to
		 * statistics with result -1. After that, the first line with " = " followed by a slash
		 * yields the number before that slash. For "rtt min/avg/max/mdev = 12.7/13.1/13.5/0.3 ms",
		 * the result is 12.
		 */
		public final void parseLine(String s){
			PingState new_state = PingState.ended;
			switch (state){
				case notStarted: 
					if(s.indexOf("unknown host")!=-1){
						this.state = new_state;
					}else if(s.indexOf("PING ")!=-1 && s.indexOf(" bytes of data.")>0){
						this.state = PingState.started;
					}
					break;
				case started:
					if(s.indexOf(" ping statistics ---")>0){
						this.state = PingState.statistics;
						result = -1; // If no min / avg / max / mdev line is found this value is kept
					}
					break;
				case statistics:
					int start = s.indexOf(" = ");
					if(start>0){
						start+=3;
						int end = s.indexOf("/", start);
						if(end>0){
							this.result = (int) Float.parseFloat(s.substring(start, end));
							this.state = new_state;
						}
					}
					break;
			}
		}

		@Override
		public void run() {
			Process process = null;
			// The process is only destroyed here when the normal path did not complete
			boolean completed = false;
			try {
				// The whole output is read line by line until the stream ends, and only then does
				// the thread wait for the process.
				process = Runtime.getRuntime().exec( Pinger.this.command.toArray (new String[0]));
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);
				
				String line = reader.readLine();
				while (line != null) {
					parseLine(line);
					line = reader.readLine();
				}
				reader.close();
				if(Pinger.this.packetSize<16 && state == PingState.statistics && result==-1){
					// No round-trip line was parsed: report 1 ms
					result = 1;
					this.state = PingState.ended;
				}
				CommonUtils.waitForProcess(process);
				completed = true;
			} catch (IOException e) {
				// An IOException whose cause message is "Permission denied" sets hostKnown to
				// false, which awaitResult turns into a plain IOException. Any other failure is
				// only logged and leaves result null, which becomes UnknownHostException.
				Throwable cause = e.getCause();
				if(cause!=null && cause.getMessage().equals("Permission denied")){
					this.hostKnown = false;
				}else if(Pinger.this.logger!=null){
					Pinger.this.logger.log("Ping failed: " + e);
				}
			} finally {
				if (!completed && process != null) {
					process.destroy();
				}
			}
			// Aqui en teoria ya se ha parado
			
			synchronized(this){
				this.notify();
				this.finished = true;
			}
		}
	}
	
	
	/**
	 * Waits on the thread's monitor until finished. A non-null result is returned; a null result
	 * with hostKnown false throws IOException, and any other null throws UnknownHostException. The
	 * thread field is cleared on every path so startPing may run again.
	 */
	public synchronized int awaitResult() throws IOException, InterruptedException{
		synchronized(this.thread){
			while(!thread.finished) this.thread.wait();
		}
		
		Integer result = this.thread.result;
		if(result == null){
			if(!this.thread.hostKnown){
				this.thread = null;
				throw new IOException();
			}
			this.thread = null;
			throw new UnknownHostException();
		}
		this.thread = null;
		return result;
	}
	
	/**
	 * Rejects an empty destination, a size outside 0 to 65507, and a ping whose result has not yet
	 * been collected. Sizes below 16 are sent as 16, so 8 becomes "-s 16".
	 */
	public synchronized void startPing(int packetSize, String destination){
		if(destination==null || destination.length()==0) throw new IllegalArgumentException("Ping destination null");
		if(packetSize<0 || packetSize>65507) throw new IllegalArgumentException("Packet size not between [0 - 65507] bytes");
		if(this.thread!=null) throw new IllegalStateException("Ping thread running");
		if(packetSize<16){
			packetSize = 16;
		}
		this.packetSize = packetSize;
		this.command.add("-s "+packetSize);
		this.command.add(destination);
		this.thread = new PingThread();
		this.thread.start();
	}
}
