package VNPObjects;

/**
 * A newspaper heading, known by the directory of its editions.
 */
public class Testata {

    private final String directory;

    public Testata(String directory) {
        this.directory = directory;
    }

    /**
     * @return a heading holding only its directory, the key to find the stored one
     */
    public static Testata getWrappedTestata(String directory) {
        return new Testata(directory);
    }

    public String getDirectory() {
        return directory;
    }
}
