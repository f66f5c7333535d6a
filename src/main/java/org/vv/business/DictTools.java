/*
 * Looks up a word over HTTP and turns the JSON reply into HTML paragraphs, and fetches a
 * spoken-word MP3 for a word into the app's cache folder. Both methods share one HttpClient4Tools
 * instance, which the constructor initialises. Lookup runs on the caller's thread and returns null
 * on any failure. The sound download runs on its own thread and returns at once.
 */
package org.vv.business;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictTools {
	HttpClient4Tools httpClient = new HttpClient4Tools();
	
	public DictTools(){
		httpClient.initHttpClient();
	}
	
	public void downloadSound(final String word, final String packageName){
		// The word is URI-encoded into q, and its unencoded length goes into textlen, e.g. "hi
		// there" gives q=hi%20there and textlen=8.
		final String enUrl = "http://translate.google.cn/translate_tts?ie=UTF-8&q="+Uri.encode(word)+"&tl=en&total=1&idx=0&textlen="+word.length();
		try {
			// Parsing the URL is only a check; a MalformedURLException ends the method before any
			// thread starts.
			new URL(enUrl);
		} catch (MalformedURLException e) {
			return;
		}
		// The cache file is word_ plus the MD5 of the raw word, so repeated requests for one word
		// reuse the same path.
		new Thread(new Runnable() {//在后台线程中下载
			@Override
			public void run() {
				//把文件下载到缓存目录
				httpClient.download(enUrl, SDCardHelper.getCacheDir(packageName)+"word_"+MD5Utils.toMd5(word)+".mp3");	
			}
		}).start();
		
	}

	public String translateEnglishWord(String englishWord){
		Map<String,String> headMap = new HashMap<String, String>();
		headMap.put("Host", "dict.qq.com");
		String result = null;
		
		try {
			// Encoding or URL failure returns null before any request is made.
			new URL("http://dict.qq.com/dict?q="+URLEncoder.encode(englishWord, "utf-8"));
		} catch (MalformedURLException | UnsupportedEncodingException e) {
			return result;
		}
		
		
		
		
		String json;
		try {
			json = httpClient.httpGet("http://dict.qq.com/dict?q="+URLEncoder.encode(englishWord, "utf-8"),headMap,"utf-8");
			// A null body from httpGet ends the lookup with null before any parsing.
			if(json==null) return null;
		} catch (UnsupportedEncodingException e) {
			return result;
		}
		StringBuffer sb = new StringBuffer();
		try {
			JSONObject jsonObject = new JSONObject(json);
			String lang = jsonObject.getString("lang");
			
			// lang picks the reply layout: "eng" means des holds objects with p and d, and sen
			// holds groups of es/cs sentence pairs; any other value means des holds plain strings.
			if("eng".equals(lang)){
				// Only the first local entry is used; any missing key throws JSONException, and
				// the whole lookup returns null.
				JSONObject jsonObjLocal = jsonObject.getJSONArray("local").getJSONObject(0);
				String word = jsonObjLocal.getString("word");
				String pho = jsonObjLocal.getString("pho");
				sb.append("<p>")
				.append(word)
				.append(" ")
				.append(pho)
				.append("</p>");
				sb.append("<p>").append("【中文】").append("</p>");
				JSONArray jsonArray = jsonObjLocal.getJSONArray("des");
				for (int i=0;i<jsonArray.length();i++) {
					String p = jsonArray.getJSONObject(i).getString("p");
					String d = jsonArray.getJSONObject(i).getString("d");
					sb.append("<p>")
					.append(p)
					.append(" ")
					.append(d)
					.append("</p>");
				}
				sb.append("<p>").append("【例句】").append("</p>");
				jsonArray = jsonObjLocal.getJSONArray("sen");
				for (int i=0;i<jsonArray.length();i++) {
					JSONArray jsonArray2 = jsonArray.getJSONObject(i).getJSONArray("s");
					// Every pair from every sen group becomes its own paragraph, e.g. two groups
					// of three pairs give six.
					for (int j=0;j<jsonArray2.length();j++) {
							String es = jsonArray2.getJSONObject(j).getString("es");
							String cs = jsonArray2.getJSONObject(j).getString("cs");
							sb.append("<p>")
							.append(es)
							.append(" ")
							.append(cs)
							.append("</p>");
					}
				}
			}else{
				JSONObject jsonObjLocal = jsonObject.getJSONArray("local").getJSONObject(0);
				String word = jsonObjLocal.getString("word");
				String pho = jsonObjLocal.getString("pho");
				sb.append("<p>")
				.append(word)
				.append(" ")
				.append(pho)
				.append("</p>");
				sb.append("<p>").append("【英文】").append("</p>");
				JSONArray jsonArray = jsonObjLocal.getJSONArray("des");
				for (int i=0;i<jsonArray.length();i++) {
					String p = jsonArray.getString(i);
					sb.append("<p>")
					.append(p)
					.append("</p>");
				}
			}
			
		} catch (JSONException e) {

			return result;
		}
		// Paragraphs are joined with nothing between them, e.g. <p>word pho</p><p>【中文】</p><p>n.
		// meaning</p>.
		result =  sb.toString();
		return result;
	}
	
}
