/*
 * Lists network-mode choices; toString yields lower-case hyphenated names such as "3g-only", and
 * this enum declares no method that parses them back.
 */
package app.call.model;

public enum NetworkMode {
	Automatic,
	GprsOnly,
	GprsPreferred,
	_3GOnly,
	_3GPreferred,
	LteOnly,
	LtePreferred;

	@Override
	public String toString(){
		switch (this){
			case Automatic: return "automatic";
			case GprsOnly: return "gprs-only";
			case GprsPreferred: return "gprs-preferred";
			case _3GOnly: return "3g-only";
			case _3GPreferred: return "3g-preferred";
			case LteOnly: return "lte-only";
			case LtePreferred: return "lte-preferred";
		}
		return "";
	}
}
