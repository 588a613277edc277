/*
 * Prompts on the console for six opening-book parameters, then passes them with the input file and
 * output directory to OpeningBookBuilder, which builds the book. Work runs inside the constructor,
 * so creating the object starts the whole build.
 */
import java.util.Scanner;

//
// java wrapper for the opening book builder
//
public final class BookBuilder {
    
    public BookBuilder(String inputFile, String outputDirectory) {
        
        // These starting values satisfy Java's rule that locals be assigned before use after the
        // try block; a read failure exits the program, so the build only ever runs with the six
        // typed values.
        int evalThreshold = -50;
        int failRate = 5;
        int highPercScore  = 40;
        int minimumWins = 2;
        int minVariationLength = 24;
        int maxVariationLength = 40;
        
        System.out.println("---------------------\n"
                         + "Book builder for Alf.\n"
                         + "---------------------\n"
                         + "Please note that moves from drawn games are not included."
                         + "Press Ctrl-C to abort\n");
        
        try {
            Scanner scan = new Scanner(System.in);
            System.out.print("Evaluation threshold in centipawns (e.g. -50) >");
            evalThreshold = scan.nextInt();
            System.out.print("Maximum evaluation threshold failure rate in percent [0-100] (e.g. 50) >");
            failRate = scan.nextInt();
            System.out.print("Minimum score for a move in percent (e.g. 30) >");
            highPercScore = scan.nextInt();
            System.out.print("Minimum number of wins for a move (e.g. 2) >");
            minimumWins = scan.nextInt();
            System.out.print("Minimum variation length in ply (e.g. 24) >");
            minVariationLength = scan.nextInt();
            System.out.print("Maximum variation length in ply (e.g. 40) >");
            maxVariationLength = scan.nextInt();
        }
        catch(Exception e) {
            e.printStackTrace();
            // A non-integer entry makes nextInt throw, so the program prints the trace and stops
            // with status 0.
            System.exit(0);
        }
        
        OpeningBookBuilder builder = new OpeningBookBuilder(outputDirectory);
        // The threshold is typed in centipawns and handed over in pawns, so -50 becomes -0.5f. The
        // argument order differs from the prompt order, with the minimum score passed last.
        builder.setParameters(evalThreshold/100.0f, failRate, minimumWins, minVariationLength, maxVariationLength, highPercScore);
        builder.buildBook(inputFile);
    }
    
}
