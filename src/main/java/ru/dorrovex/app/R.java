package ru.dorrovex.app;

public final class R
{
    public static final class mipmap { public static final int ic_launcher = 2130903040; }
    public static final class drawable { public static final int app_icon = 2130837504; public static final int brand_mark = 2130837505; public static final int ic_reminder_notification = 2130837506; public static final int launcher_background = 2130837507; public static final int launcher_foreground = 2130837508; public static final int reminder_icon = 2130837509; }
    public static final class style { public static final int AppTheme = 2130968576; }
    public static final class attr {}
}
