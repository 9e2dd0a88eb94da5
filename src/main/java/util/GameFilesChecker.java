package util;

import java.io.File;

import config.AppLinks;

public class GameFilesChecker {
    /**
     * The game folder exists and holds something.
     */
    public static boolean hasGameFiles() {
        String[] names = new File(AppLinks.gamePath).list();
        return names != null && names.length > 0;
    }
}
