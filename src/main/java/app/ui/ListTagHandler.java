/*
 * Html.TagHandler that adds markers for li tags: a newline, tab and bullet inside a ul, or a
 * newline, tab and running number inside an ol, with numbering restarting at 1 at each opening ol.
 */
package app.ui;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {
    /**
     * Flips on every li call instead of reading opening, so open and close tags must arrive in
     * pairs.
     */
    boolean firstItem = true;
    String listType = null;
    int itemNumber = 1;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equals("ul")) {
            listType = "ul";
        } else if (tag.equals("ol")) {
            listType = "ol";
            if (opening) {
                itemNumber = 1;
            }
        }

        // Each li tag is reported twice (open and close); only every other call adds a marker.
        if (tag.equals("li")) {
            if ("ul".equals(listType)) {
                if (firstItem) {
                    output.append("\n\t\u2022");
                    firstItem = false;
                } else {
                    firstItem = true;
                }


            } else {
                if (firstItem) {
                    output.append("\n\t" + itemNumber + ". ");
                    firstItem = false;
                    itemNumber++;
                } else {
                    firstItem = true;
                }
            }
        }

    }
}
