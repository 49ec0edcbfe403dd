/*
 * Checked exception that carries only a message string.
 */
package ch.dorlevan.meltemex.core.heatmaps.coverage.global.bindata;

public class BinDataException extends Exception {

	public BinDataException(String msg)
	{
		super(msg);
	}
}
