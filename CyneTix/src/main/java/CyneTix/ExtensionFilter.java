package CyneTix;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files ending in one of the given suffixes.
 */
public class ExtensionFilter extends FileFilter {

    private String description;
    private String[] suffixes;

    public ExtensionFilter(String description, String[] suffixes) {
        this.description = description;
        this.suffixes = suffixes;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) return true;
        for (String suffix : suffixes) {
            if (f.getName().endsWith(suffix)) return true;
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
}
