package com.miretia.nativev3.ui;

/** The appearance choices, in the order the settings page lists them. */
public enum ThemeMode {
    SYSTEM("跟随系统"), LIGHT("浅色"), DARK("深色");

    public final String label;

    ThemeMode(String label) { this.label = label; }
}
