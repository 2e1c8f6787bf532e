/*
 * Holds one place record read from the places node; Firebase fills the public fields by name. Its
 * id is used as the child key under geoPoints.
 */
package pl.obvidor.wpam.pastseeing.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.List;

// Properties in the database without a matching field are ignored
@IgnoreExtraProperties
public class Place implements Serializable {

    public String id;
    public String author;
    public String description;
    /**
     * Storage paths of newer photos, each resolved to a download URL for the details pager. The
     * list may be null or empty.
     */
    public List<String> fileNewPaths;
    /**
     * Storage path of the older photo, relative to the storage root.
     */
    public String filePath;
    public String name;
    public String url;
    public String user;
    public String year;

    public Place() {
        // Default constructor required for calls to DataSnapshot.getValue(Place.class)
    }

    /**
     * Sets every field directly, in the order the parameters are listed.
     */
    public Place(String id, String author, String description, List<String> fileNewPaths, String filePath, String name, String url, String user, String year) {
        this.id = id;
        this.author = author;
        this.description = description;
        this.fileNewPaths = fileNewPaths;
        this.filePath = filePath;
        this.name = name;
        this.url = url;
        this.user = user;
        this.year = year;
    }
}
