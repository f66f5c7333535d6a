/*
 * Stores small caches under the app's cache directory, either as plain text or as a list of string
 * maps saved as XML. write turns each map into a node element under root, with one CDATA child per
 * key, and read rebuilds the maps from those nodes using key names the caller supplies. The XML
 * methods skip their work when SDCardHelper reports no card. Every method prints and swallows I/O
 * and parser errors instead of throwing.
 */
package org.vv.old.support;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.vv.business.SDCardHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CacheService {
	/**
	 * FileWriter opens in overwrite mode, so the file ends up holding only txt; the writer is
	 * closed in finally even if the write fails.
	 */
	public static void writeTxt(File file,String txt){
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(file));
			bw.write(txt);
			bw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(bw!=null)
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
	}
	
	/**
	 * Each line is appended with '\n', so "a\r\nb" reads back as "a\nb\n"; a missing or unreadable
	 * file gives an empty string.
	 */
	public static String readTxt(File file){
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line = null;
			while((line=br.readLine())!=null){
				sb.append(line).append('\n');
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(br!=null)
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns an empty list, never null, when there is no card, no file or a parse error. Every
	 * node must contain an element for each key, because the first match's text is read directly;
	 * elements not named in keys are ignored.
	 */
	public static List<Map<String,String>> read(String packageName,String fileName,String[] keys){

		List<Map<String,String>> list = new ArrayList<Map<String, String>>();
		if(!SDCardHelper.hasSDCard()) return list;
		
		File cacheFile = new File(SDCardHelper.getCacheDir(packageName)+fileName);
		if(!cacheFile.exists()) return list;
		//create the factory
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		//create the builder and parse the xml file
		Document doc = null;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(cacheFile);			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(doc==null) return list;

		Element root = doc.getDocumentElement();
		
		NodeList nodeList = root.getElementsByTagName("node");
		int size = nodeList.getLength();
		
		for (int i=0;i<size;i++) {
			Element ele = (Element) nodeList.item(i);
			Map<String,String> map = new HashMap<String, String>();
			for (String key:keys) {
				String txt = ele.getElementsByTagName(key).item(0).getTextContent();
				map.put(key, txt);
			}
			list.add(map);
		}
		
		return list;
	}
	
	/**
	 * Rewrites fileName so it holds exactly the given list, in the layout read expects; map keys
	 * become element names and so must be valid XML names.
	 */
	public static void write(String packageName,List<Map<String,String>> list,String fileName){
		if(!SDCardHelper.hasSDCard()) return;
		
		File cacheFile = new File(SDCardHelper.getCacheDir(packageName)+fileName);
		// The old file is removed before the new document is built, so if the transform fails, no
		// cache file remains.
		if(cacheFile.exists()){
			cacheFile.delete();
		}
		
		//create the factory
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		//create the builder
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();

		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		
		Document doc = db.newDocument();
		Element root = doc.createElement("root");
		for (Map<String, String> map : list) {
			Element nodeEle = doc.createElement("node");
			// Child order follows the map's iteration order; read looks children up by name, so
			// order does not matter when reading back.
			Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String val = entry.getValue();
				Element ele = doc.createElement(key);
				// CDATA keeps characters such as < and & without escaping.
				ele.appendChild(doc.createCDATASection(val));
				nodeEle.appendChild(ele);
			}
			root.appendChild(nodeEle);
		}
		doc.appendChild(root);
		
		TransformerFactory tFactory =TransformerFactory.newInstance();		
		
		Transformer transformer;
		try {
			transformer = tFactory.newTransformer();
			
            // Indentation adds whitespace between elements, which read never sees because it
            // fetches elements by tag name.
            transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            	
            DOMSource  source = new DOMSource(doc);
            StreamResult  result = new StreamResult(cacheFile);
            transformer.transform(source, result);
            
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
}
