/*
 * Exposes a UiNode hierarchy to a Swing tree by reading each node's children list on every call,
 * so no copy of the hierarchy is kept. It accepts no edits and stores no listeners, so the tree is
 * never told of changes through this model.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.UiNode;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class DumpTreeModel implements TreeModel
   {
   protected UiNode root;

   public DumpTreeModel(UiNode rootNode)
      {
      root = rootNode;
      }

   @Override
   public Object getRoot()
      {
      return root;
      }

   @Override
   public Object getChild(Object parent, int index)
      {
      UiNode parentNode = (UiNode) parent;

      // Every Object passed in is cast to UiNode, so a node of any other type raises
      // ClassCastException.
      return parentNode.getChildren().get(index);
      }

   @Override
   public int getChildCount(Object parent)
      {
      UiNode parentNode = (UiNode) parent;

      return parentNode.getChildren().size();
      }

   @Override
   public boolean isLeaf(Object node)
      {
      UiNode m = (UiNode) node;

      return m.getChildren().size() == 0;
      }

   @Override
   public void valueForPathChanged(TreePath path, Object newValue)
      {

      }

   @Override
   public int getIndexOfChild(Object parent, Object child)
      {
      UiNode parentNode = (UiNode) parent;
      for (int i = 0; i < parentNode.getChildren().size(); i++)
         if (parentNode.getChildren().get(i) == child)
            return i;

      return -1;
      }

   @Override
   public void addTreeModelListener(TreeModelListener l)
      {

      }

   @Override
   public void removeTreeModelListener(TreeModelListener l)
      {

      }
   }
