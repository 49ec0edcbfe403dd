package app.core;

public enum AppFlavor {
    MelteMexPassive,
    MelteMexPlus,
    MelteMexPlusDebug;

    /**
     * Both Plus flavors share one product name; every other flavor gives meltemex.
     */
    public String getProductName() {
        switch (this) {
            case MelteMexPlus:
            case MelteMexPlusDebug:
                return "meltemexPlus";
            case MelteMexPassive:
            default:
                return "meltemex";
        }
    }

    /**
     * Every flavor runs on the same platform; the server tells the flavors apart by the product name.
     */
    public String getPlatformName() {
        return "Android";
    }

}
