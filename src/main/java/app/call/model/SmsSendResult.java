/*
 * Lists the outcomes of an SMS send attempt and gives each one a readable label through toString.
 */
package app.call.model;

public enum SmsSendResult {
    Ok,
    GenericFailure,
    SmscDeliveryTimeout,
    RadioOff,
    NoCoverage,
    NoNtp,
    CancelledByUserWaitingSmscDelivery,
    StartingSend;

    @Override
    public String toString() {
        switch (this) {
            case Ok: return "Ok";
            case GenericFailure: return "Generic failure";
            case SmscDeliveryTimeout: return "SMSC delivery timeout";
            case RadioOff: return "Radio off";
            case NoCoverage: return "No coverage";
            case NoNtp: return "No Ntp";
            case CancelledByUserWaitingSmscDelivery: return "Cancelled by user waiting SMSC delivery";
            case StartingSend: return "Starting send";
        }
        // Every constant returns inside the switch; this line is here only because the compiler
        // does not treat a switch over an enum as exhaustive.
        return "";
    }
}
