/*
 * Saves a list of bookmarks as a styled HTML page and loads bookmarks back from such a page. write
 * builds the page as a DOM tree with a fixed head and heading, calls composeData once per item to
 * append a div block, then serializes the tree to the given path. Each block carries the item date
 * as a yyyyMMdd id and child divs classed date, scripture and content. read parses the file with
 * jsoup and rebuilds one BookmarkItem per block from those ids and class names. Both directions
 * must keep the same date pattern and class names, or a saved file reads back incomplete or fails
 * to parse.
 */
package com.dalletra.dailybread.util;

import android.util.Log;

import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.item.BookmarkItem;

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

public class XMLBookmarkManager {

    /**
     * Pattern for the block ids: four-digit year, two-digit month, two-digit day. write formats
     * dates with it and read parses the ids back with the same pattern.
     */
    public static final String DB_DATE_FORMAT = "yyyyMMdd";
    public static final String TAG = XMLBookmarkManager.class.getSimpleName();

    private static final String HTML = "html";
    private static final String HEAD = "head";
    private static final String META = "meta";
    private static final String TITLE = "title";
    private static final String STYLE = "style";
    /**
     * CSS embedded in the page head. Each selector names a class that write or composeData sets,
     * so renaming a class changes the styling, while read depends only on the class names
     * composeData writes.
     */
    private static final String STYLE_CONTENT = ".heading { margin-bottom:30px; margin-left:auto; margin-right:auto; width:60%; }"
                                                + ".container { margin-bottom:20px; margin-left:auto; margin-right:auto; width:60%; }"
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
     * Builds the whole page in memory and writes it in one transform, emitting items in list
     * order; an empty list yields a page with only the head and heading. Only parser-configuration
     * and transformer failures are caught; they are logged and the method returns normally, and
     * any other exception reaches the caller.
     */
    public static void write(String file_path, List<BookmarkItem> items) {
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
            title.appendChild(root.createTextNode("每日讀經釋義書籤"));
            head.appendChild(title);

            Element style = root.createElement(STYLE);
            style.appendChild(root.createTextNode(STYLE_CONTENT));
            head.appendChild(style);

            Element body = root.createElement(BODY);
            html.appendChild(body);

            Element heading = root.createElement(H3);
            heading.setAttribute(ATTR_CLASS, "heading");
            body.appendChild(heading);
            heading.appendChild(root.createTextNode("每日讀經釋義書籤"));

            // Turns each date into the block id that read later parses with the same pattern.
            SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);
            for (BookmarkItem item : items) {
                Log.d(TAG, item.print());
                // Passes the block id, the display date, the bookmark's book as the scripture text
                // and a fixed label as the content line.
                composeData(root, body, sdf.format(item.date),
                            DateString.displayInChineseWithWeekday(item.date),
                            item.book, " \uD83D\uDD16 書籤"
                );
            }

            /** write to xml file **/
            DOMSource domSource = new DOMSource(root);

            // The xml output method with the declaration omitted makes the file begin directly at
            // the html element, with no XML prolog.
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
     * File.length reports 0 for both. An IOException or a ParseException on a block id stops the
     * loop and is logged, and the items gathered before that point are still returned.
     */
    public static List<BookmarkItem> read(String file_path) {
        List<BookmarkItem> items = new ArrayList<BookmarkItem>();

        SimpleDateFormat format = new SimpleDateFormat(DB_DATE_FORMAT);

        Log.d(TAG, "Read file: " + file_path);

        File inputFile = new File(file_path);

        try {
            if (inputFile.length() == 0) return items;

            org.jsoup.nodes.Document document =  Jsoup.parse(inputFile, "utf-8");

            // Blocks classed container, as composeData writes them, win whenever any exist; note
            // blocks are used only when there are none, so one page is never read as a mix of the
            // two.
            Elements elements = document.select("div[class=container]");
            // fall back to div.note blocks
            if (elements == null || elements.size() == 0) {
                elements = document.select("div[class=note]");
            }

            for (org.jsoup.nodes.Element element : elements) {
                BookmarkItem item = new BookmarkItem();
                Log.d(TAG, "id: " + element.attr("id"));
                item.color = 0;
                // The id must match the yyyyMMdd pattern; an empty or malformed id throws
                // ParseException and ends the whole read.
                item.date = format.parse(element.attr("id"));

                Elements date_title = element.getElementsByAttributeValue("class", "date");
                if (date_title != null && date_title.first() != null) {
                    Log.d(TAG, "date: " + date_title.first().text());
                    // The date div holds "title - display date" as composeData writes it, so the
                    // text before the first hyphen, trimmed, gives back the title: for "A - B"
                    // that is "A". A title that itself contains a hyphen is cut at that hyphen.
                    String passage_date = date_title.first().text().split("-")[0];
                    if (passage_date != null) item.title = passage_date.trim();
                }

                Elements verses = element.getElementsByAttributeValue("class", "scripture");
                if (verses != null && verses.first() != null) {
                    Log.d(TAG, "scripture: " + verses.first().text());
                    // Both verse and book take the scripture text, which is the link text
                    // composeData wrote from the book field.
                    item.verse = verses.first().text();
                    item.book = verses.first().text();
                }

                items.add(item);
            }

        } catch (IOException ie) {
            Log.e(TAG, "Exception to read: " + file_path);
            ie.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
            Log.e(TAG, ex.toString());
        }

        return items;
    }

    /**
     * Appends one block to body: a div with the given id and class container, holding a date line,
     * a scripture line with a link and a content line, in that order. The id is also passed to
     * DailyBreadApplication.getTodayTitle, and the result is placed before the display date.
     */
    private static void composeData(Document root, Element body, String id, String date, String name, String title) {
        Element container = root.createElement(DIV);
        body.appendChild(container);
        container.setAttribute(ATTR_ID, id);
        container.setAttribute(ATTR_CLASS, "container");

        String block_title = DailyBreadApplication.getInstance().getTodayTitle(id);

        Element head_date = root.createElement(DIV);
        container.appendChild(head_date);
        head_date.setTextContent(block_title + " - " + date);
        head_date.setAttribute(ATTR_CLASS, "date");

        Element head_verse = root.createElement(DIV);
        container.appendChild(head_verse);
        head_verse.setAttribute(ATTR_CLASS, "scripture");
        Log.d(TAG, "scripture:" + name);
        Element link = root.createElement(A);
        // The href is set only when name is non-null and splitting on the digits 1 to 9 gives more
        // than one piece, which needs some character other than 1 to 9 after such a digit. "John
        // 3:16" gives three pieces and gets a link. "John" or "John 3" give one piece and get
        // none, because trailing empty pieces are dropped.
        if (name != null && name.split("[1-9]").length > 1) {
            link.setAttribute(ATTR_HREF, NotesXMLBibleLinkFormatter.getLink(name));
        }
        // Without an href the anchor still shows the name as plain text.
        link.setTextContent(name);
        head_verse.appendChild(link);

        Element head_title = root.createElement(DIV);
        container.appendChild(head_title);
        head_title.setTextContent(title);
        head_title.setAttribute(ATTR_CLASS, "content");
    }
}
