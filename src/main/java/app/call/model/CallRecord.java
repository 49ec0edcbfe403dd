/*
 * Carries call data in public fields with no behaviour; every field is a boxed type, so any of
 * them can be null.
 */
package app.call.model;

public class CallRecord {
    public Integer startCode;
    public Integer endCode;
    public String startText;
    public String endText;
    public Integer kind;
    public String labelText;
    public String noteText;
    public Integer flags;
    public Integer extra;
}
