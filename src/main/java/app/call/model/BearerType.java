/*
 * Maps code 0 to Mobile and 1 to Wifi; any other code yields null.
 */
package app.call.model;

public enum BearerType {
	Mobile,
	Wifi;

    public static BearerType fromValue(Integer value){
    	int integerValue = value;
    	switch (integerValue){
		    case 0: return Mobile;
		    case 1: return Wifi;
    	}
    	return null;
    }
}
