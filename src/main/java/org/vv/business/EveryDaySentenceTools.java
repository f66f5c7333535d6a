/*
 * Fetches a daily English sentence from the first item of an RSS feed, scrapes an MP3 address from
 * the item's linked page, and downloads that MP3 to the cache folder. Both network reads and the
 * download block the caller's thread. A failed feed, an unparsable document or a page without an
 * MP3 address yields null.
 */
package org.vv.business;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.jsoup.Jsoup;
import org.vv.vo.EveryDaySentence;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EveryDaySentenceTools {
	
	HttpClient4Tools httpClient = new HttpClient4Tools();
	
	public EveryDaySentenceTools(){
		this.httpClient.initHttpClient();
	}
	public EveryDaySentence getSentence(String packageName){

		HashMap<String,String> headMap = new HashMap<String, String>();
		headMap.put("head", "dict.hjenglish.com");
		HttpResponse httpResponse = httpClient.httpGetResponse("http://dict.hjenglish.com/rss/daily/en", headMap);
		Document document = null;
		if(httpResponse==null || httpResponse.getEntity()==null) return null;
		
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(httpResponse.getEntity().getContent());
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		// On a parse failure the response is still consumed so its connection is released.
		if(document==null){
			httpClient.consumeResponse(httpResponse);
			return null;
		}
		
		Element root = document.getDocumentElement();
		NodeList itemNodes = root.getElementsByTagName("item");
		// Only the first item is read, and it must hold link, en_sentence, cn_sentence and pubDate
		// elements.
		Element elemItem = (Element) itemNodes.item(0);
		NodeList itemList = elemItem.getElementsByTagName("link");
		String link = itemList.item(0).getTextContent();
		itemList = elemItem.getElementsByTagName("en_sentence");
		String en = itemList.item(0).getTextContent();
		itemList = elemItem.getElementsByTagName("cn_sentence");
		String ch = itemList.item(0).getTextContent();
		itemList = elemItem.getElementsByTagName("pubDate");
		String pubDate = itemList.item(0).getTextContent();
		// The feed is fully read here, so the response is released before the page request.
		httpClient.consumeResponse(httpResponse);
		
		org.jsoup.nodes.Document doc = null;
		try {
			// The page load times out after 8000 ms; on failure doc stays null and the method
			// returns null.
			doc = Jsoup.parse(new URL(link),8000);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String mp3Url = null;
		if(doc!=null){//取出 son= 之后直到 mp3 结尾的地址
			String target = doc.toString();
			if(target.indexOf("son=")!=-1&&target.indexOf("mp3")!=-1){
				mp3Url = target.substring(target.indexOf("son=")+4);
				mp3Url = mp3Url.substring(0,mp3Url.indexOf("mp3")+3);
			}
		
		}
	
		if(mp3Url==null) return null;
		
		EveryDaySentence everyDaySentence = new EveryDaySentence();
		everyDaySentence.setPubDate(pubDate);
		everyDaySentence.setEn(en);
		everyDaySentence.setCh(ch);
		everyDaySentence.setMp3Url(mp3Url);
		
		// The MD5 of the MP3 address names the cache file, so one address always maps to one file.
		String mp3Name = MD5Utils.toMd5(mp3Url);
		//把文件下载到缓存目录
		httpClient.download(mp3Url, SDCardHelper.getCacheDir(packageName)+mp3Name+".mp3");
		
		return everyDaySentence;
	
	}
}
