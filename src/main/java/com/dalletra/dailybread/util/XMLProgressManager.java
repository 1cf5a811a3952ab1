/*
 * Saves and loads a list of completed reading days as an HTML page. write parses each "dd-MM-yyyy"
 * string, skips any that fail, and adds one "container" div per day, using the yyyyMMdd form as
 * the div id, then serializes the DOM to the given path. read parses such a file with Jsoup and
 * returns the div ids in document order. A round trip therefore hands back yyyyMMdd strings, not
 * the dd-MM-yyyy strings that write was given.
 */
package com.dalletra.dailybread.util;

import android.util.Log;

import com.dalletra.dailybread.DailyBreadApplication;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class XMLProgressManager {
  public final static String TAG = XMLProgressManager.class.getSimpleName();
  /**
   * Pattern for the div ids, which read returns and composeData passes to getTodayTitle as its
   * lookup key.
   */
  public static final String DB_DATE_FORMAT = "yyyyMMdd";
      
  /**
   * Embedded stylesheet whose selectors match the class names set by write and composeData:
   * heading, container, date, scripture and content.
   */
  private static final String STYLE_CONTENT =
        ".heading { "
        + "margin-bottom:30px; "
        + "margin-left:auto; "
        + "margin-right:auto; "
        + "width:60%; "
        + "}"
        + ".container { "
        + "margin-bottom:20px; "
        + "margin-left:auto; "
        + "margin-right:auto; "
        + "width:60%; "
        + "}"
        + ".date { "
        + "background-color:#F1F1F1; "
        + "padding:5px; "
        + "}"
        + ".scripture { "
        + "margin-top:10px; "
        + "margin-bottom:2px; "
        + "margin-left:10px; "
        + "margin-right:10px; "
        + "}"
        + ".content { "
        + "margin-left:10px; "
        + "margin-right:10px; "
        + "}";
  
  private final static String HTML = "html";
  private final static String HEAD = "head";
  private final static String BODY = "body";
  private final static String META = "meta";
  private final static String TITLE = "title";
  private final static String DIV = "div";
  private final static String STYLE = "style";
  private final static String TAG_ANCHOR = "a";
  private final static String H3 = "h3";
  
  private final static String ATTR_CLASS = "class";
  private final static String ATTR_ID = "id";
  private final static String ATTR_HREF = "href";
  
  /**
   * Expects a non-null list. Parser and transformer failures are only logged, so the caller cannot
   * tell whether the file was written.
   */
  public static void write(String path, List<String> itemList) {
    DocumentBuilder docBuilder;
    try {
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

      docBuilder = docFactory.newDocumentBuilder();

      // root elements
      Document doc = docBuilder.newDocument();
      Element root = doc.createElement(HTML);
      doc.appendChild(root);

      Element head = doc.createElement(HEAD);
      root.appendChild(head);
      
      Element meta = doc.createElement(META);
      meta.setAttribute("charset", "utf-8");
      head.appendChild(meta);

      Element title = doc.createElement(TITLE);
      Text titleContent = doc.createTextNode("每日讀經釋義進度");
      title.appendChild(titleContent);
      head.appendChild(title);

      Element style = doc.createElement(STYLE);
      Text styleContent = doc.createTextNode(STYLE_CONTENT);
      style.appendChild(styleContent);
      head.appendChild(style);

      Element body = doc.createElement(BODY);
      root.appendChild(body);
      
      Element h3 = doc.createElement(H3);
      h3.setAttribute(ATTR_CLASS, "heading");
      body.appendChild(h3);
      Text h3Content = doc.createTextNode("每日讀經釋義進度");
      h3.appendChild(h3Content);
          
      // ymdFormatter reads the input, intFormatter builds the id, and stringFormatter builds the
      // visible label using year, month and day characters.
      SimpleDateFormat stringFormatter = new SimpleDateFormat("yyyy年MM月dd日");
      SimpleDateFormat intFormatter = new SimpleDateFormat(DB_DATE_FORMAT);
      SimpleDateFormat ymdFormatter = new SimpleDateFormat("dd-MM-yyyy");
      Date date;
      for (int i=0; i < itemList.size(); i++) {
        try {
          // An entry that cannot be parsed is logged, and the loop moves on without adding a div
          // for it.
          date =  ymdFormatter.parse(itemList.get(i) );
        } catch (ParseException e) {
          Log.e(TAG, e.toString());
          continue;
        }
        
        // The scripture is passed as empty, so each entry gets an anchor with no text, and the
        // content line shows the completed mark.
        composeData(doc, body, intFormatter.format(date), stringFormatter.format(date), "", "✓ 已完成");
      }

      // write the content into xml file
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      // Serializes as XML with no declaration, so the saved file starts directly with the html
      // element.
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      
      DOMSource source = new DOMSource(doc);
      StreamResult result = new StreamResult(new File(path));
      
      // Writes to the file at path, replacing any content already there.
      transformer.transform(source, result);
      
      Log.d(TAG, "Write to file: " + path);
    } catch (ParserConfigurationException pce) {
      Log.d(TAG, "Exception to write: " + path);
      pce.printStackTrace();
    } catch (TransformerException tfe) {
      Log.d(TAG, "Exception to write: " + path);
      tfe.printStackTrace();
    }
  }

  /**
   * Returns an empty list rather than null. File.length() is 0 both for an empty file and for one
   * that does not exist, so both cases return before Jsoup runs.
   */
  public static List<String> read(String path) {
    List<String> itemList = new ArrayList<String>();
    
    Log.d(TAG, "Read file: " + path);

    File file = new File(path);
    try {
      if (file.length() == 0) {
        return itemList;
      }
      
      org.jsoup.nodes.Document doc = Jsoup.parse(file, "utf-8");
      // The whole class attribute must equal "container", so a div carrying extra classes is not
      // selected.
      Elements elements = doc.select("div[class=" + "container" + "]");
      // fall back to "note" divs when no "container" divs are present
      if (elements == null || elements.size() == 0) {
        elements = doc.select("div[class=" + "note" + "]");
      }
      
      // Ids are kept in document order, and duplicates are kept. A selected div with no id
      // attribute adds an empty string, since attr returns "" for a missing attribute.
      for (org.jsoup.nodes.Element element : elements) {
        Log.d(TAG, "id: " + element.attr("id"));
        itemList.add(element.attr("id"));
      }
    } catch (IOException e) {
      Log.e(TAG, "Exception to read: " + path);
      e.printStackTrace();
    }
    return itemList;
  }

  /**
   * Appends one entry under element: an outer container div with the given id, then date,
   * scripture and content child divs in that order.
   */
  private static void composeData(
      Document doc, 
      Element element, 
      String id,
      String date,
      String scripture, 
      String content) {
    
    Element div = doc.createElement(DIV);
    element.appendChild(div);
    div.setAttribute(ATTR_ID, id);
    div.setAttribute(ATTR_CLASS, "container");
    
    // The id is used both as the div id and as the key for the day's title, so the label reads
    // "title - date".
    String todayTitle = DailyBreadApplication.getInstance().getTodayTitle(id);
    Element divDate = doc.createElement(DIV);
    div.appendChild(divDate);
    divDate.setTextContent(todayTitle + " - " + date);
    divDate.setAttribute(ATTR_CLASS, "date");
    
    Element divScripture = doc.createElement(DIV);
    div.appendChild(divScripture);
    divScripture.setAttribute(ATTR_CLASS, "scripture");
    
    Element anchor = doc.createElement(TAG_ANCHOR);
    // The href comes from NotesXMLBibleLinkFormatter for the scripture text. write always passes
    // an empty scripture here.
    anchor.setAttribute(ATTR_HREF, NotesXMLBibleLinkFormatter.getLink(scripture));
    anchor.setTextContent(scripture);     
    divScripture.appendChild(anchor);
    
    Element divContent = doc.createElement(DIV);
    div.appendChild(divContent);
    divContent.setTextContent(content);
    divContent.setAttribute(ATTR_CLASS, "content");
  }
}
