/*
 * Runs one download worker that loops forever over items taken from the shared DownloadQueue. For
 * each item it marks it DOWNLOADING and creates the category's IFetchContent by reflection. The
 * fetch callbacks save lyrics, text and translation files and set the sound URL. The worker then
 * downloads the mp3 when the item has sound, checks the file exists, and marks the item COMPLETE
 * and on the play list. Files go into storeDir named by the item id plus .lrc, .txt, .tran or
 * .mp3. Errors and cancels end an item early; an interrupt ends the thread.
 */
package org.vv.download;

import android.util.Log;

import java.io.File;

import org.vv.business.FileDownload;
import org.vv.business.IFetchContent;
import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.data.TreeDataLoader;
import org.vv.vo.Catelog;
import org.vv.voa.R;

public class DownloadThread extends Thread{
	private static final String TAG="DownloadThread";
	private IDownloadThreadListener listener;
	private Catelog catelog;
	private final DownloadQueue downloadQueue;
	private  File storeDir;
	
	/**
	 * One FileDownload is reused for every item this worker handles. The cancel methods only set
	 * its isCancelDownload flag.
	 */
	FileDownload fileDownload=new FileDownload();
	/**
	 * Set by the callbacks while the current item runs, and cleared at the top of each loop pass.
	 */
	boolean cancel=false;
	boolean error=false;
	
	public DownloadThread(String name,DownloadQueue downloadQueue,IDownloadThreadListener listener,File storeDir){
		super(name);
		this.downloadQueue=downloadQueue;
		this.listener=listener;
		this.storeDir=storeDir;
	}
	
	/**
	 * Compares ids, so a different Catelog object for the same item still cancels it. A null
	 * argument, or no current item, does nothing.
	 */
	public void cancelTask(Catelog catelog){
		if(this.catelog!=null&&catelog!=null&&this.catelog.getId()==catelog.getId())
		  fileDownload.isCancelDownload=true;
	}
	
	public void cancelTask(){
		fileDownload.isCancelDownload=true;
	}
	
	@Override
	public void run() {
		
		while (true) {
			try {
				cancel=false;
				error=false;
				// Blocks while the queue is empty. An interrupt here leaves through the outer
				// catch and ends the thread.
				catelog = downloadQueue.take();
				
				System.out.println(this.getName()+"start download : "+catelog.getId());
				
				DBManager.getInstance().setDownloadState(catelog, Commons.DOWNLOAD_STATE_DOWNLOADING);
				catelog.setDownloadState(Commons.DOWNLOAD_STATE_DOWNLOADING);
				
				listener.send(catelog.getId(), R.string.msg_download_start, Commons.BROADCAST_MSG_DOWNLOAD_START);
				
				
				//fetch content and download .mp3 file.
				TreeDataLoader treeDataLoader=new TreeDataLoader();
				// The class named by the category's fetchContentClass is created by reflection. It
				// must have an accessible no-argument constructor and implement IFetchContent. A
				// category missing from the XML gives a null name.
				String fetchClass=treeDataLoader.getFetchContentClass(catelog.getCategoryId());
				
				IFetchContent fetch=null;
				try {
					fetch=(IFetchContent) Class.forName(fetchClass).newInstance();
				} catch (InstantiationException | IllegalAccessException
						| ClassNotFoundException | NullPointerException e) {
					// No fetch class: the item fails as a fetch error does.
					e.printStackTrace();
					markError();
					continue;
				}
				
				fetch.fetch(catelog, new IFetchContent.IContentProgress(){

					@Override
					public void getLRCUrl(String url) {
						 catelog.setLrcURL(url);
						 
						 /**
						  * download lrc file.
						  * */
						 fileDownload.downloadFileByRandomAccess(url, storeDir, catelog.getId()+".lrc", new FileDownload.IFileDownloadListener(){

							@Override
							public void updateProcess(int pro, long progress) {
							}

							@Override
							public void downloadComplete() {
							}

							@Override
							public void downloadError() {
							}

							@Override
							public void downloadCancel() {
							}
							 
						 });
						 
						Log.d(TAG, "getLRCUrl : "+url);
					}

					@Override
					public void getSoundUrl(String url) {
						 catelog.setSoundURL(url);
						 Log.d(TAG, "getSoundUrl : "+url);
					}

					@Override
					public void getTXT(String text) {
						// For item id 42 this writes storeDir/42.txt.
						File file=new File(storeDir,catelog.getId()+".txt");
						fileDownload.writeTxt(file, text);
						Log.d(TAG, "save txt file : "+file.getAbsolutePath());
						
					}

					@Override
					public void getTran(String tran) {
						File file=new File(storeDir,catelog.getId()+".tran");
						fileDownload.writeTxt(file, tran);
						Log.d(TAG, "save tran file : "+file.getAbsolutePath());
					}

					@Override
					public void error() {
						markError();
						
						error=true;
						Log.d(TAG, "3=>DOWNLOAD_STATE_ERROR");
						
						Log.d(TAG, "fetch content error !!!");
						
					}
					 
				 });
				
				// Set by error() above. When it fires, the item is already marked as failed, so
				// the rest is skipped.
				if(error)
					continue;
				
				if(catelog.isHasSound()){
					//download mp3 file.
					fileDownload.downloadFileByRandomAccess(catelog.getSoundURL(), storeDir, catelog.getId()+".mp3", new FileDownload.IFileDownloadListener() {
						@Override
						public void updateProcess(int pro, long progress) {
							// pro is sent with a percent sign appended; for example, 37 becomes
							// the message 37%.
							listener.send(catelog.getId(), pro+"%", Commons.BROADCAST_MSG_DOWNLOAD_UPDATE_STEP);
						}
	
						@Override
						public void downloadComplete() {
							listener.send(catelog.getId(), R.string.msg_download_complete, Commons.BROADCAST_MSG_DOWNLOAD_COMPLETE);
						}
	
						@Override
						public void downloadError() {
							DBManager.getInstance().setDownloadState(catelog, Commons.DOWNLOAD_STATE_ERROR);
							catelog.setDownloadState(Commons.DOWNLOAD_STATE_ERROR);
							error=true;
							Log.d(TAG, "2=>DOWNLOAD_STATE_ERROR");
							listener.send(catelog.getId(), R.string.msg_download_error, Commons.BROADCAST_MSG_DOWNLOAD_ERROR);
						}
	
						@Override
						public void downloadCancel() {
							catelog.setDownloadState(Commons.DOWNLOAD_STATE_PAUSE);
							DBManager.getInstance().setDownloadState(catelog, Commons.DOWNLOAD_STATE_PAUSE);
							Log.d(TAG, "2=>DOWNLOAD_STATE_PAUSE");
							listener.send(catelog.getId(), R.string.msg_download_continue, Commons.BROADCAST_MSG_DOWNLOAD_PAUSE);
							cancel=true;
						}
					});
	
					if(error)
						continue;
					
					// A cancelled download has already been set to PAUSE, which is left in place.
					if(cancel)
						continue;
				}else {
					// Without sound there is nothing to download, so completion is reported at
					// once and the item goes straight to the completion steps below.
					listener.send(catelog.getId(), R.string.msg_download_complete, Commons.BROADCAST_MSG_DOWNLOAD_COMPLETE);
				}
				File mp3file;
				if(catelog.isHasSound()){
					mp3file=new File(storeDir,catelog.getId()+".mp3");
					// The file must exist even after downloadComplete. A missing file turns an
					// item already broadcast as complete into an error.
					if(!mp3file.exists()){
						Log.d(TAG, "1=>DOWNLOAD_STATE_ERROR "+catelog.getId());
						markError();
						continue;
					}
				}
				
				
				
			

				//更新数据库
				catelog.setResourceExist(true);
				catelog.setDownloadState(Commons.DOWNLOAD_STATE_COMPLETE);
				// Sets the object first, then the database, and then puts the item on the play
				// list with the value 1.
				DBManager.getInstance().setDownloadState(catelog, Commons.DOWNLOAD_STATE_COMPLETE);
				//自动加入到播放列表,更新playList属性.
				DBManager.getInstance().setPlayList(catelog.getId(),1);
				
				System.out.println(this.getName()+" end download : "+catelog.getUrl());
				
			} catch (InterruptedException e) {
				//Thread interrupted.
				return;
			}
		}

	}
	
	
	/** Puts the current item in the error state, in the database first, and broadcasts the error. */
	private void markError() {
		DBManager.getInstance().setDownloadState(catelog, Commons.DOWNLOAD_STATE_ERROR);
		catelog.setDownloadState(Commons.DOWNLOAD_STATE_ERROR);
		listener.send(catelog.getId(), R.string.msg_download_error, Commons.BROADCAST_MSG_DOWNLOAD_ERROR);
	}

	/**
	 * Either overload reports to the service: one with ready text, the other with a string
	 * resource id that the service turns into text.
	 */
	public interface IDownloadThreadListener{
		public void send(int id,String msg, int msgCode);
		public void send(int id,int msgReource, int msgCode);
	}

}
