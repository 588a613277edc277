/* A class for simple histograms */
public final class Histogram {

	int[] counts;
	float[] values;
	float min;
	private float max, range;
        float binWidth;
	int binCount, total = 0;
        
        public float upperBound = 2f;
        public float lowerBound = -2f;

	/* histogram with nbins equally wide bins between min and max */
	public Histogram(float minIn, float maxIn, int nbins) {

		min = minIn;
		max = maxIn;
		binCount = nbins;

		counts = new int[nbins];
		values = new float[nbins];
		range = max - min;
		binWidth = (range) / nbins;     
	}

	public final void add(float value) {

            // Out-of-range values are clamped into the end bins.
            if(value < min) value = min;
            else if(value > max) value = max;
            // Each value goes to the bin whose range holds it, and max itself to the last bin.
            // With min -2, max 2 and 5 bins, the value 0 goes to bin 2 and 1.9 to bin 4.
            counts[Math.min((int)((value - min) / range * binCount), binCount - 1)]++;
            total++;
	}

	@Override
	public final String toString() {

		StringBuilder sb = new StringBuilder(binCount * 20);
		float binFrom = min;

		for(int i = 0; i < binCount; i++) {

			sb.append(binFrom + binWidth / 2);
			sb.append(" % : ");
			// Shares are per thousand. With no values added, 0/0 gives NaN, which casts to 0.
			sb.append((int)((float)counts[i] / total * 1000f));
			sb.append("/1000\n");
			binFrom = binFrom + binWidth;
		}
		return sb.toString();
	}
}
