/*
 * Picks an icon for each row of the element tree from the DefaultDumpNode held in that row. The
 * default renderer first lays out the row, and then the icon is replaced based on the node's class
 * property. A web node that has no class property is matched on its nodeName instead. Rows that
 * match no known name keep viewIcon. All icons are passed in at construction, and the stored
 * dialog reference is not read here.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.dom.wrapper.DefaultDumpNode;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class ElementTreeCellRenderer extends DefaultTreeCellRenderer {

    /**
     * Icons by widget category: viewIcon is the fallback set on every row, and each other icon
     * replaces it when the class or nodeName matches its group.
     */
    final ImageIcon viewIcon;
    final ImageIcon genericIcon;
    final ImageIcon lableIcon;
    final ImageIcon buttonIcon;
    final ImageIcon textFieldIcon;
    final ImageIcon imageIcon;
    final ImageIcon webIcon;
    final ImageIcon switchIcon;
    final ImageIcon sliderIcon;
    final ImageIcon tableIcon;
    final ImageIcon linkIcon;
    final PropertiesDialog dialog;

    ElementTreeCellRenderer(PropertiesDialog dialog,
                            ImageIcon viewIcon,
                            ImageIcon genericIcon,
                            ImageIcon lableIcon,
                            ImageIcon buttonIcon,
                            ImageIcon textFieldIcon,
                            ImageIcon imageIcon,
                            ImageIcon webIcon,
                            ImageIcon switchIcon,
                            ImageIcon sliderIcon,
                            ImageIcon tableIcon,
                            ImageIcon linkIcon) {
        this.dialog = dialog;
        this.viewIcon = viewIcon;
        this.genericIcon = genericIcon;
        this.lableIcon = lableIcon;
        this.buttonIcon = buttonIcon;
        this.textFieldIcon = textFieldIcon;
        this.imageIcon = imageIcon;
        this.webIcon = webIcon;
        this.switchIcon = switchIcon;
        this.sliderIcon = sliderIcon;
        this.tableIcon = tableIcon;
        this.linkIcon = linkIcon;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        // The superclass sets text and selection colours on this same reused label and returns it,
        // so the setIcon calls below change the component that is returned.
        Component component = super.getTreeCellRendererComponent(tree,
                value, selected, expanded, leaf, row, hasFocus);

        // The tree model must hold DefaultMutableTreeNode values; any other node type throws
        // ClassCastException here.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        // The icon is reset to the fallback first because one renderer is reused for every row;
        // without this a row would inherit the previous row's icon.
        setIcon(viewIcon);
        if (node != null && node.getUserObject() instanceof DefaultDumpNode) {
            DefaultDumpNode dumpNode = (DefaultDumpNode) node.getUserObject();
            // A node with a class property is classified only by that name; the web branch below
            // is reached only when the property is absent.
            if (dumpNode.containsProperty("class")) {
                String clz = dumpNode.getPropertyValue("class");
                if (clz != null) {
                    // Names are compared exactly and case-sensitively, and the first matching
                    // branch wins; an unlisted name such as android.widget.LinearLayout keeps
                    // viewIcon.
                    if (clz.equals("View")) {
                        setIcon(genericIcon);
                    } else if (clz.equals("android.widget.TextView")
                            || (clz.startsWith("UI") && clz.endsWith("Label") || clz.startsWith("_UI") && clz.endsWith("Label"))
                            || (clz.equals("TextBlock"))) {
                        // Besides the exact TextView and TextBlock names, any name that starts
                        // with UI or _UI and ends with Label matches, e.g. UISearchLabel or
                        // _UIFooLabel, because && binds tighter than || inside the parentheses.
                        setIcon(lableIcon);
                    } else if (clz.equals("android.widget.Button") || clz.equals("UIButton")
                            || clz.equals("UIAButton") || clz.equals("UINavigationButtonView")
                            || clz.equals("UINavigationItemButtonView") || clz.equals("Button")) {
                        setIcon(buttonIcon);
                    } else if (clz.equals("android.widget.EditText")
                            || clz.equals("UITextField")
                            || clz.equals("UIATextField")
                            || clz.equals("UISearchBarTextField")
                            || clz.equals("UITextEditor")
                            || clz.equals("TextBox")) {
                        setIcon(textFieldIcon);
                    } else if (clz.equals("android.widget.ImageView")
                            || clz.equals("UIAImage") || clz.equals("UIImageView") || clz.equals("Image")) {
                        setIcon(imageIcon);
                    } else if (clz.equals("android.webkit.WebView")
                            || clz.equals("UIWebBrowserView")
                            || clz.equals("UIAWebView")
                            || clz.equals("org.chromium.content.browser.JellyBeanContentView")
                            || clz.equals("WebBrowser")
                            || clz.equals("WebView")) {
                        setIcon(webIcon);
                    } else if (clz.equals("android.widget.Switch") || clz.equals("UISwitch")
                            || clz.equals("UIASwitch") || clz.equals("ToggleSwitch")) {
                        setIcon(switchIcon);
                    } else if (clz.equals("android.widget.SeekBar") || clz.equals("UISlider")
                            || clz.equals("UIASlider") || clz.equals("UIProgressView") || clz.equals("android.widget.ProgressBar")) {
                        setIcon(sliderIcon);
                    } else if (clz.equals("UITableView") || clz.equals("UIPickerView")
                            || clz.equals("UIDateView")) {
                        setIcon(tableIcon);
                    }
                }
            } else if (dumpNode.isWeb()) {
                // The nodeName is lower-cased before matching, so IMG and img both get the image
                // icon; other tags such as div keep viewIcon.
                String nodeName = dumpNode.getPropertyValue("nodeName");
                if (nodeName != null) {
                    switch (nodeName.toLowerCase()) {
                        case "img":
                            setIcon(imageIcon);
                            break;
                        case "a":
                            setIcon(linkIcon);
                            break;
                        case "input":
                            // Every input element gets the button icon, whatever its type
                            // attribute is.
                            setIcon(buttonIcon);
                            break;
                    }
                }
            }
        }

        return component;
    }
}
