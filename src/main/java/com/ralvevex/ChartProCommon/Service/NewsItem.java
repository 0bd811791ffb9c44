/*
 * Builds one news entry from an XML DOM node by copying the text of its title, link, description,
 * pubDate and guid children, and stores the source string it was given.
 */
package com.ralvevex.ChartProCommon.Service;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewsItem {
    private String source;
    private String title;
    private String description;
    private String link;
    private String guid;
    private String pubDate;

    public NewsItem(Node node, String source) {
        NodeList children = node.getChildNodes();

        this.source = source;

        // Only direct children are visited. Other names, including text nodes named #text, fall
        // through the switch, so a missing tag leaves its field null and a repeated tag overwrites
        // the earlier value.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            String name = child.getNodeName();

            switch (name) {
                case "title":
                    title = child.getTextContent();
                    break;
                case "link":
                    link = child.getTextContent();
                    break;
                case "description":
                    description = child.getTextContent();
                    break;
                case "pubDate":
                    pubDate = child.getTextContent();
                    break;
                case "guid":
                    guid = child.getTextContent();
                    break;
            }
        }
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

}
