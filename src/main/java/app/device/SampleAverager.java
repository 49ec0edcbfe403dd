/*
 * Keeps a small table of level and weight samples for one radio source and returns the weight sum
 * divided by the level sum. Switching to another source resets the table.
 */
package app.device;

import app.call.model.RadioTech;

public class SampleAverager {
    public class Sample {
        public int level;
        public int weight;
    }

    public Sample[] samples;
    public RadioTech lastSource = null;
    public int index = 0;

    /**
     * Every slot starts as level 1, weight 0, so an unwritten slot adds 1 to the level sum and
     * nothing to the weight sum.
     */
    public SampleAverager(int size) {
        samples = new Sample[size];
        for (int i=0; i<size; ++i) {
            Sample s = new Sample();
            s.level = 1;
            s.weight = 0;
            samples[i] = s;
        }
    }

    public Integer addSample(RadioTech source, int level, int weight) {
        // Sources are compared by reference. A different source resets all slots before the new
        // sample is written.
        if (source != lastSource) {
            lastSource = source;
            for (Sample s : samples) {
                s.level = 1;
                s.weight = 0;
            }
        }
        samples[index].level = level;
        samples[index].weight = weight;
        // The write position wraps modulo 3, cycling through 0, 1, 2.
        index = (index+1) % 3;

        // only calc full averages
        if (level != 1) {
            return null;
        }
        int levelSum = 0;
        int weightSum = 0;
        for (Sample s : samples) {
            levelSum += s.level;
            weightSum += s.weight;
        }
        // Integer division truncates. Example with three slots after a reset: addSample(src, 1,
        // 30) gives levelSum 3 and weightSum 30, so it returns 10. Levels summing to zero throw
        // ArithmeticException here.
        int avg = weightSum / levelSum;
        return avg;
    }
}
