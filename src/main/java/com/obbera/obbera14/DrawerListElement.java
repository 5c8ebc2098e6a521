/*
 * Mutable pair of an int icon resource id and a name string, set in the constructor and
 * replaceable through setters; nothing is derived from them.
 */
package com.obbera.obbera14;

public class DrawerListElement {
    private int iconResource;
    private String name;

    public DrawerListElement(int iconRes, String name) {
        this.iconResource = iconRes;
        this.name = name;
    }

    public void setIconResource(int icon) {
        this.iconResource = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconResource() {
        return iconResource;
    }

    public String getName() {
        return name;
    }
}
