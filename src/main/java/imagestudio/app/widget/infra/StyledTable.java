package imagestudio.app.widget.infra;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * The studio's property tables: no grid, roomier rows, and TextRenderer for text cells, which
 * shows the whole value as the cell's tooltip.
 */
public class StyledTable extends JTable
{
   private static final long serialVersionUID = 1L;

   public static final TableCellRenderer TextRenderer = new DefaultTableCellRenderer()
   {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus,
               int row, int column )
      {
         super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
         setBorder( BorderFactory.createEmptyBorder( 0, 4, 0, 4 ) );
         setToolTipText( value == null || value.toString().isEmpty() ? null : value.toString() );
         return this;
      }
   };

   public StyledTable()
   {
      setShowGrid( false );
      setRowHeight( getRowHeight() + 4 );
   }
}
