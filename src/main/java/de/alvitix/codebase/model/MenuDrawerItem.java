package de.alvitix.codebase.model;

/**
 * Ein anklickbarer Eintrag im Menü (Drawer). Das Tag bestimmt, was beim Anklicken passiert: der
 * einfache Klassenname eines Fragments oder ein Aktionsname wie "SEND_FEEDBACK".
 */
public class MenuDrawerItem {

    private String title;
    private String tag;

    public MenuDrawerItem(String title, String tag) {
        this.title = title;
        this.tag = tag;
    }

    /**
     * @return Der angezeigte Text des Eintrags
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return Das Tag des Eintrags (Fragment-Klassenname oder Aktionsname)
     */
    public String getTag() {
        return tag;
    }
}
