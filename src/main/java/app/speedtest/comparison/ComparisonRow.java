/*
 * Holds one comparison list entry: a text label and its bar rating.
 */
package app.speedtest.comparison;

public class ComparisonRow
{
	public String label;
	public int rating; // Between 0 and 5
	
	public ComparisonRow( String label, int rating )
	{
		super();
		this.label = label;
		this.rating = rating;
	}
}
