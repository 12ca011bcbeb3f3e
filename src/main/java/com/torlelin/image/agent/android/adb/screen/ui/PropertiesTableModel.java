/*
 * Feeds the properties table with the selected node's properties in two columns, name and value,
 * reading them from PropertiesDialog._node on every call. Row numbers below -1 are a second way to
 * ask for a row: they return the stored value, while normal rows may replace x, y, width and
 * height with the node's visible bounds.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.NodeProperty;

import javax.swing.table.AbstractTableModel;

class PropertiesTableModel extends AbstractTableModel
   {
   final PropertiesDialog propertiesDialog;

   PropertiesTableModel(PropertiesDialog dialog)
      {
      super();
      propertiesDialog = dialog;
      }

   @Override
   public int getColumnCount()
      {
      return 2;
      }

   @Override
   public int getRowCount()
      {
      // A missing or ignored node shows as an empty table; otherwise the properties are counted by
      // iterating over all of them.
      if (propertiesDialog._node != null && propertiesDialog._node.isIgnored() == false)
         {
         int i = 0;

         for (NodeProperty p : propertiesDialog._node.getProperties(NameFilter.ANY))
            i++;

         return i;
         }
      else
         return 0;
      }

   @Override
   public String getColumnName(int column)
      {
      return column == 0 ? "Property" : "Value";
      }

   @Override
   public Object getValueAt(int row, int column)
   {
      if (propertiesDialog._node == null)
         return null;

      // rows below -1 encode a row index whose raw value is requested
      int index = row;
      if(row < -1 )
      {
         // For example, row -5 maps back to index 3, and row -2 maps to index 0.
         index = - ( row + 2);
      }

      NodeProperty property = null;

      String value = null;
      int i = 0;

      // The index-th property is found by walking the properties from the start, so each cell
      // costs a pass up to that row.
      for (NodeProperty p : propertiesDialog._node.getProperties(NameFilter.ANY))
      {
         if (i++ == index)
         {
            property = p;
            value = property.getValue();
            break;
         }
      }

      // Only normal rows are corrected: a coordinate whose stored value, cut to an int, differs
      // from the visible bounds shows the bounds instead. For example, a stored x of "12.7"
      // becomes 12 and, with a visible x of 10, the cell shows "10".
      if (row > -1)
      {
         if (property.getType().equals("x") && (int)Double.parseDouble(value) != propertiesDialog._node.getVisibleBounds().x)
            value = String.valueOf(propertiesDialog._node.getVisibleBounds().x);
         else if (property.getType().equals("y") && (int)Double.parseDouble(value) != propertiesDialog._node.getVisibleBounds().y)
            value = String.valueOf(propertiesDialog._node.getVisibleBounds().y);
         else if (property.getType().equals("width") && (int)Double.parseDouble(value) != propertiesDialog._node.getVisibleBounds().width)
            value = String.valueOf(propertiesDialog._node.getVisibleBounds().width);
         else if (property.getType().equals("height") && (int)Double.parseDouble(value) != propertiesDialog._node.getVisibleBounds().height)
            value = String.valueOf(propertiesDialog._node.getVisibleBounds().height);
      }
      
      return column == 0 ? property.getType() : value;
   }
   }
