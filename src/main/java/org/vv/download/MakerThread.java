/*
 * Queues one item on its own thread, named by the item's URL, so the caller never waits on the
 * queue's lock.
 */
package org.vv.download;

import org.vv.vo.Catelog;

public class MakerThread extends Thread{
	private Catelog catelog;
	private final DownloadQueue downloadQueue;

	
	public MakerThread(Catelog catelog,DownloadQueue downloadQueue){
		super(catelog.getUrl());
		this.downloadQueue=downloadQueue;
		this.catelog=catelog;
	}
	
	@Override
	public void run() {
		try {
			downloadQueue.put(catelog);
		} catch (InterruptedException e) {
		}
	}
       
}
