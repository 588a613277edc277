/**
 * Measures wall-clock milliseconds elapsed since the object was created.
 */
public final class Timer {
    long startMillis;
    
    public Timer() {
        startMillis = System.currentTimeMillis();
    }
    
    public final long getElapsedMillis() {
        return System.currentTimeMillis() - startMillis;
    }
}
