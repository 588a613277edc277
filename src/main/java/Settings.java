/*
 * Holds the engine's option values with built-in defaults, and the constructor overrides them from
 * ./settings.ini. Each line of the form key=value is matched by its key prefix, and lines with no
 * matching prefix are ignored. Any error prints a notice and stops reading. Values parsed before
 * the error stay set, and the rest keep their defaults.
 */
import java.io.BufferedReader;
import java.io.FileReader;

/* controls default settings for the alf engine */
public final class Settings {

    
    /**
     * Measured in items, not bytes.
     */
    public int hashSize = 300000; //in items
    public float contempt = 0.75f; // value expected for a draw
    public boolean postThinking = true;
    public boolean useBook = true;
    public boolean useNullMove = true;
    public boolean useFutility = true;
    public boolean useExtFutility = true;
    public boolean useLmr = true;
    public boolean usePvs = true;
    public String bookFile = "book107";
    
    public boolean resign = false;
    /**
     * Kept as read from the file; nothing in this class relates it to resign.
     */
    public float resignValue = 9f;
    
    public boolean valuesAbsolute = false;

    public Settings() {
        
        // try-with-resources closes the reader however the loop ends. A missing file also lands in
        // the catch below.
        try (BufferedReader br = new BufferedReader(new FileReader("./settings.ini"))) {

            String l = br.readLine();
            while(l != null) {

                // Keys are case-sensitive, as in "hashsize=". A line such as "key=" has no second
                // element after split, so it throws and ends reading. Only the text between the
                // first and second '=' is used.
                if(l.startsWith("hashsize="))
                    hashSize = Integer.parseInt(l.split("=")[1].trim());
                else if(l.startsWith("contempt="))
                    contempt = Float.parseFloat(l.split("=")[1].trim());
                else if(l.startsWith("useNullMove="))
                    useNullMove = Boolean.parseBoolean(l.split("=")[1].trim());
                else if(l.startsWith("useBook="))
                    useBook = Boolean.parseBoolean(l.split("=")[1].trim());
                else if(l.startsWith("postThinking="))
                    postThinking = Boolean.parseBoolean(l.split("=")[1].trim());
                else if(l.startsWith("bookFile="))
                    bookFile = l.split("=")[1].trim();
                else if(l.startsWith("useFutility="))
                    useFutility = Boolean.parseBoolean(l.split("=")[1].trim());
                else if(l.startsWith("useExtFutility="))
                    useExtFutility = Boolean.parseBoolean(l.split("=")[1].trim());
                else if(l.startsWith("useLMR="))
                    useLmr = Boolean.parseBoolean(l.split("=")[1].trim());    
                else if(l.startsWith("usePVS="))
                    usePvs = Boolean.parseBoolean(l.split("=")[1].trim());
                else if(l.startsWith("resign="))
                    resign = Boolean.parseBoolean(l.split("=")[1].trim());
                else if(l.startsWith("resignVal="))
                    resignValue = Float.parseFloat(l.split("=")[1].trim());
                else if(l.startsWith("valuesAbsolute="))
                    valuesAbsolute = Boolean.parseBoolean(l.split("=")[1].trim());

                l = br.readLine();
            }
        }
        catch(Exception e) {System.out.println("Error in settings file. Please correct or delete file to use standard values."); e.printStackTrace();}
    }
}
