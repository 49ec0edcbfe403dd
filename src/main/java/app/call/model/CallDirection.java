/*
 * Converts call directions to and from integer codes (1 is Moc, 2 is Mtc) and gives upper-case
 * display names.
 */
package app.call.model;

public enum CallDirection {
	Moc,
	Mtc;

    /**
     * A null value maps to null, but an unknown code such as 3 throws IllegalStateException.
     */
    public static CallDirection fromValue(Integer value){
    	if (value == null) return null;
    	int integerValue = value;
    	switch (integerValue){
		    case 1: return Moc;
		    case 2: return Mtc;
    	}
    	throw new IllegalStateException("Unknown CallDirection parcel value " + integerValue);
    }

    public static int toValue(CallDirection callDirection){

	    switch (callDirection){
		    case Moc: return 1;
		    case Mtc: return 2;
	    }
	    return 99;
    }

	@Override
	public String toString(){
		switch (this){
			case Moc: return "MOC";
			case Mtc: return "MTC";
		}
		return "";
	}
}
