/*
 * Defines the fixed set of categories a card can belong to, each with a numeric id and a display
 * label. A static map built once when the enum loads lets callers turn a stored id back into a
 * constant with fromInt.
 */
package ch.dorlevan.meltemex.wall.logic;

import java.util.HashMap;
import java.util.Map;

/**
 * Card categories dictionary.
 */
public enum CardCategory {
	NotShowSettings(0, "Don't show in Settings"),
	GeneralSettings(1, "General Settings"),
	Data(2, "Data"),
	Network(3, "Network"),
	SpeedTest(4, "Speed Test"),
	ConnectivityTest(5, "Connectivity test"),
	Apps(6, "Apps"),
	Device(7, "Devices");

	public final int value;
	public final String label;
	/**
	 * Filled by the static block below with one entry per constant, keyed by value; ids are
	 * distinct, so no entry is overwritten.
	 */
	public static final Map<Integer,CardCategory> byValue = new HashMap<Integer,CardCategory>();
	
	static {
		for (CardCategory cardCategory : CardCategory.values()) {
			byValue.put(cardCategory.getValue(), cardCategory);
		}
	}
	
	private CardCategory(int value, String label) {
	    this.value = value;
	    this.label = label;
	  }

	  public int getValue() {
	    return value;
	  }
	  
	  /**
	   * Looks up the constant by id, for example fromInt(3) gives Network. Any id outside 0..7
	   * throws IllegalStateException instead of returning null.
	   */
	  public static CardCategory fromInt(int value) {
		  CardCategory cardCategory = byValue.get(value);
		  if (cardCategory == null) {
			  throw new IllegalStateException("Unknown CardCategory value " + value);
		  }
		  return cardCategory;
	  }
	  
	  /**
	   * Returns the label, so string concatenation and list adapters show "Devices" rather than
	   * the constant name Device.
	   */
	  @Override
	    public String toString() {
	        return label;
	    }
}
