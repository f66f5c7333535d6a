/*
 * Holds pending download items in one shared instance. MakerThread puts items in, and
 * DownloadThread workers take them out, blocking while the queue is empty.
 */
package org.vv.download;

import java.util.concurrent.LinkedBlockingQueue;

import org.vv.vo.Catelog;

public class DownloadQueue {
	private static DownloadQueue instance=null;
	private final LinkedBlockingQueue<Catelog> queue = new LinkedBlockingQueue<Catelog>();

	public boolean isInTask(Catelog catelog) {
		if(queue.contains(catelog))
		  return true;
		return false;
	}

	public void removeAll() {
		queue.clear();
		
	}

	public void cancelTask(Catelog catelog) {
		queue.remove(catelog);
	}
	
	public static DownloadQueue getInstance(){
		if (instance == null)
			instance = new DownloadQueue();
		return instance;
	}

	//私有的构造函数
	private DownloadQueue(){
		
	}
	
	public synchronized void put(Catelog catelog) throws InterruptedException{
		queue.put(catelog);
		this.notifyAll();
	}
	
	/**
	 * Waits on this object's monitor, releasing it, until put calls notifyAll. The loop rechecks
	 * emptiness because two workers may wake for one item.
	 */
	public synchronized Catelog take() throws InterruptedException{
		while (queue.isEmpty()) {
			this.wait();
			System.out.println("wait");
		}
		
		return queue.take();
	}

}
