/*
 * Builds the inputs for compiling pages from a file list and a ScreenSpec. The layout takes its
 * width, height, status bar height and bottom edge from the spec, while all four margins stay 0.
 * props starts empty and density is copied from the spec.
 */
package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;
import java.util.Arrays;

public class PageCompileParams {

    public ArrayList<String> files;
    public Page.Layout layout;
    public PropMap props;
    public float density;

    public PageCompileParams(String[] files, ScreenSpec screenSpec) {
        Page.Layout layout = new Page.Layout();
        layout.width = screenSpec.width;
        layout.height = screenSpec.height;
        layout.statusBarHeight = screenSpec.statusBarHeight;
        layout.edgeBottom = screenSpec.edgeBottom;

        // Copied into an ArrayList because Arrays.asList gives a fixed-size view that cannot grow;
        // a null files array throws NullPointerException.
        this.files = new ArrayList<String>(Arrays.asList(files));
        this.layout = layout;
        this.props = new PropMap();
        this.density = screenSpec.density;
    }

}
