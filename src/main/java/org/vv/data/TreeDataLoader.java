/*
 * Reads the category tree from the classpath resource /assets/voa_category.xml and parses the file
 * again on every call. Top-level catelog elements become FirstCategory objects, and their nested
 * category elements become SecondCategory lists. A single XPath lookup returns the fetch class
 * name that DownloadThread instantiates for an item's category. Parser errors are only printed,
 * not thrown.
 */
package org.vv.data;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.vv.vo.FirstCategory;
import org.vv.vo.SecondCategory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TreeDataLoader {
	/**
	 * Returns one FirstCategory per catelog element, in document order, built from its id, name
	 * and sort attributes. getAttribute returns an empty string for an absent attribute, so a
	 * missing or non-numeric id or sort makes Integer.parseInt throw NumberFormatException.
	 */
	public ArrayList<FirstCategory> readFirstCatelogData() {
		ArrayList<FirstCategory> list = new ArrayList<FirstCategory>();

		Document doc = null;

		// start parse the xml file.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			doc = db.parse(this.getClass().getResourceAsStream(
					"/assets/voa_category.xml"));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		/**
		 * 解析节点元素
		 * */
		NodeList nodes = doc.getElementsByTagName("catelog");

		for (int i = 0; i < nodes.getLength(); i++) {

			Element element = (Element) nodes.item(i);
			int id = Integer.parseInt(element.getAttribute("id"));
			String name = element.getAttribute("name");
			int sort = Integer.parseInt(element.getAttribute("sort"));

			list.add(new FirstCategory(id, name, sort));

		}

		return list;
	}

	
	/**
	 * Returns the fetchContentClass text of the category whose id child equals categoryId. For
	 * example, 42 builds root/catelog/category[id=42]/fetchContentClass. The first match wins, and
	 * with no match it returns null.
	 */
	public String getFetchContentClass(int categoryId) {
		Document doc = null;

		// start parse the xml file.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		Node node=null;
		try {
			db = dbf.newDocumentBuilder();
			doc = db.parse(this.getClass().getResourceAsStream(
					"/assets/voa_category.xml"));
			// use XPath to find the fetchContentClass of the category with the given id
			String xpathExpression="root/catelog/category[id="+categoryId+"]/fetchContentClass";
			XPathFactory xpf=XPathFactory.newInstance();
			XPath xpath=xpf.newXPath();
			 node=(Node)xpath.evaluate(xpathExpression, doc, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		// getTextContent returns all text inside the matched element, including any whitespace
		// around it in the XML.
		return node == null ? null : node.getTextContent();
	}

	/**
	 * Returns a list parallel to readFirstCatelogData: index i holds the categories of the i-th
	 * catelog element. This holds because both methods walk getElementsByTagName("catelog") in the
	 * same document order.
	 */
	public ArrayList<ArrayList<SecondCategory>> readSecondCatelogData() {
		ArrayList<ArrayList<SecondCategory>> list = new ArrayList<ArrayList<SecondCategory>>();

		Document doc = null;

		// start parse the xml file.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			doc = db.parse(this.getClass().getResourceAsStream(
					"/assets/voa_category.xml"));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		/**
		 * 解析节点元素
		 * */
		NodeList nodes = doc.getElementsByTagName("catelog");

		for (int i = 0; i < nodes.getLength(); i++) {

			Element element = (Element) nodes.item(i);

			ArrayList<SecondCategory> secondCategories = new ArrayList<SecondCategory>();

			// getElementsByTagName searches all descendants, so category elements nested at any
			// depth under this catelog are included.
			NodeList categoryNl = element.getElementsByTagName("category");

			for (int j = 0; j < categoryNl.getLength(); j++) {
				Element el = (Element) categoryNl.item(j);

				// Each category must contain every one of these child elements. item(0) takes the
				// first match; a missing element yields null and fails on getTextContent.
				int id = Integer.parseInt(el.getElementsByTagName("id").item(0)
						.getTextContent());
				String chName = el.getElementsByTagName("chName").item(0)
						.getTextContent();
				String enName = el.getElementsByTagName("enName").item(0)
						.getTextContent();
				String url = el.getElementsByTagName("url").item(0)
						.getTextContent();
				String logoName = el.getElementsByTagName("logoName").item(0)
						.getTextContent();
				String fetchCatelogClass = el
						.getElementsByTagName("fetchCatelogClass").item(0)
						.getTextContent();
				String fetchContentClass = el
						.getElementsByTagName("fetchContentClass").item(0)
						.getTextContent();
				String intentClass = el.getElementsByTagName("intentClass")
						.item(0).getTextContent();
				// Boolean.valueOf is true only for the text true in any letter case. Text such as
				// 1, yes, or true with spaces around it gives false.
				boolean hasSound = Boolean.valueOf(el.getElementsByTagName("hasSound").item(0).getTextContent());
				boolean hasTXT = Boolean.valueOf(el.getElementsByTagName("hasTXT").item(0).getTextContent());
				boolean hasTran = Boolean.valueOf(el.getElementsByTagName("hasTran").item(0).getTextContent());
				boolean hasLRC = Boolean.valueOf(el.getElementsByTagName("hasLRC").item(0).getTextContent());

				// The constructor takes hasLRC before hasTran, the reverse of the order they are
				// read above.
				secondCategories.add(new SecondCategory(id, enName, logoName,
						chName, url, hasSound,
						hasTXT,hasLRC,hasTran,
						fetchCatelogClass, fetchContentClass,intentClass));
			}

			list.add(secondCategories);
		}

		return list;
	}
}
