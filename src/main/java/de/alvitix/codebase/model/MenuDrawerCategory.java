package de.alvitix.codebase.model;

/**
 * Eine Überschrift im Menü (Drawer), die mehrere Einträge gruppiert. Sie ist nicht anklickbar.
 */
public class MenuDrawerCategory {

    private String title;

    public MenuDrawerCategory(String title) {
        this.title = title;
    }

    /**
     * @return Der angezeigte Text der Überschrift
     */
    public String getTitle() {
        return title;
    }
}
