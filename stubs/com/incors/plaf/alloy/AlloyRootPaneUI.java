// Stand-in for the Alloy look-and-feel's root pane UI (library not served): the plain Swing
// root pane UI.
package com.incors.plaf.alloy;

import javax.swing.plaf.basic.BasicRootPaneUI;

public class AlloyRootPaneUI extends BasicRootPaneUI {
}
