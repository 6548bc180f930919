package app.helpers;

/**
 * All fields are final and set once in the constructor; a missing bold or italic file is "" rather
 * than null.
 */
public class FontItem {
    /**
     * One entry of the font list: its name, the font file, a preview image and the optional bold
     * and italic files ("" when absent).
     */
    public final String name;
    public final String link;
    public final String previewLink;
    public final String boldLink;
    public final String italicLink;

    public FontItem(String name, String link, String previewLink, String boldLink, String italicLink) {
        this.name = name;
        this.link = link;
        this.previewLink = previewLink;
        this.boldLink = boldLink;
        this.italicLink = italicLink;
    }

}
