public final class Counter {
    
    public int value;
    short wins = 0;
    short losses = 0;
    
    /**
     * Exactly one of wins and losses becomes 1, counting the first game.
     */
    public Counter(int initialValue, boolean won) {
        value = initialValue;
        if(won)
            wins = 1;
        else
            losses = 1;
    }
}
