package imagestudio.app.ui.swing.widgets.common.tabs.support.header.view.item;

/**
 * Names one tab of a TabbedContainer.
 */
public class TabHandle
{
   private final int tabId;

   public TabHandle( int tabId )
   {
      this.tabId = tabId;
   }

   public int getTabId()
   {
      return tabId;
   }
}
