/*
 * Holds a title, a description and a flag, of which only the description has a getter; toString
 * joins all three with spaces.
 */
package com.lanretro.aquasmart.model;

/**
 * One row of a title/description list, e.g. a registered phone.
 */
public class ActionFeedbackModel {

    private String title;
    private String titledescription;
    private boolean flag;

    public ActionFeedbackModel(String title, String titledescription, boolean flag) {
        this.title = title;
        this.titledescription = titledescription;
        this.flag = flag;
    }

    public String getTitledescription() {
        return titledescription;
    }

    @Override
    public String toString() {
        // For example ("A", "B", true) gives "A B true".
        return title + " " + titledescription + " " + flag;
    }
}
