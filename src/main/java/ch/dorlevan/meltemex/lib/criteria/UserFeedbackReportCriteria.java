/*
 * Plain mutable holder for a user feedback type and category, each reachable as a public field and
 * through a getter and setter and null until assigned.
 */
package ch.dorlevan.meltemex.lib.criteria;

import ch.dorlevan.meltemex.lib.Types;

public class UserFeedbackReportCriteria {

    public Types.UserFeedbackType type;
    public Types.UserFeedbackCategory category;

    public Types.UserFeedbackCategory getCategory() {
        return category;
    }

    public Types.UserFeedbackType getType() {
        return type;
    }

    public void setCategory(Types.UserFeedbackCategory category) {
        this.category = category;
    }

    public void setType(Types.UserFeedbackType type) {
        this.type = type;
    }

}
