/*
 * Writes a styled HTML page and reads note entries back from pages of that layout. write assembles
 * a DOM tree with a head holding a charset meta, a fixed title and CSS, and a body holding a
 * heading, then serializes it to the given path. read parses a file with jsoup, takes the blocks
 * classed container or else note, and builds one NoteItem per block. Each NoteItem gets its date
 * from the block's yyyyMMdd id, its text from the content div and its verse from the scripture
 * div.
 */
package com.dalletra.dailybread.util;

import android.util.Log;

import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.item.MedNoteItem;
import com.dalletra.dailybread.item.NoteItem;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class XMLMedationManager {

    /**
     * Pattern for block ids: four-digit year, two-digit month, two-digit day. read parses each id
     * with it, so the ids in a file must follow it exactly.
     */
    public static final String DB_DATE_FORMAT = "yyyyMMdd";
    public static final String TAG = XMLMedationManager.class.getSimpleName();

    private static final String HTML = "html";
    private static final String HEAD = "head";
    private static final String META = "meta";
    private static final String TITLE = "title";
    private static final String STYLE = "style";
    /**
     * CSS placed in the page head; the .note rule targets blocks classed note, which is one of the
     * two block classes read accepts.
     */
    private static final String STYLE_CONTENT = ".heading { margin-bottom:30px; margin-left:auto; margin-right:auto; width:60%; }"
                                                + ".note { margin-bottom:20px; margin-left:auto; margin-right:auto; width:60%; }"
                                                + ".date { background-color:#F1F1F1; padding:5px; }"
                                                + ".scripture { margin-top:10px; margin-bottom:2px; margin-left:10px; margin-right:10px; }"
                                                + ".content { margin-left:10px; margin-right:10px; }";
    private static final String BODY = "body";
    private static final String H3 = "h3";
    private static final String ATTR_CLASS = "class";
    private static final String DIV = "div";
    private static final String ATTR_ID = "id";
    private static final String A = "a";
    private static final String ATTR_HREF = "href";

    /**
     * Builds the tree in memory and writes it in a single transform. Only parser-configuration and
     * transformer failures are caught; they are logged and the method returns normally, and any
     * other exception reaches the caller.
     */
    public static void write(String file_path, List<MedNoteItem> items) {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            Document root = documentBuilder.newDocument();

            // The html element is the document element, and head and body both hang from it, so
            // every later node must be appended below one of them.
            Element html = root.createElement(HTML);
            root.appendChild(html);

            Element head = root.createElement(HEAD);
            html.appendChild(head);

            Element meta = root.createElement(META);
            meta.setAttribute("charset", "utf-8");
            head.appendChild(meta);

            Element title = root.createElement(TITLE);
            title.appendChild(root.createTextNode("每日讀經釋義靈思短箋"));
            head.appendChild(title);

            Element style = root.createElement(STYLE);
            style.appendChild(root.createTextNode(STYLE_CONTENT));
            head.appendChild(style);

            Element body = root.createElement(BODY);
            html.appendChild(body);

            Element heading = root.createElement(H3);
            heading.setAttribute(ATTR_CLASS, "heading");
            body.appendChild(heading);
            heading.appendChild(root.createTextNode("每日讀經釋義靈思短箋"));

            SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);

            /** write to xml file **/
            DOMSource domSource = new DOMSource(root);

            // The xml output method with the declaration omitted makes the file begin at the html
            // element rather than at an XML prolog.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StreamResult streamResult = new StreamResult(new File(file_path));
            transformer.transform(domSource, streamResult);
            Log.d(TAG, "Write to file: " + file_path);

        } catch (ParserConfigurationException pce) {
            Log.d(TAG, "Exception to write: " + file_path);
            pce.printStackTrace();

        } catch (TransformerException tfe) {
            Log.d(TAG, "Exception to write: " + file_path);
            tfe.printStackTrace();
        }
    }


    /**
     * Returns a new list that is empty when the file is missing or zero bytes long, as File.length
     * gives 0 for both. Each block yields one NoteItem with color 0. An IOException or a
     * ParseException stops the loop and is printed, and the items already gathered are returned.
     */
    public static List<NoteItem> read(String file_path) {
        List<NoteItem> items = new ArrayList<NoteItem>();

        SimpleDateFormat format = new SimpleDateFormat(DB_DATE_FORMAT);

        Log.d(TAG, "Read file: " + file_path);

        File inputFile = new File(file_path);

        try {
            if (inputFile.length() == 0) return items;

            org.jsoup.nodes.Document document =  Jsoup.parse(inputFile, "utf-8");

            // Blocks classed container are taken whenever any exist; note blocks are considered
            // only when there are none, so one page is never read as a mix of the two.
            Elements elements = document.select("div[class=container]");
            // fall back to div.note blocks
            if (elements == null || elements.size() == 0) {
                elements = document.select("div[class=note]");
            }

            for (org.jsoup.nodes.Element element : elements) {
                NoteItem item = new NoteItem();
                Log.d(TAG, "id: " + element.attr("id"));
                item.color = 0;
                // The block id must be an eight-digit yyyyMMdd date; a missing or malformed id
                // throws ParseException and ends the read.
                item.date = format.parse(element.attr("id"));

                // Only the first content div of a block is used. text() joins its text with
                // whitespace collapsed, so line breaks inside a note come back as single spaces.
                Elements content = element.getElementsByAttributeValue("class", "content");
                if (content != null && content.first() != null) {
                    Log.d(TAG, "content: " + content.first().text());
                    item.text = content.first().text();
                }

                // The scripture div holds the reference as link text, so its text is the reference
                // without the href. A block with no such div leaves verse as NoteItem sets it.
                Elements verses = element.getElementsByAttributeValue("class", "scripture");
                if (verses != null && verses.first() != null) {
                    Log.d(TAG, "scripture: " + verses.first().text());
                    item.verse = verses.first().text();
                }

                items.add(item);
            }

        } catch (IOException ie) {
            Log.d(TAG, "Exception to read: " + file_path);
            ie.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return items;
    }

    private static void composeData(Document root, Element body, String id, String date, String name, String title) {
        Element container = root.createElement(DIV);
        body.appendChild(container);
        container.setAttribute(ATTR_ID, id);
        container.setAttribute(ATTR_CLASS, "note");

        String block_title = DailyBreadApplication.getInstance().getTodayTitle(id);

        Element head_date = root.createElement(DIV);
        container.appendChild(head_date);
        head_date.setTextContent(block_title + " - " + date);
        head_date.setAttribute(ATTR_CLASS, "date");

        Element head_verse = root.createElement(DIV);
        container.appendChild(head_verse);
        head_verse.setAttribute(ATTR_CLASS, "scripture");
        Element link = root.createElement(A);
        link.setAttribute(ATTR_HREF, NotesXMLBibleLinkFormatter.getLink(name));
        link.setTextContent(name);
        head_verse.appendChild(link);

        Element head_title = root.createElement(DIV);
        container.appendChild(head_title);
        head_title.setTextContent(title);
        head_title.setAttribute(ATTR_CLASS, "content");
    }
}
