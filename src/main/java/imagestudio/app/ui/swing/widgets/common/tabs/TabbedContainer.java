package imagestudio.app.ui.swing.widgets.common.tabs;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import imagestudio.app.ui.swing.widgets.common.tabs.support.header.view.item.TabHandle;

/**
 * Tabs of components; each added tab gets a handle to select it by.
 */
public class TabbedContainer extends JPanel
{
   private static final long serialVersionUID = 1L;

   private final JTabbedPane tabs = new JTabbedPane();

   public TabbedContainer()
   {
      super( new BorderLayout() );
      add( tabs, BorderLayout.CENTER );
   }

   /**
    * Adds a tab titled by the text, with an optional icon. userData is kept on the component and
    * closeable is not offered by this container.
    */
   public TabHandle addTab( String text, Icon icon, JComponent content, Object userData, boolean closeable, boolean enabled )
   {
      if ( userData != null ) {
         content.putClientProperty( TabbedContainer.class, userData );
      }
      tabs.addTab( text, icon, content, text );
      int index = tabs.getTabCount() - 1;
      tabs.setEnabledAt( index, enabled );
      return new TabHandle( index );
   }

   public void selectTab( int tabId )
   {
      if ( tabId >= 0 && tabId < tabs.getTabCount() ) {
         tabs.setSelectedIndex( tabId );
      }
   }
}
