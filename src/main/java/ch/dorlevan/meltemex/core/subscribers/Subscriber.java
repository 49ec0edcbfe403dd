/*
 * Base for the listener registries. Each instance keeps its own list of listeners of type L, and
 * one static executor carries out asynchronous delivery for every subclass. The registration
 * methods lock the instance, and subclasses hold the same lock while they copy the list to notify.
 */
package ch.dorlevan.meltemex.core.subscribers;

import app.core.SdkCore;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class Subscriber<L> {

    /**
     * With an unbounded queue, the pool does not grow past its 6 core threads. Tasks run in
     * parallel, so two notifications can arrive out of order.
     */
    public static Executor executor = new ThreadPoolExecutor(6, 12, 600, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) { return new Thread(r); }
    });

    public SdkCore status;
    public LinkedList<L> listeners;

    public Subscriber() {
        // The SdkCore instance is read once, when the subscriber is built.
        status = SdkCore.instance;
        listeners = new LinkedList<>();
    }

    public synchronized void addListener(L listener) { listeners.add(listener); }

    public synchronized void clearListeners() { listeners.clear(); }

    /**
     * Removes only the first equal entry. A listener added twice stays registered once.
     */
    public synchronized void removeListener(L listener) { listeners.remove(listener); }
}
