package org.vv.business;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.vv.vo.Catelog;

/**
 * Reads an article page: "#mp3" and "#lrc" link to the sound and lyric files, "#content" holds
 * the text and "#tran" its translation, both kept as HTML. Only the parts the article declares
 * are reported, and only after all of them were found; a page that cannot be read or lacks a
 * declared part reports error() alone.
 */
public class VOAFetchContent implements IFetchContent {

	private volatile boolean cancel = false;

	@Override
	public void fetch(Catelog catelog, IContentProgress progress) {
		Document doc;
		try {
			doc = Jsoup.connect(catelog.getUrl()).get();
		} catch (IOException e) {
			e.printStackTrace();
			progress.error();
			return;
		}
		Element sound = doc.selectFirst("#mp3[href]");
		Element lrc = doc.selectFirst("#lrc[href]");
		Element txt = doc.selectFirst("#content");
		Element tran = doc.selectFirst("#tran");
		if ((catelog.isHasSound() && sound == null) || (catelog.isHasLRC() && lrc == null)
				|| (catelog.isHasTXT() && txt == null) || (catelog.isHasTran() && tran == null)) {
			progress.error();
			return;
		}
		if (cancel)
			return;
		if (catelog.isHasSound())
			progress.getSoundUrl(sound.absUrl("href"));
		if (catelog.isHasLRC())
			progress.getLRCUrl(lrc.absUrl("href"));
		if (catelog.isHasTXT())
			progress.getTXT(txt.html());
		if (catelog.isHasTran())
			progress.getTran(tran.html());
	}

	@Override
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
