/*
 * Four style constants for chart lines: default, time, memory and throughput.
 */
package app.chart.format;

public enum ChartLineStyle {
    DEFAULT, TIME, MEMORY, THROUGHPUT
}
