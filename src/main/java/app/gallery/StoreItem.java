/*
 * Holds one store image's name and file path in two final fields.
 */
package app.gallery;

public class StoreItem {
    public final String name;
    public final String path;

    public StoreItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

}
