/*
 * Serializable model of the template catalogue: a named category holds template items, each item
 * holds presets, and each preset holds a list of width and height sizes. Because all of these are
 * Serializable, a whole item can be written to the cache file and passed in intents.
 */
package app.template;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class TemplateCategory implements Serializable {
    public final String name;
    public final List<TemplateItem> sets;

    public TemplateCategory(String name, List<TemplateItem> sets) {
        this.name = name;
        this.sets = sets;
    }

    public static class TemplateItem implements Serializable {
        public final String title, subtitle, thumbnail;
        public final List<TemplatePreset> items;
        /**
         * The order of these constants matters, because a preset chooses its kind by index into
         * this list.
         */
        public enum ItemKind { BACKGROUND, LAYER, PERSON, STICKER, FILTER, FONT }
        public TemplateItem(String title, String subtitle, String thumbnail, long timestamp, List<TemplatePreset> items) {
            this.title = title;
            this.subtitle = subtitle;
            this.thumbnail = thumbnail;
            this.items = items;
            Math.abs(timestamp - (new Date()).getTime());
        }
        public static class TemplatePreset implements Serializable  {
            public final ItemKind type;
            /**
             * path is the one field that can change: it starts as a remote link and
             * TemplateDownloader replaces it with the local file path after a download.
             */
            public String path;
            public final List<TemplatePosition> sizes;
            public TemplatePreset(String path, int type, List<TemplatePosition> sizes) {
                this.path = path;
                // The int is used as an index: 0 gives BACKGROUND and 5 gives FONT, and any other
                // value throws ArrayIndexOutOfBoundsException.
                this.type = ItemKind.values()[type];
                this.sizes = sizes;
            }
        }
    }

    public static class TemplatePosition implements Serializable {
        public final float width, height;
        public TemplatePosition(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }
}
