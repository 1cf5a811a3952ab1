/*
 * Saves a list of notes as a styled HTML page and loads notes back from it. write builds a DOM
 * tree with a fixed head and heading, calls composeData once per note to append a block classed
 * note, and serializes the tree to the path. Each block carries the note date as a yyyyMMdd id and
 * child divs classed date, scripture and content. read parses the file with jsoup, finds those
 * blocks and rebuilds a NoteItem from the id, the content text and the scripture text. The class
 * names and the date pattern shared by composeData and read are what let a saved list load back.
 */
package com.dalletra.dailybread.util;

import android.util.Log;

import com.dalletra.dailybread.DailyBreadApplication;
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

public class XMLNotesManager {

    /**
     * Pattern for block ids: four-digit year, two-digit month, two-digit day. write formats each
     * note date with it and read parses the id back with the same pattern.
     */
    public static final String DB_DATE_FORMAT = "yyyyMMdd";
    public static final String TAG = XMLNotesManager.class.getSimpleName();

    private static final String HTML = "html";
    private static final String HEAD = "head";
    private static final String META = "meta";
    private static final String TITLE = "title";
    private static final String STYLE = "style";
    /**
     * CSS for the page head; .note matches the class composeData gives every block, and .date,
     * .scripture and .content match its three child divs.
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
     * Emits one block per note in list order; an empty list still produces a page with the head
     * and heading. Only parser-configuration and transformer failures are caught; they are logged
     * and the method returns normally, and any other exception reaches the caller.
     */
    public static void write(String file_path, List<NoteItem> items) {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            Document root = documentBuilder.newDocument();

            Element html = root.createElement(HTML);
            root.appendChild(html);

            Element head = root.createElement(HEAD);
            html.appendChild(head);

            Element meta = root.createElement(META);
            meta.setAttribute("charset", "utf-8");
            head.appendChild(meta);

            Element title = root.createElement(TITLE);
            title.appendChild(root.createTextNode("每日讀經釋義筆記"));
            head.appendChild(title);

            Element style = root.createElement(STYLE);
            style.appendChild(root.createTextNode(STYLE_CONTENT));
            head.appendChild(style);

            Element body = root.createElement(BODY);
            html.appendChild(body);

            Element heading = root.createElement(H3);
            heading.setAttribute(ATTR_CLASS, "heading");
            body.appendChild(heading);
            heading.appendChild(root.createTextNode("每日讀經釋義筆記"));

            SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);
            for (NoteItem item : items) {
                // Passes the yyyyMMdd id, the display date, the verse as the scripture text and
                // the note text as the content line.
                composeData(root, body, sdf.format(item.date),
                            DateString.displayInChineseWithWeekday(item.date),
                            item.verse, item.text
                );
            }

            /** write to xml file **/
            DOMSource domSource = new DOMSource(root);

            // The xml output method with the declaration omitted makes the file begin at the html
            // element, with no XML prolog.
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
     * Returns a new list that is empty when the file is missing or zero bytes long, since
     * File.length reports 0 for both. Each block yields one NoteItem with color 0. An IOException
     * or a ParseException stops the loop and is printed, and the items already gathered are still
     * returned.
     */
    public static List<NoteItem> read(String file_path) {
        List<NoteItem> items = new ArrayList<NoteItem>();

        SimpleDateFormat format = new SimpleDateFormat(DB_DATE_FORMAT);

        Log.d(TAG, "Read file: " + file_path);

        File inputFile = new File(file_path);

        try {
            if (inputFile.length() == 0) return items;

            org.jsoup.nodes.Document document =  Jsoup.parse(inputFile, "utf-8");

            // Pages written by this class have no container blocks, so their notes are found
            // through the note fallback. A page holding any container block is read from those
            // blocks alone.
            Elements elements = document.select("div[class=container]");
            // fall back to div.note blocks
            if (elements == null || elements.size() == 0) {
                elements = document.select("div[class=note]");
            }

            for (org.jsoup.nodes.Element element : elements) {
                NoteItem item = new NoteItem();
                Log.d(TAG, "id: " + element.attr("id"));
                item.color = 0;
                // Only the id carries the date back; the display date in the date div is not
                // parsed. An empty or malformed id throws ParseException and ends the read.
                item.date = format.parse(element.attr("id"));

                Elements content = element.getElementsByAttributeValue("class", "content");
                if (content != null && content.first() != null) {
                    Log.d(TAG, "content: " + content.first().text());
                    // wholeText() keeps the line breaks of a note through a write and read round trip.
                    item.text = content.first().wholeText();
                }

                Elements verses = element.getElementsByAttributeValue("class", "scripture");
                if (verses != null && verses.first() != null) {
                    Log.d(TAG, "scripture: " + verses.first().text());
                    // The scripture div holds the reference as the link text composeData wrote, so
                    // this recovers the verse without the href.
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

    /**
     * Appends one block to body: a div with the given id and class note, holding a date line, a
     * scripture line with a link and a content line, in that order. The id is also passed to
     * DailyBreadApplication.getTodayTitle, and the result is placed before the display date.
     */
    private static void composeData(Document root, Element body, String id, String date, String name, String title) {
        Element container = root.createElement(DIV);
        body.appendChild(container);
        container.setAttribute(ATTR_ID, id);
        container.setAttribute(ATTR_CLASS, "note");

        String block_title = DailyBreadApplication.getInstance().getTodayTitle(id);

        Element head_date = root.createElement(DIV);
        container.appendChild(head_date);
        // The line reads "title - display date" and is shown only; read takes the date from the id
        // instead.
        head_date.setTextContent(block_title + " - " + date);
        head_date.setAttribute(ATTR_CLASS, "date");

        Element head_verse = root.createElement(DIV);
        container.appendChild(head_verse);
        head_verse.setAttribute(ATTR_CLASS, "scripture");
        Element link = root.createElement(A);
        // Every note gets an href from NotesXMLBibleLinkFormatter.getLink, whatever its verse
        // text, and the verse itself is the visible link text.
        link.setAttribute(ATTR_HREF, NotesXMLBibleLinkFormatter.getLink(name));
        link.setTextContent(name);
        head_verse.appendChild(link);

        Element head_title = root.createElement(DIV);
        container.appendChild(head_title);
        // setTextContent stores the note as one text node with its line breaks, which read
        // recovers with wholeText.
        head_title.setTextContent(title);
        head_title.setAttribute(ATTR_CLASS, "content");
    }
}
