/*
 * Lists every card type with a numeric id from 1 to 28 and a type name that, for each constant,
 * equals the constant's own identifier. Ids map back to constants through a static lookup table
 * filled when the enum loads. Names map back through a linear scan compared against toString. Both
 * lookups throw IllegalStateException on unknown input rather than returning null, so callers must
 * pass only values these constants produced.
 */
package ch.dorlevan.meltemex.wall.logic;

import java.util.HashMap;
import java.util.Map;

public enum CardType {
	BatteryDrainage(1, "BatteryDrainage"),
	LowStorage(2, "LowStorage"),
	MonthlyDataUsage(3, "MonthlyDataUsage"),
	WeeklyDataUsage(4, "WeeklyDataUsage"),
	ConfigureDataPlan(5, "ConfigureDataPlan"),
	SuggestSpeedTest(6, "SuggestSpeedTest"),
	DataPlanInformation(7, "DataPlanInformation"),
	PdpDrop(8, "PdpDrop"),
	PdpFail(9, "PdpFail"),
	CallDrop(10, "CallDrop"),
	CallFail(11, "CallFail"),
	DataPlanAlert(12, "DataPlanAlert"),
	SuggestConnectivityTestNoConnectivity(13, "SuggestConnectivityTestNoConnectivity"),
	SuggestSpeedTest4G(14, "SuggestSpeedTest4G"),
	High2GUsage(15, "High2GUsage"),
	High4GUsage(16, "High4GUsage"),
	MonthlyMostUsedApp(17, "MonthlyMostUsedApp"),
	WeeklyMostUsedApp(18, "WeeklyMostUsedApp"),
	HighBackgroundTraffic(19, "HighBackgroundTraffic"),
	AllCardsDisabled(20, "AllCardsDisabled"),
	RemoveUnwantedCards(21, "RemoveUnwantedCards"),
	DataPlanThreshold(22, "DataPlanThreshold"),
	DontShowCardsAgain(23, "DontShowCardsAgain"),
	DorteTorInstalled(24, "DorteTorInstalled"),
	NoConnectivity(25, "NoConnectivity"),
	Survey(26, "Survey"),
	PredictDataPlanUsage(27, "PredictDataPlanUsage"),
	AutoAppUpdates(28, "AutoAppUpdates");

	public final int value;
	public final String typeName;
	/**
	 * Keyed by value and built once in the static block; ids 1..28 are unique, so each id maps to
	 * exactly one constant.
	 */
	public static final Map<Integer,CardType> byValue = new HashMap<Integer,CardType>();
	
	static {
		for (CardType cardType : CardType.values()) {
			byValue.put(cardType.getValue(), cardType);
		}
	}
	
	private CardType(int value, String typeName) {
	    this.value = value;
	    this.typeName = typeName;
	  }

	  public int getValue() {
	    return value;
	  }
	  
	  /**
	   * For example, fromInt(20) returns AllCardsDisabled, while fromInt(0) or fromInt(29) throws.
	   */
	  public static CardType fromInt(int value) {
		  CardType cardType = byValue.get(value);
		  if (cardType == null) {
			  throw new IllegalStateException("Unknown CardType value " + value);
		  }
		  return cardType;
	  }
	  
	  /**
	   * Matches against toString, which returns typeName, and the match is case-sensitive:
	   * fromString("PdpDrop") returns PdpDrop, but "pdpdrop" throws. A null or empty argument is
	   * rejected before the scan starts.
	   */
	  public static CardType fromString(String s) {
		  if (s == null || s.length() <= 0) {
			  throw new IllegalStateException("Param must contain a value");
		  }
		  
		  CardType[] names = CardType.values();
		  CardType cardType = null;
		  // The first equal name wins and the loop stops there. Since every typeName is distinct,
		  // at most one constant can match.
		  for (CardType ct : names) {
			  if (s.equals(ct.toString())) {
				  cardType = ct;
				  break;
			  }
		  }
		  
		  if (cardType == null) {
			  throw new IllegalStateException("Unknown CardType name " + s);
		  }
		  return cardType;
	  }
	  
	  @Override
	    public String toString() {
	        return typeName;
	    }
}
