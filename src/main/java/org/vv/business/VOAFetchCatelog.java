package org.vv.business;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.vv.vo.Catelog;
import org.vv.vo.SecondCategory;

/**
 * Reads a category's listing page. Each "#list li" holds a link to an article and its date as
 * "(yyyy-MM-dd)". The article inherits the category's id, name and resource flags. A page that
 * cannot be read gives an empty list.
 */
public class VOAFetchCatelog implements IFetchCatelog {

	private volatile boolean cancel = false;

	@Override
	public ArrayList<Catelog> fetch(SecondCategory category, String url, ICatelogProgress progress) {
		ArrayList<Catelog> list = new ArrayList<Catelog>();
		Document doc;
		try {
			doc = Jsoup.connect(url).get();
		} catch (IOException e) {
			e.printStackTrace();
			return list;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Elements items = doc.select("#list li");
		for (int i = 0; i < items.size(); i++) {
			if (cancel)
				break;
			Element item = items.get(i);
			Element link = item.selectFirst("a[href]");
			if (link == null)
				continue;
			Date date;
			try {
				date = format.parse(item.select(".date").text().replaceAll("[()]", "").trim());
			} catch (ParseException e) {
				// An entry without a readable date is still listed, dated now.
				date = new Date();
			}
			Catelog catelog = new Catelog();
			catelog.setTitle(link.text());
			catelog.setUrl(link.absUrl("href"));
			catelog.setDate(date);
			catelog.setCategoryId(category.getId());
			catelog.setCategoryName(category.getChName());
			catelog.setHasSound(category.isHasSound());
			catelog.setHasTXT(category.isHasTXT());
			catelog.setHasTran(category.isHasTran());
			catelog.setHasLRC(category.isHasLRC());
			list.add(catelog);
			if (progress != null)
				progress.updateProcess(items.size(), i + 1);
		}
		return list;
	}

	@Override
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
