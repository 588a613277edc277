public final class Counter {
    
    public int value;
    short whiteFlag = 0;
    short blackFlag = 0;
    
    /**
     * Exactly one of whiteFlag and blackFlag becomes 1, marking the counted side.
     */
    public Counter(int initialValue, boolean countedIsWhite) {
        value = initialValue;
        if(countedIsWhite)
            whiteFlag = 1;
        else
            blackFlag = 1;
    }
}
